/*
 * Serializable pair of an Int and a String; both have defaults, giving a no-argument constructor.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class ContaImpressora (
    var ID_DM069: Int = 0,
    var DS_IMPRESSORA: String = ""
): Serializable
