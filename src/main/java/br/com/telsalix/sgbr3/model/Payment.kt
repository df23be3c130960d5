/*
 * Serializable, mutable value holder pairing two integer codes with a text description.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Payment (
    var id: Int,
    var cdOperation: Int,
    var desc: String
): Serializable
