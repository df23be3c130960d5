/*
 * A city and state pair held as a plain value.
 */
package br.com.selvetix.receiptgenerator.model.common

data class Address(
    val city: String,
    val state: String
)
