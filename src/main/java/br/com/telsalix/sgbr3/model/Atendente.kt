/*
 * Serializable attendant record; its defaults let it be built without arguments.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Atendente(
    val ID_DM011: Int = 0,
    val NM_ATENDENTE: String = ""
) : Serializable
