/*
 * Serializable record of ids, a code, text fields and a count; only IS_DEP has a default, which is
 * false.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Grupo(
    var ID_DM003: Int,
    var CD_GRUPO: Int,
    var DS_GRUPO: String,
    var DS_COR: String,
    var AGRUPAMENTO: String,
    var COUNT_FAVORITOS: Int,
    var ID_DM169: Int,
    var IS_DEP: Boolean = false
) : Serializable
