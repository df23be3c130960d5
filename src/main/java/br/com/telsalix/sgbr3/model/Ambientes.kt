/*
 * Serializable record pairing a numeric environment id with its description.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Ambientes(
    val ID_DM070: Int,
    val DS_AMBIENTE: String
): Serializable
