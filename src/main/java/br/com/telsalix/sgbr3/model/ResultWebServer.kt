/*
 * Read-only serializable result whose defaults let callers omit any of its fields.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class ResultWebServer (
    val result: Boolean = false,
    val status: Int = 0,
    val body: String = "",
    val msg_erro: String = ""
): Serializable
