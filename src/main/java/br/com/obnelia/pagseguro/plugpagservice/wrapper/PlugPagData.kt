/*
 * Holds the values passed to and returned from the payment service. Request classes are either
 * spread into separate intent extras by the Intent.put overloads or, when Serializable, sent whole
 * under one key. Result classes are filled from the answer bundles by the service connections,
 * with defaults standing in for absent keys. The two listener interfaces receive progress events
 * and receipt print outcomes on the connection's reply thread, not the main thread.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import java.io.Serializable

/**
 * Dados enviados ao serviço de pagamento. Os campos seguem a ordem em que o app os passa.
 */
data class PlugPagActivationData(val activationCode: String)

/**
 * Not Serializable: Intent.put writes each field as its own extra, from PP_PAYMENT_TYPE to
 * PP_PRINT_RECEIPT. A null userReference is stored as a null extra.
 */
data class PlugPagPaymentData(
    val type: Int,
    val amount: Int,
    val installmentType: Int,
    val installments: Int,
    val userReference: String?,
    val printReceipt: Boolean = false
)

/**
 * Both codes are nullable and sent as they are; voidType defaults to PlugPag.VOID_PAYMENT and
 * printReceipt to false when the caller omits them.
 */
data class PlugPagVoidData(
    val transactionCode: String?,
    val transactionId: String?,
    val printReceipt: Boolean = false,
    val voidType: Int = PlugPag.VOID_PAYMENT
)

data class PlugPagPrinterData(val filePath: String, val printerQuality: Int, val steps: Int)

data class PlugPagAppIdentification(val name: String, val version: String)

/**
 * Has no fields; it exists to be put as a Serializable extra under PP_PRINTER_LAYOUT.
 */
class PlugPagCustomPrinterLayout : Serializable

/**
 * Serializable because Intent.put sends it whole under PP_SMS_DATA, so changing its fields or
 * package changes the serialized form the receiving side must read. The same holds for the other
 * Serializable request classes below.
 */
data class PlugPagReceiptSMSData(val phoneNumber: String, val transactionCode: String, val transactionId: String) : Serializable

data class PlugPagPreAutoData(
    val amount: Int,
    val installmentType: Int,
    val installments: Int,
    val userReference: String?,
    val printReceipt: Boolean
) : Serializable

/**
 * The keyed-in card values travel inside this one serialized object under PP_PRE_AUTO_KEYING_DATA.
 */
data class PlugPagPreAutoKeyingData(
    val amount: Int,
    val installmentType: Int,
    val installments: Int,
    val userReference: String?,
    val printReceipt: Boolean,
    val pan: String,
    val securityCode: String,
    val expirationDate: String
) : Serializable

/**
 * Every field is nullable, and Intent.put also accepts a null object of this type.
 */
data class PlugPagPreAutoQueryData(val amount: Int?, val transactionDate: String?, val transactionCode: String?) : Serializable

data class PlugPagEffectuatePreAutoData(
    val amount: Int,
    val transactionId: String,
    val transactionCode: String,
    val userReference: String?,
    val printReceipt: Boolean
) : Serializable

data class PlugPagStyleData(val headTextColor: Int? = null, val headBackgroundColor: Int? = null) : Serializable

/**
 * Eventos, resultados e ouvintes do serviço de pagamento.
 */
data class PlugPagEventData(val eventCode: Int, val customMessage: String?)

/**
 * Strings are non-null; ActivationServiceConnection substitutes an empty string when the answer
 * lacks them.
 */
data class PlugPagInitializationResult(val result: Int, val errorCode: String, val errorMessage: String)

/**
 * Every field has a default, so a builder can set any subset: Bundle.toPlugPagTransactionResult
 * fills fifteen fields and leaves the rest null or 0.
 */
data class PlugPagTransactionResult(
    val message: String? = null,
    val errorCode: String? = null,
    val transactionCode: String? = null,
    val transactionId: String? = null,
    val date: String? = null,
    val time: String? = null,
    val hostNsu: String? = null,
    val cardBrand: String? = null,
    val bin: String? = null,
    val holder: String? = null,
    val userReference: String? = null,
    val terminalSerialNumber: String? = null,
    val amount: String? = null,
    val availableBalance: String? = null,
    val cardApplication: String? = null,
    val label: String? = null,
    val holderName: String? = null,
    val extendedHolderName: String? = null,
    val result: Int = 0,
    val readerModel: String? = null,
    val nsu: String? = null,
    val autoCode: String? = null,
    val installmentType: Char? = null,
    val installmentAmount: Int? = null,
    val buyer: String? = null,
    val paymentType: Int = 0,
    val typeTransaction: String? = null,
    val appIdentification: String? = null,
    val cardHash: String? = null,
    val preAutoDueDate: String? = null,
    val preAutoOriginalAmount: String? = null,
    val userReg: Int = 0,
    val accumulatedValue: String? = null,
    val dynamicMsgListData: String? = null,
    val partialPayAuthorizedAmount: String? = null,
    val partialPayRemainingAmount: String? = null
)

/**
 * errorState defaults to 0. printFromFile fills it from the terminal library's steps, while
 * receipt outcomes built in SynchronousServiceConnection.onPostOperation leave it at 0.
 */
data class PlugPagPrintResult(val result: Int, val message: String?, val errorCode: String?, val errorState: Int = 0)

data class PlugPagPreAutoQueryResult(
    val result: Int?,
    val message: String?,
    val errorCode: String?,
    val transactionsList: List<PlugPagTransactionResult>
)

data class PlugPagPagBankActivationResult(val result: Int?, val errorCode: String?, val errorMessage: String?)

data class PlugPagPrintActionResult(val result: Int)

data class PlugPagAbortResult(val result: Int)

data class PlugPagCardInfoResult(val result: Int, val message: String?, val errorCode: String?, val bin: String?, val holder: String?)

/**
 * Built by InstallmentCalculationWithTotalAmountServiceConnection, with 0 for any missing key.
 */
data class PlugPagInstallment(val quantity: Int, val amount: Int, val total: Int)

/**
 * Called on the connection's reply thread for each update intent; as a fun interface it can be
 * given as a lambda.
 */
fun interface PlugPagEventListener {
    fun onEvent(data: PlugPagEventData)
}

/**
 * onSuccess is called when PP_PRINT_RESULT equals PlugPag.RET_OK, and onError otherwise.
 */
interface PlugPagPrinterListener {
    fun onError(result: PlugPagPrintResult)
    fun onSuccess(result: PlugPagPrintResult)
}
