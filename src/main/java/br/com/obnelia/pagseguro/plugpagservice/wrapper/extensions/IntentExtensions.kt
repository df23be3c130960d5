/*
 * Builds the intents and messages sent to the payment service. createIntent targets a service
 * component, and the put overloads add a request's values as extras, each returning the same
 * Intent so calls chain. buildMessage puts that intent in a Message whose what is the command
 * code. The overload is chosen by the argument's type, so a Serializable request goes whole under
 * one key while payment and void data are split into one extra per field.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagActivationData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAppIdentification
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCustomPrinterLayout
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEffectuatePreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPaymentData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoKeyingData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagReceiptSMSData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagStyleData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagVoidData

/**
 * The extras each command sends to the payment service.
 */
fun ComponentName.createIntent(): Intent = Intent().setComponent(this)

/**
 * Without its own JVM name, this function and the ComponentName.createIntent extension would both
 * compile to a static createIntent(ComponentName) in the same file class and clash.
 */
@JvmName("createIntentFor")
fun createIntent(componentName: ComponentName): Intent = componentName.createIntent()

/** The message sent to the service: the operation code in what, the intent in obj. */
fun buildMessage(intent: Intent, what: Int): Message = Message.obtain(null, what).apply { obj = intent }

fun Intent.put(appIdentification: PlugPagAppIdentification): Intent =
    putExtra("PP_APP_NAME", appIdentification.name).putExtra("PP_APP_VERSION", appIdentification.version)

fun Intent.put(activationData: PlugPagActivationData): Intent = putExtra("PP_ACTIVATION_CODE", activationData.activationCode)

/**
 * printReceipt shares the PP_PRINT_RECEIPT key with void data, and a null userReference is stored
 * as a null extra.
 */
fun Intent.put(paymentData: PlugPagPaymentData): Intent = putExtra("PP_PAYMENT_TYPE", paymentData.type)
    .putExtra("PP_PAYMENT_AMOUNT", paymentData.amount)
    .putExtra("PP_PAYMENT_INSTALLMENT_TYPE", paymentData.installmentType)
    .putExtra("PP_PAYMENT_INSTALLMENTS", paymentData.installments)
    .putExtra("PP_USER_REFERENCE", paymentData.userReference)
    .putExtra("PP_PRINT_RECEIPT", paymentData.printReceipt)

fun Intent.put(printerLayout: PlugPagCustomPrinterLayout): Intent = putExtra("PP_PRINTER_LAYOUT", printerLayout)

/**
 * Uses the same transaction keys as putPreAutoCancelData; null codes are stored as null extras.
 */
fun Intent.put(voidData: PlugPagVoidData): Intent = putExtra("PP_TRANSACTION_CODE", voidData.transactionCode)
    .putExtra("PP_TRANSACTION_ID", voidData.transactionId)
    .putExtra("PP_PRINT_RECEIPT", voidData.printReceipt)
    .putExtra("PP_VOID_TYPE", voidData.voidType)

/**
 * Because this overload takes a bare Int, any Int passed to put lands under PP_CAPABILITY; the
 * mode therefore needs its own function name.
 */
fun Intent.put(capability: Int): Intent = putExtra("PP_CAPABILITY", capability)

fun Intent.putCapabilityMode(mode: Int): Intent = putExtra("PP_CAPABILITY_MODE", mode)

/**
 * Sent whole as a Serializable extra, as are the pre-auto, query and style data below, so the
 * receiver must deserialize the same class.
 */
fun Intent.put(smsData: PlugPagReceiptSMSData): Intent = putExtra("PP_SMS_DATA", smsData)

fun Intent.put(preAutoData: PlugPagPreAutoData): Intent = putExtra("PP_PRE_AUTO_DATA", preAutoData)

fun Intent.put(preAutoKeyingData: PlugPagPreAutoKeyingData): Intent = putExtra("PP_PRE_AUTO_KEYING_DATA", preAutoKeyingData)

/**
 * A null query object is stored as a null extra under this key.
 */
fun Intent.put(preAutoQueryData: PlugPagPreAutoQueryData?): Intent = putExtra("PP_PRE_AUTO_QUERY_DATA", preAutoQueryData)

fun Intent.put(styleData: PlugPagStyleData): Intent = putExtra("PP_STYLE_DATA", styleData)

fun Intent.putPreAutoCancelData(transactionId: String, transactionCode: String): Intent =
    putExtra("PP_TRANSACTION_ID", transactionId).putExtra("PP_TRANSACTION_CODE", transactionCode)

fun Intent.putPreAutoEffectuateData(effectuatePreAutoData: PlugPagEffectuatePreAutoData): Intent =
    putExtra("PP_PRE_AUTO_EFFECTUATE_DATA", effectuatePreAutoData)

/**
 * phoneNumber defaults to null and is then stored as a null extra.
 */
fun Intent.putPrintAction(action: Int, phoneNumber: String? = null): Intent =
    putExtra("PP_PRINT_ACTION", action).putExtra("PP_PHONE_NUMBER", phoneNumber)

/** One transaction of a list answer, with the same keys as the post-operation extras. */
fun Bundle.toPlugPagTransactionResult(): PlugPagTransactionResult = PlugPagTransactionResult(
    message = getString("PP_MESSAGE"),
    errorCode = getString("PP_ERROR_CODE"),
    transactionCode = getString("PP_TRANSACTION_CODE"),
    transactionId = getString("PP_TRANSACTION_ID"),
    date = getString("PP_DATE"),
    time = getString("PP_TIME"),
    cardBrand = getString("PP_CARD_BRAND"),
    userReference = getString("PP_USER_REFERENCE"),
    amount = getString("PP_AMOUNT"),
    result = getInt("PP_RESULT"),
    nsu = getString("PP_NSU"),
    autoCode = getString("PP_AUTO_CODE"),
    paymentType = getString("PP_PAYMENT_TYPE", "0").toInt(),
    preAutoDueDate = getString("PRE_AUTO_DUE_DATE"),
    preAutoOriginalAmount = getString("PP_PRE_AUTO_ORIGINAL_AMOUNT")
)
