/*
 * Holds one item's fields in a Serializable data class; every field defaults to zero or an empty
 * string, so a no-argument constructor exists.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Ticket(
        var CD_ITEM:Int = 0,//CD_ITEM
        var DS_ITEM:String = "",//DS_ITEM
        var VL_UNIT: Float = 0.0f,//VL_UNIT
        var DS_GRUPO:String = "",//DS_GRUPO
        var DS_TEXTO_AUTENTICACAO:String = "",//DS_TEXTO_AUTENTICACAO
        var ID_DM003:Int = 0,//ID_DM003
        var ID_DM066:Int = 0) : Serializable
{
}
