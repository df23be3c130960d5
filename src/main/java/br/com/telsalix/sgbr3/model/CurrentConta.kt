/*
 * Serializable pair of an account number and a location string, both with defaults.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class CurrentConta(var NR_CONTA: Int = 0, var DS_LOCAL: String = "") : Serializable
