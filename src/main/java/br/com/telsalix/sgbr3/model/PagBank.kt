package br.com.telsalix.sgbr3.model

/**
 * These codes are instance properties, so reading them needs a PagBank instance.
 */
class PagBank {
    //TYPE_CREDITO * Tipo de transacao para Credito
    val TYPE_CREDITO: Int = 1
    //TYPE_DEBITO * Tipo de transacao para Debito
    val TYPE_DEBITO: Int = 2
    //TYPE_VOUCHER * Tipo de transacao para Voucher
    val TYPE_VOUCHER: Int = 3
    //TYPE_PIX * Tipo de transacao para PIX
    val TYPE_PIX: Int = 5
}
