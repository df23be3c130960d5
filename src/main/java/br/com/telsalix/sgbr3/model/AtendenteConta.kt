/*
 * Serializable record of an attendant's ordered item on an account, with order time and fractional
 * quantity.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class AtendenteConta(   var HR_PEDIDO: String,
                     var NM_ATENDENTE: String,
                     var CD_ITEM: Int,
                     var NR_CONTA: Int,
                     var QT_VENDA_ITEM: Float) : Serializable
