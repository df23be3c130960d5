/*
 * Serializable record holding a location, client id, account number and a nullable product list.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class ContasCarrinho(
    var nrLocal: String = "",
    var idCliente: Int = 0, var nrConta: Int = 0, var itens: ArrayList<Produto>? = null
) : Serializable
