package br.com.selvetix.receiptgenerator.model.common

/**
 * A card or PIX transaction: typeName is "PIX" for PIX; amounts are in cents; authorizationCode is "" when
 * there is none.
 */
data class Transaction(
    val typeName: String,
    val authorizationCode: String,
    val totalAmount: Long
)
