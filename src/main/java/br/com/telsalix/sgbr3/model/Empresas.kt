/*
 * Serializable record of an id, name, CNPJ, two flag strings defaulting to "N" and a float maximum
 * defaulting to zero.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Empresas(
    val ID_DM000: Int,
    val NM_FANTASIA: String,
    val CNPJ: String = "",
    var IN_TAXA_SERVICO: String = "N",
    var IN_TAXA_SERVICO_OBRIGATORIA: String = "N",
    val VL_MAXIMO_VENDA_ITEM: Float = 0f
) : Serializable
