package br.com.selvetix.receiptgenerator.model.common

/**
 * The card used in a transaction, with the holder's name as read from it (null when the card has none).
 */
data class Card(
    val name: String?
)
