/*
 * Mutable serializable data holder whose every field has a default, so an empty instance can be
 * made and filled later.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * Generated equals and hashCode use all eleven fields, so changing qtd, IS_CHECK or in_remover
 * changes them.
 */
data class Complementos(
    var ID_DM026: Int = 0,
    var DS_ITEM: String = "",
    var ID_DM004: Int = 0,
    var CD_ITEM_COMPLEMENTO: Int = 0,
    var CD_ITEM: Int = 0,
    var QT_COMPLEMENTO: Float = 0.0f,
    var IN_SOLICITA_QUANTIDADE: String = "",
    var VL_VENDA: Float = 0.0f,
    var qtd: Int = 0,
    var IS_CHECK: Boolean = false,
    var in_remover: Boolean = false
): Serializable
