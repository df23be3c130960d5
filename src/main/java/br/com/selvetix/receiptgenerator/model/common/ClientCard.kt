package br.com.selvetix.receiptgenerator.model.common

/**
 * The client's card, with its balance in cents when the card reports one.
 */
data class ClientCard(
    val balance: Long?
)
