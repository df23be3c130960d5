/*
 * Holds the listener and layout state, a PlugPagServiceCommand that the async calls go through,
 * and one TerminalLib shared by the hardware wrappers, and leaves the blocking operations
 * abstract. The doAsync methods and asyncAbort run their service call through runAsync on a new
 * thread. Most progress listeners are wrapped with onMain, and the final outcome is posted to the
 * listener's success or error callback on the main looper. tryOrThrowsPlugPagException turns every
 * failure into a PlugPagException and keeps any TerminalLib error code.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.TerminalLib
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions.TerminalLibException
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.extensions.safeStartService
import br.com.obnelia.pagseguro.plugpagservice.wrapper.connection.PlugPagServiceCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagBeepData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagLedData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuth
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuthDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagCmdExchangeResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResultDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAbortListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagActivationListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPrintActionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.metric.WrapperMetric
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection

/**
 * The state and the operations PlugPag declares, and the async calls: each runs the service call on
 * a worker thread and delivers progress and outcome to its listener on the main thread.
 */
abstract class AsyncPlugPag(val context: Context, metricListener: ((WrapperMetric) -> Unit)?) {

    /**
     * The generated setter is renamed to assignEventListener so that it does not clash on the JVM
     * with the abstract setEventListener(listener) further down.
     */
    @set:JvmName("assignEventListener")
    var eventListener: PlugPagEventListener? = null
    /**
     * Same rename for printerListener, whose setter would otherwise clash with setPrinterListener.
     */
    @set:JvmName("assignPrinterListener")
    var printerListener: PlugPagPrinterListener? = null
    /**
     * Handed to servicePagCommand by doAsyncPayment and doAsyncVoidPayment, which read it on the
     * worker thread when the job runs; it stays null until assigned.
     */
    var printerLayout: PlugPagCustomPrinterLayout? = null
    /**
     * Filled in by the callback that doAsyncPayment passes to doPayment, and null until then.
     */
    var paymentConnection: PaymentServiceConnection? = null

    /**
     * Created once per instance; its PlugPagAppIdentification carries this app's package name and
     * versionName.
     */
    internal val servicePagCommand = PlugPagServiceCommand(context, metricListener, PlugPagAppIdentification(
        context.packageName,
        try {
            // A null versionName and a failed package lookup both give an empty string, so
            // building the object does not fail here.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    ))

    /** The terminal's printer, NFC, LED, beep, reboot and user-profile services. */
    internal val wrapperNFC = TerminalLib(context)
    /**
     * The printer, system and user-profile wrappers are the same TerminalLib object as wrapperNFC,
     * so they share its state.
     */
    internal val wrapperPrinter = wrapperNFC
    internal val wrapperSystem = wrapperNFC
    internal val wrapperUserProfile = wrapperNFC
    internal val wrapperOnBoarding = OnBoarding(context)

    /**
     * Only starts the onboarding service by explicit component; safeStartService logs a start
     * failure instead of throwing it.
     */
    internal class OnBoarding(private val context: Context) {
        fun startOnBoarding() {
            context.safeStartService(Intent(ACTION_ONBOARDING).setComponent(
                ComponentName(PlugPag.SERVICE_PACKAGE_NAME, PlugPag.SERVICE_CLASS_NAME)))
        }
    }

    /**
     * Handler on the main looper, used by runAsync, onMain and paymentPrinterListener to deliver
     * callbacks on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Any failure of the block reaches the caller as a PlugPagException. */
    fun <T> tryOrThrowsPlugPagException(block: () -> T): T = try {
        block()
    } catch (e: PlugPagException) {
        // An existing PlugPagException is rethrown unchanged, keeping its own message and code.
        throw e
    } catch (e: Exception) {
        // Any other exception is wrapped. A null message becomes UNKNOWN_ERROR_MESSAGE, and the
        // code comes from a TerminalLibException if there is one, otherwise
        // PLUGPAG_UNKNOWN_ERROR_CODE; for example, TerminalLibException("x", "E1") becomes message
        // x with code E1.
        throw PlugPagException(
            message = e.message ?: PlugPag.UNKNOWN_ERROR_MESSAGE,
            errorCode = (e as? TerminalLibException)?.errorCode ?: PlugPag.PLUGPAG_UNKNOWN_ERROR_CODE
        )
    }

    /**
     * Starts one new Thread per call. The result or the PlugPagException is posted to the main
     * looper, so onResult and onFailure never run on the worker thread.
     */
    private fun <T> runAsync(job: () -> T, onResult: (T) -> Unit, onFailure: (PlugPagException) -> Unit) {
        Thread {
            try {
                val result = tryOrThrowsPlugPagException(job)
                mainHandler.post { onResult(result) }
            } catch (e: PlugPagException) {
                mainHandler.post { onFailure(e) }
            }
        }.start()
    }

    /**
     * Wraps a listener so that each event is posted to the main looper instead of running on the
     * thread that raised it.
     */
    private fun onMain(listener: PlugPagEventListener) = PlugPagEventListener { data -> mainHandler.post { listener.onEvent(data) } }

    /**
     * Passes the payment listener's printer outcomes on as a PlugPagPrinterListener and posts each
     * one to the main thread.
     */
    private fun paymentPrinterListener(listener: PlugPagPaymentListener) = object : PlugPagPrinterListener {
        override fun onError(result: PlugPagPrintResult) {
            mainHandler.post { listener.onPrinterError(result) }
        }

        override fun onSuccess(result: PlugPagPrintResult) {
            mainHandler.post { listener.onPrinterSuccess(result) }
        }
    }

    /**
     * A result of RET_OK goes to onSuccess and any other code to onError; this runs on the main
     * thread because runAsync posts onResult.
     */
    private fun transactionOutcome(listener: PlugPagPaymentListener): (PlugPagTransactionResult) -> Unit = {
        if (it.result == PlugPag.RET_OK) listener.onSuccess(it) else listener.onError(it)
    }

    /**
     * A thrown failure becomes a PlugPagTransactionResult with result NFC_RET_ERROR and the
     * exception's message and code, so the listener sees one error shape.
     */
    private fun transactionFailure(listener: PlugPagPaymentListener): (PlugPagException) -> Unit = {
        listener.onError(PlugPagTransactionResult(message = it.message, errorCode = it.errorCode, result = PlugPag.NFC_RET_ERROR))
    }

    /**
     * For activation, progress goes through onMain and RET_OK selects onSuccess. A thrown failure
     * becomes a PlugPagInitializationResult built from NFC_RET_ERROR, the error code, and the
     * message or an empty string.
     */
    fun doAsyncInitializeAndActivatePinpad(activationData: PlugPagActivationData, listener: PlugPagActivationListener) = runAsync(
        { servicePagCommand.initializeAndActivatePinpad(activationData, onMain { listener.onActivationProgress(it) }, true) },
        { if (it.result == PlugPag.RET_OK) listener.onSuccess(it) else listener.onError(it) },
        { listener.onError(PlugPagInitializationResult(PlugPag.NFC_RET_ERROR, it.errorCode, it.message ?: "")) }
    )

    /**
     * The trailing lambda stores the PaymentServiceConnection that doPayment passes to it in
     * paymentConnection; printer outcomes go through paymentPrinterListener.
     */
    fun doAsyncPayment(paymentData: PlugPagPaymentData, listener: PlugPagPaymentListener) = runAsync(
        {
            servicePagCommand.doPayment(paymentData, onMain { listener.onPaymentProgress(it) }, paymentPrinterListener(listener),
                printerLayout, true) { paymentConnection = it }
        },
        transactionOutcome(listener),
        transactionFailure(listener)
    )

    /**
     * Same flow as doAsyncPayment but without keeping a connection; printerLayout is read on the
     * worker thread.
     */
    fun doAsyncVoidPayment(voidData: PlugPagVoidData, listener: PlugPagPaymentListener) = runAsync(
        { servicePagCommand.voidPayment(voidData, onMain { listener.onPaymentProgress(it) }, paymentPrinterListener(listener), printerLayout, true) },
        transactionOutcome(listener),
        transactionFailure(listener)
    )

    /**
     * eventListener is passed unwrapped, so abort events are not moved to the main thread here.
     * RET_OK reports true and any other code false, and a failure reports its message or
     * UNKNOWN_ERROR_MESSAGE.
     */
    fun asyncAbort(listener: PlugPagAbortListener) = runAsync(
        { servicePagCommand.abort(eventListener, true) },
        { listener.onAbortRequested(it.result == PlugPag.RET_OK) },
        { listener.onError(it.message ?: PlugPag.UNKNOWN_ERROR_MESSAGE) }
    )

    /**
     * These are the blocking operations that subclasses implement. setEventListener and
     * setPrinterListener here are separate from the renamed property setters above.
     */
    abstract fun setEventListener(listener: PlugPagEventListener)
    abstract fun setPrinterListener(listener: PlugPagPrinterListener)
    abstract fun setPlugPagCustomPrinterLayout(plugPagCustomPrinterLayout: PlugPagCustomPrinterLayout)
    abstract fun checkPermissionPlugPagService(): Boolean
    abstract fun initializeAndActivatePinpad(activationData: PlugPagActivationData): PlugPagInitializationResult
    abstract fun invalidateAuthentication()
    abstract fun isAuthenticated(): Boolean
    abstract fun updateRemoteConfig(): Int
    abstract fun isServiceBusy(): Boolean
    abstract fun deactivate(activationData: PlugPagActivationData): PlugPagInitializationResult
    abstract fun calculateInstallments(saleValue: String): Array<String>
    abstract fun calculateInstallments(saleValue: String, installmentType: Int): List<PlugPagInstallment>
    abstract fun doPayment(paymentData: PlugPagPaymentData): PlugPagTransactionResult
    abstract fun voidPayment(voidData: PlugPagVoidData): PlugPagTransactionResult
    abstract fun getLastApprovedTransaction(): PlugPagTransactionResult
    abstract fun getCardData(): PlugPagCardInfoResult
    abstract fun abort(): PlugPagAbortResult
    abstract fun setPrintActionListener(printListener: PlugPagPrintActionListener?): PlugPagPrintActionResult
    abstract fun doPrintAction(action: Int, phoneNumber: String?)
    abstract fun reprintCustomerReceipt(): PlugPagPrintResult
    abstract fun reprintStablishmentReceipt(): PlugPagPrintResult
    abstract fun hasCapability(capability: Int): Boolean
    abstract fun hasSoftwareCapability(operation: Int): Boolean
    abstract fun hasSoftwareCapability(operation: Int, mode: Int): Boolean
    abstract fun sendReceiptSMS(smsData: PlugPagReceiptSMSData): Boolean
    abstract fun initPagBankActivation(): PlugPagPagBankActivationResult
    abstract fun doPreAutoCreate(plugPagPreAutoData: PlugPagPreAutoData): PlugPagTransactionResult
    abstract fun doPreAutoCreate(plugPagPreAutoKeyingData: PlugPagPreAutoKeyingData): PlugPagTransactionResult
    abstract fun getPreAutoData(plugPagPreAutoQueryData: PlugPagPreAutoQueryData?): PlugPagTransactionResult
    abstract fun getPreAutoList(): PlugPagPreAutoQueryResult
    abstract fun getKeyedInPreAutoData(plugPagPreAutoQueryData: PlugPagPreAutoQueryData): PlugPagTransactionResult
    abstract fun doPreAutoCancel(transactionId: String, transactionCode: String): PlugPagTransactionResult
    abstract fun doEffectuatePreAuto(effectuatePreAutoData: PlugPagEffectuatePreAutoData): PlugPagTransactionResult
    abstract fun setStyleData(styleData: PlugPagStyleData): Boolean
    abstract fun startOnBoarding()
    abstract fun reboot()
    abstract fun printFromFile(printerData: PlugPagPrinterData): PlugPagPrintResult
    abstract fun getUserData(): PlugPagUserDataResult
    abstract fun setLed(ledData: PlugPagLedData): Int
    abstract fun beep(beepData: PlugPagBeepData): Int
    abstract fun writeToNFCCard(cardData: PlugPagNearFieldCardData): PlugPagNFCResult
    abstract fun abortNFC(): PlugPagNFCResult
    abstract fun detectNfcCardDirectly(cardType: Int, timeout: Int): PlugPagNFCInfosResultDirectly
    abstract fun detectNfcRemoveDirectly(detectRemove: PlugPagNFCDetectRemoveCard): Int
    abstract fun justAuthNfcDirectly(plugPagNFCAuthDirectly: PlugPagNFCAuthDirectly): Int
    abstract fun apduCommand(command: ByteArray, dataLength: Int): PlugPagCmdExchangeResult
    abstract fun getNFCInfos(cardType: Int): PlugPagNFCInfosResult
    abstract fun readFromNFCCard(cardData: PlugPagNearFieldCardData): PlugPagNFCResult
    abstract fun writeToNFCCardDirectly(cardData: PlugPagSimpleNFCData): Int
    abstract fun readNFCCardDirectly(cardData: PlugPagSimpleNFCData): PlugPagNFCResult
    abstract fun authNFCCardDirectly(authData: PlugPagNFCAuth, timeout: Int): Int
    abstract fun stopNFCCardDirectly(): Int
    abstract fun startNFCCardDirectly(): Int

    companion object {
        /**
         * Intent action for the onboarding service, which OnBoarding starts with an explicit
         * component.
         */
        const val ACTION_ONBOARDING = "br.com.obnelia.pagseguro.START_ONBOARDING"
    }
}
