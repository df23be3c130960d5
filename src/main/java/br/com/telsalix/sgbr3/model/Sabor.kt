/*
 * Mutable Serializable record; every property has a default, so an instance can be created empty
 * and filled later.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * complementos defaults to null rather than an empty list, so callers must null-check it before
 * use.
 */
data class Sabor(
        var ID_DM089: Int = 0,
        var ID_DM004: Int = 0,
        var CD_ITEM_SABOR: Int = 0,
        var CD_ITEM: Long = 0,
        var DS_ITEM: String = "",
        var QT_ITEM_SABOR: Int = 0,
        var VL_ITEM_SABOR: Float = 0.0f,
        var is_checked: Boolean = false,
        var qtProporcao: Float = 0.0f,
        var dsProporcao: String = "",
        var complementos: ArrayList<Complementos>? = null
        ) : Serializable
