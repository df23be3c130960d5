/*
 * Serializable mutable record; NR_CONTA, DS_LOCAL and NM_RAZAO_SOCIAL have no defaults and must
 * always be supplied.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Conta(
    var ID_DM006: Int = 0,
    var NR_CONTA: Int,
    var DS_LOCAL: String,
    var NM_RAZAO_SOCIAL: String,
    var VL_VENDA: Float = 0.0f
): Serializable
