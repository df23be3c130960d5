/*
 * Maps each service operation to the connection factory that creates its service connection.
 * Operations without listeners share one object held in a val. Operations that report progress or
 * printing are functions that build a fresh factory on each call, so each call's factory carries
 * that call's own event and printer listeners.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection

/**
 * The connection factory each PlugPagServiceCommand operation uses.
 */
internal val checkPermissionResultHandler = PermissionConnectionFactory
/**
 * Each of these vals references a single instance that every call reuses, so anything such an
 * instance holds is shared across calls.
 */
internal val invalidateAuthenticationResultHandler = PlugPagServiceCommandinvalidateAuthentication1
internal val isAuthenticatedResultHandler = PlugPagServiceCommandisAuthenticated1
internal val updateRemoteConfigResultHandler = PlugPagServiceCommandupdateRemoteConfig1
internal val isServiceBusyResultHandler = PlugPagServiceCommandisServiceBusy1
internal val calculateInstallmentsResultHandler = InstallmentCalculationConnectionFactory
internal val calculateInstallmentsWithTotalAmountResultHandler = InstallmentCalculationWithTotalAmountConnectionFactory
internal val getLastApprovedTransactionResultHandler = LastApprovedTransactionConnectionFactory
internal val getCardDataResultHandler = CardDataConnectionFactory
internal val hasCapabilityResultHandler = HasCapabilityConnectionFactory
internal val hasSoftwareCapabilityResultHandler = PlugPagServiceCommandhasSoftwareCapability1
internal val sendReceiptSMSResultHandler = PlugPagServiceCommandsendReceiptSMS1
internal val setStyleDataResultHandler = PlugPagServiceCommandsetStyleData1

internal fun initializeAndActivatePinpadResultHandler(listener: PlugPagEventListener?) =
    PlugPagServiceCommandinitializeAndActivatePinpad1(listener)

/**
 * Deactivation uses ActivationConnectionFactory, built per call with the event listener only.
 */
internal fun deactivateResultHandler(listener: PlugPagEventListener?) = ActivationConnectionFactory(listener)

/**
 * Besides the two listeners, this factory receives runPaymentConnection, a callback taking a
 * PaymentServiceConnection; it is the only handler here given such a callback.
 */
internal fun doPaymentResultHandler(
    listener: PlugPagEventListener?,
    printerListener: PlugPagPrinterListener?,
    runPaymentConnection: (PaymentServiceConnection) -> Unit
) = DoPaymentConnectionFactory(listener, printerListener, runPaymentConnection)

/**
 * Void and the two reprint handlers take both the event and the printer listener.
 */
internal fun voidPaymentResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    PlugPagServiceCommandvoidPayment1(listener, printerListener)

internal fun abortResultHandler(listener: PlugPagEventListener?) = AbortConnectionFactory(listener)

/**
 * The print-action handler takes only the event listener, with no printer listener.
 */
internal fun setPrintActionResultHandler(listener: PlugPagEventListener?) = PlugPagServiceCommandsetPrintActionListener11(listener)

internal fun reprintCustomerReceiptResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    PlugPagServiceCommandreprintCustomerReceipt1(listener, printerListener)

internal fun reprintStablishmentReceiptResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    PlugPagServiceCommandreprintStablishmentReceipt1(listener, printerListener)

internal fun initPagBankActivationResultHandler(listener: PlugPagEventListener?) = PlugPagServiceCommandinitPagBankActivation1(listener)

/**
 * All pre-authorization handlers from here on take both listeners.
 */
internal fun doPreAutoCreateResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    DoPreAutoCreateConnectionFactory(listener, printerListener)

/**
 * The keyed-in pre-authorization has its own factory, DoPreAutoCreateSecondConnectionFactory.
 */
internal fun doPreAutoKeyingCreateResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    DoPreAutoCreateSecondConnectionFactory(listener, printerListener)

internal fun getPreAutoDataResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    GetPreAutoDataConnectionFactory(listener, printerListener)

internal fun getKeyedInPreAutoDataResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    GetKeyedInPreAutoDataConnectionFactory(listener, printerListener)

internal fun getPreAutoListResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    GetPreAutoListConnectionFactory(listener, printerListener)

internal fun doPreAutoCancelResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    DoPreAutoCancelConnectionFactory(listener, printerListener)

internal fun doEffectuatePreAutoResultHandler(listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
    DoEffectuatePreAutoConnectionFactory(listener, printerListener)
