/*
 * Serializable cart header: company, attendant, environment, client, device codes, credit flag and
 * accounts.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Carrinho (

    var cd_empresa : Int = 0,
    var cd_atendente : Int = 0,
    var nm_atendente : String = "",
    var credito_excedido : Boolean = false,
    var cd_ambiente : Int = 0,
    var cd_cliente : Int = 0,
    var cd_dispositivo : String = "",
    var contas : ArrayList<ContasCarrinho>? = null
) : Serializable
