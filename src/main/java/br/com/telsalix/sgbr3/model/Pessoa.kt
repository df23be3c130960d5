/*
 * Serializable, mutable record with two integer ids and two String fields.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Pessoa(
    var ID_DM001: Int,
    var CD_PESSOA: Int,
    var NM_RAZAO_SOCIAL: String,
    var AGRUPAMENTO: String
): Serializable
