/*
 * Serializable mutable record where every field except atendentesConta must be supplied; each
 * instance defaults to its own new empty list.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class ContaItens (
    var CD_ITEM: Int,
    var DS_ITEM: String,
    var IN_SITUACAO: String,
    var QT_VENDA_ITEM: Float,
    var DS_COMPLEMENTO: String,
    var VL_VENDA_ITEM_TOTAL: Float,
    var atendentesConta: ArrayList<AtendenteConta> = ArrayList()
): Serializable
