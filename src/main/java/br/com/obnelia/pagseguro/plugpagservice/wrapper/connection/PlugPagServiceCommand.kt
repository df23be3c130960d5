/*
 * Each operation builds a service intent, attaches its payload through the put extensions, and
 * passes it with a PlugPagCommand operation code and a matching result handler to
 * genericSynchronousResultService, or to genericSynchronousService for invalidateAuthentication;
 * all of these come from PlugPagServiceCommandBase. The base call returns an untyped value, and
 * each method casts it to its declared result type, so a mismatched value throws a cast exception
 * rather than PlugPagException. Every method passes isAsync to the base call unchanged. Where a
 * printer layout is optional, a default PlugPagCustomPrinterLayout is attached when the caller
 * passes null, so the intent always carries a layout for those operations. setPrintActionListener
 * is the only method that writes shared state (the static listener on PlugPagPrintActionReceiver)
 * before its request is sent.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.content.Context

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAbortResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagActivationData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAppIdentification
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCardInfoResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCustomPrinterLayout
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEffectuatePreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInstallment
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPagBankActivationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPaymentData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoKeyingData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintActionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagReceiptSMSData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagStyleData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagVoidData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.put
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.putCapabilityMode
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.putPreAutoCancelData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.putPreAutoEffectuateData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.putPrintAction
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPrintActionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.metric.WrapperMetric
import br.com.obnelia.pagseguro.plugpagservice.wrapper.receivers.PlugPagPrintActionReceiver
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection

/**
 * Sends typed payment-service requests and casts each result. It keeps no fields of its own:
 * context, the optional metric callback and the app identification go straight to
 * PlugPagServiceCommandBase, which owns the connection and the generic request methods. Each
 * public method is one request, and its listeners are handed to the result handler built for that
 * call rather than stored here.
 */
internal class PlugPagServiceCommand(
    context: Context,
    metricListener: ((wrapperMetric: WrapperMetric) -> Unit)?,
    appIdentification: PlugPagAppIdentification
) : PlugPagServiceCommandBase(context, metricListener, appIdentification) {

    /**
     * Utility to check PlugPagService permission.
     */
    @Throws(PlugPagException::class)
    fun checkPermissionPlugPagService(isAsync: Boolean = false): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_CHECK_PERMISSION,
        createServiceIntent(className = "br.com.obnelia.pagseguro.plugpagservice.common.PermissionService"),
        checkPermissionResultHandler
    ) as Boolean

    /**
     * Service to initialize PlugPagService.
     */
    @Throws(PlugPagException::class)
    fun initializeAndActivatePinpad(
        activationData: PlugPagActivationData,
        listener: PlugPagEventListener?,
        isAsync: Boolean = false
    ): PlugPagInitializationResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_ACTIVATE,
        createServiceIntent()
            .put(activationData),
        initializeAndActivatePinpadResultHandler(listener)
    ) as PlugPagInitializationResult

    /**
     * Service to invalidate authentication.
     */
    @Throws(PlugPagException::class)
    fun invalidateAuthentication(isAsync: Boolean = false) {
        // Unlike every other method here, this goes through genericSynchronousService and returns
        // nothing, so success is only visible as the absence of a PlugPagException. There is no
        // payload beyond the base intent; the operation code alone selects the action.
        genericSynchronousService(
            isAsync,
            PlugPagCommand.OPERATION_INVALIDATE_AUTHENTICATION,
            createServiceIntent(),
            invalidateAuthenticationResultHandler
        )
    }

    /**
     * The value from isAuthenticatedResultHandler is cast with a non-null cast, so a null or
     * non-Boolean result throws instead of being read as false.
     */
    @Throws(PlugPagException::class)
    fun isAuthenticated(isAsync: Boolean = false): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_CHECK_AUTHENTICATION,
        createServiceIntent(),
        isAuthenticatedResultHandler
    ) as Boolean

    /**
     * The result is cast to Number and then narrowed, so the handler may return any boxed numeric
     * type. A Long outside the Int range keeps only its low 32 bits: 4294967297L comes back as 1.
     * A null or non-numeric result throws at the cast.
     */
    @Throws(PlugPagException::class)
    fun updateRemoteConfig(isAsync: Boolean = false): Int = (genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_UPDATE_REMOTE_CONFIGURATION,
        createServiceIntent(),
        updateRemoteConfigResultHandler
    ) as Number).toInt()

    /**
     * This is the same request shape as isAuthenticated, with no payload and a Boolean cast, but
     * it uses its own operation code and handler. A null result throws at the cast rather than
     * meaning "not busy".
     */
    @Throws(PlugPagException::class)
    fun isServiceBusy(isAsync: Boolean = false): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_SERVICE_BUSY,
        createServiceIntent(),
        isServiceBusyResultHandler
    ) as Boolean

    /**
     * The intent carries the same activation payload as initializeAndActivatePinpad, and the
     * result is also cast to PlugPagInitializationResult. Only the operation code and the handler
     * built by deactivateResultHandler differ. The nullable listener is passed to that handler
     * factory as is.
     */
    @Throws(PlugPagException::class)
    fun deactivate(
        activationData: PlugPagActivationData,
        listener: PlugPagEventListener?,
        isAsync: Boolean = false
    ): PlugPagInitializationResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_DEACTIVATE,
        createServiceIntent()
            .put(activationData),
        deactivateResultHandler(listener)
    ) as PlugPagInitializationResult

    /**
     * Service to calculate available installments.
     */
    @Throws(PlugPagException::class)
    fun calculateInstallments(
        saleValue: String,
        isAsync: Boolean = false
    ): Array<String> {
        // The sale value is forwarded unparsed under the PP_PAYMENT_AMOUNT extra, so nothing here
        // checks its format, sign or emptiness. Whatever array the handler yields is returned to
        // the caller directly.
        return genericSynchronousResultService(
            isAsync,
            PlugPagCommand.OPERATION_CALCULATE_INSTALLMENTS,
            createServiceIntent()
                .putExtra("PP_PAYMENT_AMOUNT", saleValue),
            calculateInstallmentsResultHandler
        ) as Array<String>
    }

    /**
     * This overload adds the installment type as an Int extra and uses the WITH_TOTAL_AMOUNT
     * operation code and handler. Its return type is a list of PlugPagInstallment objects rather
     * than the plain strings of the single-argument version.
     */
    @Throws(PlugPagException::class)
    fun calculateInstallments(
        saleValue: String,
        installmentType: Int,
        isAsync: Boolean = false
    ): List<PlugPagInstallment> {
        // Because of JVM type erasure, the cast checks only that the result is a List. An element
        // of another type would fail later, when the caller reads it, not here.
        return genericSynchronousResultService(
            isAsync,
            PlugPagCommand.OPERATION_CALCULATE_INSTALLMENTS_WITH_TOTAL_AMOUNT,
            createServiceIntent()
                .putExtra("PP_PAYMENT_AMOUNT", saleValue)
                .putExtra("PP_PAYMENT_INSTALLMENT_TYPE", installmentType),
            calculateInstallmentsWithTotalAmountResultHandler
        ) as List<PlugPagInstallment>
    }

    /**
     * Service to execute PlugPag payment.
     */
    @Throws(PlugPagException::class)
    fun doPayment(
        paymentData: PlugPagPaymentData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false,
        runPaymentConnection: (PaymentServiceConnection) -> Unit
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PAYMENT,
        createServiceIntent()
            .put(paymentData)
            .put(printerLayout ?: PlugPagCustomPrinterLayout()),
        doPaymentResultHandler(listener, printerListener, runPaymentConnection)
    ) as PlugPagTransactionResult

    /**
     * Service to void PlugPag payment.
     */
    @Throws(PlugPagException::class)
    fun voidPayment(
        voidData: PlugPagVoidData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_REFUND,
        createServiceIntent()
            .put(voidData)
            .put(printerLayout ?: PlugPagCustomPrinterLayout()),
        voidPaymentResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Service to query the last approved transaction.
     */
    @Throws(PlugPagException::class)
    fun getLastApprovedTransaction(isAsync: Boolean = false): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_QUERY_LAST_APPROVED_TRANSACTION,
        createServiceIntent(),
        getLastApprovedTransactionResultHandler
    ) as PlugPagTransactionResult

    /**
     * No payload is attached, so the result comes entirely from getCardDataResultHandler and is
     * then cast to PlugPagCardInfoResult.
     */
    @Throws(PlugPagException::class)
    fun getCardData(isAsync: Boolean = false): PlugPagCardInfoResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_GET_CARD_DATA,
        createServiceIntent(),
        getCardDataResultHandler
    ) as PlugPagCardInfoResult

    /**
     * Service to abort an ongoing transaction.
     */
    @Throws(PlugPagException::class)
    fun abort(listener: PlugPagEventListener?, isAsync: Boolean = false): PlugPagAbortResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_ABORT,
        createServiceIntent(),
        abortResultHandler(listener)
    ) as PlugPagAbortResult

    /**
     * Service to set print listener.
     */
    @Throws(PlugPagException::class)
    fun setPrintActionListener(
        listener: PlugPagEventListener?,
        printListener: PlugPagPrintActionListener?,
        isAsync: Boolean = false
    ): PlugPagPrintActionResult {
        // The listener is stored first because the register/unregister flag below is computed by
        // reading this same shared field back. Passing null therefore both clears the receiver's
        // listener and sends 0. The field belongs to PlugPagPrintActionReceiver and not to this
        // instance, so the last call wins across all callers. It stays set even if the request
        // that follows throws.
        PlugPagPrintActionReceiver.printListener = printListener
        // The outcome of the register or unregister request is reported through
        // setPrintActionResultHandler(listener) and cast to PlugPagPrintActionResult. The print
        // listener itself is not passed to the handler; it is reached only through the receiver's
        // shared field.
        return genericSynchronousResultService(
            isAsync,
            PlugPagCommand.OPERATION_SET_PRINT_LISTENER,
            // 1 registers the print listener, 0 unregisters it
            createServiceIntent().putPrintAction(if (PlugPagPrintActionReceiver.printListener != null) {
                1
            } else {
                0
            }),
            setPrintActionResultHandler(listener)
        ) as PlugPagPrintActionResult
    }

    /**
     * Service to reprint customer receipt.
     */
    @Throws(PlugPagException::class)
    fun reprintCustomerReceipt(
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        isAsync: Boolean = false
    ): PlugPagPrintResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_REPRINT_CUSTOMER_RECEIPT,
        createServiceIntent(),
        reprintCustomerReceiptResultHandler(listener, printerListener)
    ) as PlugPagPrintResult

    /**
     * Service to reprint the establishment receipt.
     */
    @Throws(PlugPagException::class)
    fun reprintStablishmentReceipt(
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        isAsync: Boolean = false
    ): PlugPagPrintResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_REPRINT_ESTABLISHMENT_RECEIPT,
        createServiceIntent(),
        reprintStablishmentReceiptResultHandler(listener, printerListener)
    ) as PlugPagPrintResult

    /**
     * Service to verify if device has Capability.
     */
    @Throws(PlugPagException::class)
    fun hasCapability(
        capability: Int,
        isAsync: Boolean = false
    ): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_HAS_CAPABILITY,
        createServiceIntent()
            .put(capability),
        hasCapabilityResultHandler
    ) as Boolean

    /**
     * This method declares no PlugPagException. Every Exception from building the intent, running
     * the request or casting the result is swallowed and reported as false, so callers cannot tell
     * "capability absent" from "query failed". The operation goes in through put(Int) and the mode
     * through putCapabilityMode.
     */
    fun hasSoftwareCapability(
        operation: Int,
        mode: Int,
        isAsync: Boolean = false
    ): Boolean = try {
        // The Boolean cast sits inside the try, so a null or non-Boolean result from
        // hasSoftwareCapabilityResultHandler is also turned into false instead of escaping as a
        // cast exception.
        genericSynchronousResultService(
            isAsync,
            PlugPagCommand.OPERATION_HAS_SOFTWARE_CAPABILITY,
            createServiceIntent()
                .put(operation)
                .putCapabilityMode(mode),
            hasSoftwareCapabilityResultHandler
        ) as Boolean
    } catch (e: Exception) {
        // Only Exception subclasses are caught here. An Error thrown during the call still
        // propagates to the caller.
        false
    }

    /**
     * Service to send the receipt by SMS.
     */
    @Throws(PlugPagException::class)
    fun sendReceiptSMS(
        smsData: PlugPagReceiptSMSData,
        isAsync: Boolean = false
    ): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_SEND_SMS,
        createServiceIntent()
            .put(smsData),
        sendReceiptSMSResultHandler
    ) as Boolean

    /**
     * Service to init PagBank activation.
     */
    @Throws(PlugPagException::class)
    fun initPagBankActivation(
        listener: PlugPagEventListener?,
        isAsync: Boolean = false
    ): PlugPagPagBankActivationResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_INIT_PAGBANK_ACTIVATION,
        createServiceIntent(),
        initPagBankActivationResultHandler(listener)
    ) as PlugPagPagBankActivationResult

    /**
     * Service to pre auto create.
     */
    @Throws(PlugPagException::class)
    fun doPreAutoCreate(
        plugPagPreAutoData: PlugPagPreAutoData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PRE_AUTO_CREATE,
        createServiceIntent()
            .put(printerLayout ?: PlugPagCustomPrinterLayout())
            .put(plugPagPreAutoData),
        doPreAutoCreateResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * The keyed-in overload uses the same OPERATION_PRE_AUTO_CREATE code as the card version. Its
     * intent is told apart by the payload type chosen through the put overload and by the
     * keying-specific result handler. As in the card version, the layout, defaulted when null, is
     * attached before the pre-auto data.
     */
    @Throws(PlugPagException::class)
    fun doPreAutoCreate(
        plugPagPreAutoKeyingData: PlugPagPreAutoKeyingData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PRE_AUTO_CREATE,
        createServiceIntent()
            .put(printerLayout ?: PlugPagCustomPrinterLayout())
            .put(plugPagPreAutoKeyingData),
        doPreAutoKeyingCreateResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Service to get pre auto data.
     */
    @Throws(PlugPagException::class)
    fun getPreAutoData(
        plugPagPreAutoQueryData: PlugPagPreAutoQueryData?,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PRE_AUTO_GET_DATA,
        createServiceIntent().put(plugPagPreAutoQueryData),
        getPreAutoDataResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Unlike getPreAutoData, this method requires non-null query data and uses the KEYEDIN
     * operation code and handler. The query is attached with the same put call, and the result is
     * cast to PlugPagTransactionResult.
     */
    @Throws(PlugPagException::class)
    fun getKeyedInPreAutoData(
        plugPagPreAutoQueryData: PlugPagPreAutoQueryData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_KEYEDIN_PRE_AUTO_GET_DATA,
        createServiceIntent().put(plugPagPreAutoQueryData),
        getKeyedInPreAutoDataResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Service to get pre auto list.
     */
    @Throws(PlugPagException::class)
    fun getPreAutoList(
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        isAsync: Boolean = false
    ): PlugPagPreAutoQueryResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PRE_AUTO_GET_LIST,
        createServiceIntent(),
        getPreAutoListResultHandler(listener, printerListener)
    ) as PlugPagPreAutoQueryResult

    /**
     * Service to do pre auto cancel.
     */
    @Throws(PlugPagException::class)
    fun doPreAutoCancel(
        transactionId: String,
        transactionCode: String,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_PRE_AUTO_CANCEL,
        createServiceIntent()
            .put(printerLayout ?: PlugPagCustomPrinterLayout())
            .putPreAutoCancelData(transactionId, transactionCode),
        doPreAutoCancelResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Service to do effectuate pre auto.
     */
    @Throws(PlugPagException::class)
    fun doEffectuatePreAuto(
        effectuatePreAutoData: PlugPagEffectuatePreAutoData,
        listener: PlugPagEventListener?,
        printerListener: PlugPagPrinterListener?,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): PlugPagTransactionResult = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_EFFECTUATE_PRE_AUTO,
        createServiceIntent()
            .put(printerLayout ?: PlugPagCustomPrinterLayout())
            .putPreAutoEffectuateData(effectuatePreAutoData),
        doEffectuatePreAutoResultHandler(listener, printerListener)
    ) as PlugPagTransactionResult

    /**
     * Service to set style data.
     */
    @Throws(PlugPagException::class)
    fun setStyleData(
        styleData: PlugPagStyleData,
        printerLayout: PlugPagCustomPrinterLayout?,
        isAsync: Boolean = false
    ): Boolean = genericSynchronousResultService(
        isAsync,
        PlugPagCommand.OPERATION_SET_STYLE_DATA,
        createServiceIntent()
            .put(printerLayout ?: PlugPagCustomPrinterLayout())
            .put(styleData),
        setStyleDataResultHandler
    ) as Boolean
}
