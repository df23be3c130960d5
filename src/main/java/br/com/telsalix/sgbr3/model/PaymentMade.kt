/*
 * Serializable, mutable record holding two integer ids, two Float amounts and five String fields;
 * data-class equality compares all nine properties.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class PaymentMade(
    var ID_DM008: Int,
    var ID_DM010: Int,
    var DS_FORMA_PAGAMENTO: String,
    var VL_VENDA_PAGAMENTO: Float,
    var VL_RECEBIDO: Float,
    var IN_PAGO: String,
    var CD_TRANSACAO_PAGBANK: String,
    var ID_TRANSACAO_PAGBANK: String,
    var JS_DATA: String,
): Serializable
