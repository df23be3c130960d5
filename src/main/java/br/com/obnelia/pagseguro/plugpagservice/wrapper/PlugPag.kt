package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.content.ComponentName
import android.content.Context
import android.os.RemoteException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagBeepData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagLedData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuth
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuthDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagCmdExchangeResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResultDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.buildMessage
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.createIntent
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.putPrintAction
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPrintActionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.metric.WrapperMetric
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection

/**
 * This is a synchronous facade over AsyncPlugPag. Service operations go through servicePagCommand
 * and pass the listeners and printer layout held by this instance at the moment of the call.
 * System, printer, user-profile and NFC operations go through the wrapper objects inside
 * tryOrThrowsPlugPagException. Each method reads the listener fields as arguments when it runs, so
 * replacing a listener affects later calls only.
 */
open class PlugPag : AsyncPlugPag {
    companion object {
        /* Constantes de transação */
        /** The Constant TYPE_CREDITO. */
        const val TYPE_CREDITO = 1

        /** The Constant TYPE_DEBITO. */
        const val TYPE_DEBITO = 2

        /** The Constant TYPE_VOUCHER. */
        const val TYPE_VOUCHER = 3

        /** The Constant TYPE_QRCODE. */
        const val TYPE_QRCODE = 4

        /** The Constant TYPE_PIX. */
        const val TYPE_PIX = 5

        /** The Constant TYPE_PREAUTO_CARD */
        const val TYPE_PREAUTO_CARD = 6

        /** The Constant TYPE_QRCODE_CREDITO. */
        const val TYPE_QRCODE_CREDITO = 7

        /** The Constant TYPE_PREAUTO_KEYED. */
        const val TYPE_PREAUTO_KEYED = 8

        /** The Constant MODE_PARTIAL_PAY. */
        const val MODE_PARTIAL_PAY = 1001

        /* Constantes de parcelamento */
        /** The Constant INSTALLMENT_TYPE_A_VISTA. */
        const val INSTALLMENT_TYPE_A_VISTA = 1

        /** The Constant INSTALLMENT_TYPE_PARC_VENDEDOR. */
        const val INSTALLMENT_TYPE_PARC_VENDEDOR = 2

        /** The Constant INSTALLMENT_TYPE_PARC_COMPRADOR. */
        const val INSTALLMENT_TYPE_PARC_COMPRADOR = 3

        /**
         * This is a number of installments, not an installment type. It shares the value 1 with
         * INSTALLMENT_TYPE_A_VISTA, TYPE_CREDITO and NFC_RET_OK. All of them are plain Int, so the
         * compiler accepts swapping one for another, but they are not interchangeable.
         */
        const val A_VISTA_INSTALLMENT_QUANTITY = 1

        /* Constantes de retorno NFC */
        /** The Constant NFC_RET_OK. */
        const val NFC_RET_OK = 1

        /** The Constant NFC_RET_ERROR. */
        const val NFC_RET_ERROR = -1

        /* Códigos de erro */

        /** The Constant BUFFER_SIZE_ERROR. */
        const val BUFFER_SIZE_ERROR = -1001

        /** The Constant NULL_APPLICATION_PARAMETER. */
        const val NULL_APPLICATION_PARAMETER = -1002

        /** The Constant POS_NOT_READY. */
        const val POS_NOT_READY = -1003

        /** The Constant TRANSACTION_DENIED. */
        const val TRANSACTION_DENIED = -1004

        /** The Constant INVALID_BUFFER_DATA. */
        const val INVALID_BUFFER_DATA = -1005

        /** The Constant NULL_AMOUNT. */
        const val NULL_AMOUNT = -1006

        /** The Constant NULL_TOTAL_AMOUNT. */
        const val NULL_TOTAL_AMOUNT = -1007

        /** The Constant NULL_USER_REFERENCE. */
        const val NULL_USER_REFERENCE = -1008

        /** The Constant NULL_TRANSACTION_RESULT. */
        const val NULL_TRANSACTION_RESULT = -1009

        /** The Constant DRIVER_NOT_FOUND. */
        const val DRIVER_NOT_FOUND = -1010

        /** The Constant DRIVER_FUNCTION_ERROR. */
        const val DRIVER_FUNCTION_ERROR = -1011

        /** The Constant INVALID_AMOUNT_FORMAT. */
        const val INVALID_AMOUNT_FORMAT = -1012

        /** The Constant INVALID_LENGTH_USER_REFERENCE. */
        const val INVALID_LENGTH_USER_REFERENCE = -1013

        /** The Constant INVALID_BUFFER. */
        const val INVALID_BUFFER = -1014

        /** The Constant INVALID_APP_NAME. */
        const val INVALID_APP_NAME = -1015

        /** The Constant INVALID_APP_VERSION. */
        const val INVALID_APP_VERSION = -1016

        /** The Constant APP_NAME_VERSION_NOT_SET. */
        const val APP_NAME_VERSION_NOT_SET = -1017

        /** The Constant NO_TRANSACTION_DATA. */
        const val NO_TRANSACTION_DATA = -1018

        /** The Constant COMMUNICATION_ERROR. */
        const val COMMUNICATION_ERROR = -1019

        /** The Constant SHARE_MODE_NOT_ALLOWED. */
        const val SHARE_MODE_NOT_ALLOWED = -1020

        /** The Constant PSC_INIT_ERROR.  */
        const val PSC_INIT_ERROR = -1023

        /** The Constant TABLE_LOAD_FAILED.  */
        const val TABLE_LOAD_FAILED = -1024

        /** The Constant PINPAD_ERROR. */
        const val PINPAD_ERROR = -1025

        /** The Constant INVALID_TRANSACTION_TYPE. */
        const val INVALID_TRANSACTION_TYPE = -1026

        /** The Constant INVALID_PARAMETER. */
        const val INVALID_PARAMETER = -1027

        /** The Constant OPERATION_ABORTED. */
        const val OPERATION_ABORTED = -1028

        /** The Constant INVALID_INSTALLMENT_TYPE. */
        const val INVALID_INSTALLMENT_TYPE = -1029

        /** The Constant MISSING_TOKEN. */
        const val MISSING_TOKEN = -1030

        /** The Constant CRYPTO_INIT_ERROR. */
        const val CRYPTO_INIT_ERROR = -4046

        /** The Constant INVALID_AMOUNT. */
        const val INVALID_AMOUNT = -1031

        /** The Constant INVALID_INSTALLMENT. */
        const val INVALID_INSTALLMENT = -1032

        /** The Constant INVALID_CARD. */
        const val INVALID_CARD = -1022

        /** The Constant AUTHENTICATION_FAILED. */
        const val AUTHENTICATION_FAILED = -1033

        /** The Constant MISSING_COEFFICIENTS. */
        const val MISSING_COEFFICIENTS = -1034

        /** The Constant INVALID_DEVICE_IDENTIFICATION. */
        const val INVALID_DEVICE_IDENTIFICATION = -1035

        /** The Constant PINPAD_NOT_INITIALIZED. */
        const val PINPAD_NOT_INITIALIZED = -1036

        /** The Constant INVALID_READER. */
        const val INVALID_READER = -1037

        /** The Constant INSTALLMENT_ERROR. */
        const val INSTALLMENT_ERROR = -1039

        /** The Constant NO_PRINTER_DEVICE. */
        const val NO_PRINTER_DEVICE = -1040

        /** The Constant HOST_ERROR. */
        const val HOST_ERROR = -1041

        /** The Constant APPLICATION_NOT_SUPPORTED. */
        const val APPLICATION_NOT_SUPPORTED = -1021

        /** The Constant DISABLED_FUNCTION. */
        const val DISABLED_FUNCTION = -1049

        /** The Constant MISSING_PREAUTO_CACHE. */
        const val MISSING_PREAUTO_CACHE = -1050

        /** The Constant DOING_TRANSACTION. */
        const val DOING_TRANSACTION = -1047

        /** The Constant QR_CODE_EXPIRED. */
        const val QR_CODE_EXPIRED = -1048

        /** The Constant UNKNOWN_ERROR_CODE. */
        const val UNKNOWN_ERROR_CODE = -9999

        /** The Constant UNKNOWN_ERROR_MESSAGE. */
        const val UNKNOWN_ERROR_MESSAGE = "Erro desconhecido"

        /**
         * This is a success code in text form, kept apart from the Int RET_OK = 0. Because "0000"
         * is a String, comparing it where the Int is expected never matches. The negative Int
         * codes above are not listed in numeric order: -1021, -1022 and -1023 sit in different
         * places, -4046 lies outside the -1001..-1050 run, and several values in that run are
         * unused. Search the whole list before choosing a value for a new code.
         */
        const val ERROR_CODE_OK = "0000"

        /**
         * This shares the digits 9999 with UNKNOWN_ERROR_CODE, but it is a String with a PP
         * prefix, so the two never compare equal.
         */
        const val PLUGPAG_UNKNOWN_ERROR_CODE = "PP9999"

        /** The Constant RET_OK. */
        const val RET_OK = 0

        /** The Constant ACTION_PRE_OPERATION. */
        internal const val ACTION_PRE_OPERATION = "br.com.obnelia.pagseguro.PLUG_PAG_PRE_OPERATION_ACTION"

        /** The Constant ACTION_POST_OPERATION. */
        internal const val ACTION_POST_OPERATION = "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION"

        /** The Constant ACTION_UPDATE. */
        internal const val ACTION_UPDATE = "br.com.obnelia.pagseguro.PLUG_PAG_UPDATE_ACTION"

        /** The Constant ACTION_CHECK_PERMISSION */
        internal const val ACTION_CHECK_PERMISSION = "br.com.obnelia.pagseguro.PERMISSIONS"

        /** The Constant ACTION_PRINT_ACTION: the service asks PlugPagPrintActionReceiver for a print action. */
        internal const val ACTION_PRINT_ACTION = "br.com.obnelia.pagseguro.PLUG_PAG_PRINT_ACTION"

        /** The Constant SERVICE_PACKAGE_NAME */
        internal const val SERVICE_PACKAGE_NAME = "br.com.obnelia.pagseguro.plugpagservice"

        /** The Constant SERVICE_CLASS_NAME */
        internal const val SERVICE_CLASS_NAME =
            "br.com.obnelia.pagseguro.plugpagservice.payment.PlugPagService"

        /** The Constant SERVICE_PERMISSION_CLASS_NAME */
        internal const val SERVICE_PERMISSION_CLASS_NAME =
            "br.com.obnelia.pagseguro.plugpagservice.common.PermissionService"

        /**
         * Void kinds 1 and 2 reuse the values of TYPE_CREDITO and TYPE_DEBITO. They form a
         * separate set and must not be passed where a transaction type is expected.
         */
        const val VOID_PAYMENT = 1
        const val VOID_QRCODE = 2

        const val MIN_PRINTER_STEPS = 70

        /**
         * These six values run without gaps from 0 to 5, so a new entry here would take 6. They
         * overlap the TYPE_* and VOID_* values numerically, so an Int alone does not tell which
         * set it comes from.
         */
        const val PLUGPAG_PRE_PRINTING = 0
        const val PLUGPAG_ASYNC_CONFIRMATION = 1
        const val PLUGPAG_ASYNC_METRICS = 2
        const val PLUGPAG_CDCVM = 3
        const val PLUGPAG_CRASHLOG_SENDING = 4
        const val PLUGPAG_GMT_OFFSET = 5
    }

    /**
     * Class constructor to initiate the PlugPag service.
     *
     * @param context the context
     * @param metricListener the metric listener
     */
    @JvmOverloads
    constructor(context: Context, metricListener: ((WrapperMetric) -> Unit)? = null) : super(context, metricListener)

    /**
     * Sets the custom [eventListener].
     */
    override fun setEventListener(listener: PlugPagEventListener) {
        // The listener is not handed to the service here. It is stored, and each later call such
        // as doPayment or abort passes it as an argument. A call already running keeps the
        // listener it started with.
        this.eventListener = listener
    }

    /**
     * Sets the custom [printerListener].
     */
    override fun setPrinterListener(listener: PlugPagPrinterListener) {
        // This is stored like eventListener. Payment, void, reprint and preauto calls pass it
        // along at the moment they are invoked.
        this.printerListener = listener
    }

    /**
     * Sets the custom [printerLayout].
     */
    override fun setPlugPagCustomPrinterLayout(plugPagCustomPrinterLayout: PlugPagCustomPrinterLayout) {
        // The layout is stored and passed to doPayment, voidPayment, the preauto create, cancel
        // and capture calls, and setStyleData. The reprint and preauto query calls do not take it.
        this.printerLayout = plugPagCustomPrinterLayout
    }

    /**
     * @return true if user has permission to connect on PlugPag Service. Otherwise, false.
     */
    @Throws(PlugPagException::class)
    override fun checkPermissionPlugPagService() = servicePagCommand.checkPermissionPlugPagService()

    /**
     * Initializes and activate the pinpad using the activation data.
     *
     * @param activationData the data used on pinpad activation
     * @return [PlugPagInitializationResult]
     */
    @Throws(PlugPagException::class)
    override fun initializeAndActivatePinpad(activationData: PlugPagActivationData): PlugPagInitializationResult =
            servicePagCommand.initializeAndActivatePinpad(activationData, eventListener)

    /**
     * Invalidate user authentication state.
     */
    @Throws(PlugPagException::class)
    override fun invalidateAuthentication() = servicePagCommand.invalidateAuthentication()

    /**
     * Check if user is authenticated.
     *
     * @return true if user is authenticated. Otherwise, false.
     */
    @Throws(PlugPagException::class)
    override fun isAuthenticated() = servicePagCommand.isAuthenticated()

    /**
     * Tries to update PlugPag Service remote configuration.
     */
    @Throws(PlugPagException::class)
    override fun updateRemoteConfig() = servicePagCommand.updateRemoteConfig()

    /**
     * Checks if PlugPag Service is busy.
     *
     * @return  true if PlugPag Service is busy.
     *          false if PlugPag Service is available.
     */
    @Throws(PlugPagException::class)
    override fun isServiceBusy() = servicePagCommand.isServiceBusy()

    /**
     * Deactivate the current connected pinpad.
     *
     * @return [PlugPagInitializationResult]
     */
    @Throws(PlugPagException::class)
    override fun deactivate(activationData: PlugPagActivationData): PlugPagInitializationResult =
            servicePagCommand.deactivate(activationData, eventListener)

    /**
     * Calculate the installments for a given sale.
     *
     * @param saleValue the sale value as a String
     * @return the list of installment formatted values
     */
    @Throws(PlugPagException::class)
    override fun calculateInstallments(saleValue: String): Array<String> =
            servicePagCommand.calculateInstallments(saleValue)

    /**
     * Calculate the installments for a given sale and installment type.
     *
     * @param saleValue the sale value as a String
     * @param installmentType the installment type
     * @return the list of [PlugPagInstallment]
     */
    @Throws(PlugPagException::class)
    override fun calculateInstallments(saleValue: String, installmentType: Int): List<PlugPagInstallment> =
            servicePagCommand.calculateInstallments(saleValue, installmentType)

    /**
     * Make a payment.
     *
     * @param paymentData the payment data used in transaction
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun doPayment(paymentData: PlugPagPaymentData): PlugPagTransactionResult =
            servicePagCommand.doPayment(paymentData, eventListener, printerListener, printerLayout) {
                // doPayment hands its connection back through this callback. Among the methods in
                // this class, only doPayment assigns paymentConnection. So doPrintAction can reach
                // a payment started here, but not a void or preauto operation.
                paymentConnection = it
            }

    /**
     * Void a payment.
     *
     * @param voidData the void payment data used in transaction
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun voidPayment(voidData: PlugPagVoidData): PlugPagTransactionResult =
            servicePagCommand.voidPayment(voidData, eventListener, printerListener, printerLayout)

    /**
     * @return [PlugPagTransactionResult] for last approved transaction.
     */
    @Throws(PlugPagException::class)
    override fun getLastApprovedTransaction(): PlugPagTransactionResult =
            servicePagCommand.getLastApprovedTransaction()

    /**
     * Get card data for transaction.
     *
     * @return [PlugPagCardInfoResult]
     */
    @Throws(PlugPagException::class)
    override fun getCardData(): PlugPagCardInfoResult = servicePagCommand.getCardData()

    /**
     * Abort the current operation.
     *
     * @return an instance of [PlugPagAbortResult]
     */
    @Throws(PlugPagException::class)
    override fun abort(): PlugPagAbortResult = servicePagCommand.abort(eventListener)

    /**
     * Sets the print action listener.
     */
    @Throws(PlugPagException::class)
    override fun setPrintActionListener(printListener: PlugPagPrintActionListener?):
        PlugPagPrintActionResult = servicePagCommand.setPrintActionListener(eventListener, printListener)

    /**
     * Sends the chosen print action to the current payment connection, if there is one.
     *
     * @param action the print action
     * @param phoneNumber the phone number used by the action, if any
     */
    @Throws(PlugPagException::class, RemoteException::class)
    override fun doPrintAction(action: Int, phoneNumber: String?) {
        // If no connection has been handed back yet, the call returns without sending anything and
        // without an exception. A print action chosen before doPayment provides its connection is
        // dropped.
        paymentConnection?.let {
            // The intent names the service package and class explicitly through ComponentName.
            // putPrintAction then adds the action and the optional phone number, which may be
            // null.
            val bundle = createIntent(ComponentName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME))
                    .putPrintAction(action, phoneNumber)
            // The print action is sent under the OPERATION_SET_PRINT_LISTENER code. send can raise
            // RemoteException, which is why this method declares it besides PlugPagException.
            it.send(buildMessage(bundle, PlugPagCommand.OPERATION_SET_PRINT_LISTENER.value()))
        }
    }

    /**
     * Reprint the customer receipt.
     *
     * @return [PlugPagPrintResult]
     */
    @Throws(PlugPagException::class)
    override fun reprintCustomerReceipt(): PlugPagPrintResult =
            servicePagCommand.reprintCustomerReceipt(eventListener, printerListener)

    /**
     * Reprint the establishment receipt.
     *
     * @return [PlugPagPrintResult]
     */
    @Throws(PlugPagException::class)
    override fun reprintStablishmentReceipt(): PlugPagPrintResult =
            servicePagCommand.reprintStablishmentReceipt(eventListener, printerListener)

    /**
     * Check if terminal has the given capability.
     *
     * @param capability the capability to check
     * @return true if terminal has the [capability]. Otherwise, false.
     */
    @Throws(PlugPagException::class)
    override fun hasCapability(capability: Int) = servicePagCommand.hasCapability(capability)

    /**
     * Checks if terminal has software capability
     *
     * @param operation the software capability to check
     * @return true if terminal has the [operation]. Otherwise false.
     */
    @Throws(PlugPagException::class)
    override fun hasSoftwareCapability(operation: Int): Boolean = hasSoftwareCapability(operation, PlugPagCommand.OPERATION_NO_EXTRA_PARAMS.value())

    /**
     * The single-argument overload calls this with OPERATION_NO_EXTRA_PARAMS as mode. Both
     * overloads therefore answer the same query when no extra parameters apply.
     */
    @Throws(PlugPagException::class)
    override fun hasSoftwareCapability(operation: Int, mode: Int): Boolean =
            servicePagCommand.hasSoftwareCapability(operation, mode)

    /**
     * Send a receipt sms to a phone number
     *
     * @param smsData: the data used to send the receipt SMS in transaction
     * @return true if service returns a result. Otherwise false
     */
    @Throws(PlugPagException::class)
    override fun sendReceiptSMS(smsData: PlugPagReceiptSMSData) = servicePagCommand.sendReceiptSMS(smsData)

    /**
     * Initialize PagBank activation flow.
     *
     * @return [PlugPagPagBankActivationResult]
     */
    @Throws(PlugPagException::class)
    override fun initPagBankActivation(): PlugPagPagBankActivationResult =
            servicePagCommand.initPagBankActivation(eventListener)

    /**
     * Creates a preauto collection in the terminal.
     *
     * @param plugPagPreAutoData the data used in preauto creation
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun doPreAutoCreate(plugPagPreAutoData: PlugPagPreAutoData) =
            servicePagCommand.doPreAutoCreate(plugPagPreAutoData, eventListener, printerListener, printerLayout)

    /**
     * Creates a keyed-in preauto collection in the terminal.
     *
     * @param plugPagPreAutoKeyingData the data used in preauto keying creation
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun doPreAutoCreate(plugPagPreAutoKeyingData: PlugPagPreAutoKeyingData) =
            servicePagCommand.doPreAutoCreate(plugPagPreAutoKeyingData, eventListener, printerListener, printerLayout)

    /**
     * Get preauto log data.
     *
     * @param plugPagPreAutoQueryData the data used to query a preauto log
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun getPreAutoData(plugPagPreAutoQueryData: PlugPagPreAutoQueryData?) =
            servicePagCommand.getPreAutoData(plugPagPreAutoQueryData, eventListener, printerListener)

    /**
     * Get the list of preauto collection log.
     *
     * @return [PlugPagPreAutoQueryResult]
     */
    @Throws(PlugPagException::class)
    override fun getPreAutoList() = servicePagCommand.getPreAutoList(eventListener, printerListener)

    /**
     * Get the keyed-in preauto log data.
     *
     * @param plugPagPreAutoQueryData the data used to query a preauto keyed in log
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun getKeyedInPreAutoData(plugPagPreAutoQueryData: PlugPagPreAutoQueryData) =
            servicePagCommand.getKeyedInPreAutoData(plugPagPreAutoQueryData, eventListener, printerListener)

    /**
     * Cancel a preauto collection. This type of cancel is different from [PlugPag.voidPayment].
     *
     * @param transactionId the preauto transaction id log to be canceled
     * @param transactionCode the preauto transaction code log used in cancel operation
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun doPreAutoCancel(transactionId: String, transactionCode: String): PlugPagTransactionResult =
            servicePagCommand.doPreAutoCancel(
                    transactionId, transactionCode, eventListener, printerListener, printerLayout
            )


    /**
     * Capture a preauto collection.
     *
     * @param effectuatePreAutoData the data used in capture
     * @return [PlugPagTransactionResult]
     */
    @Throws(PlugPagException::class)
    override fun doEffectuatePreAuto(effectuatePreAutoData: PlugPagEffectuatePreAutoData) =
            servicePagCommand.doEffectuatePreAuto(
                    effectuatePreAutoData, eventListener, printerListener, printerLayout
            )

    /**
     * Sends the [styleData] to the service together with the current printer layout.
     *
     * @param styleData the style data
     * @return the result returned by the service
     */
    @Throws(PlugPagException::class)
    override fun setStyleData(styleData: PlugPagStyleData): Boolean =
            servicePagCommand.setStyleData(styleData, printerLayout)

    /**
     * Start the onboarding
     */
    @Throws(PlugPagException::class)
    override fun startOnBoarding() = wrapperOnBoarding.startOnBoarding()

    /**
     * Reboot the device
     *
     * @throws PlugPagException
     */
    @Throws(PlugPagException::class)
    override fun reboot() = tryOrThrowsPlugPagException {
        // Unlike the servicePagCommand calls above, the wrapper calls from here on run inside
        // tryOrThrowsPlugPagException. New wrapper-backed methods should be placed inside it too,
        // so they behave like the methods around them.
        wrapperSystem.reboot()
    }

    /**
     * Prints from file
     *
     * @param printerData PlugPag printer data
     * @return [PlugPagPrintResult]
     */
    @Throws(PlugPagException::class)
    override fun printFromFile(printerData: PlugPagPrinterData): PlugPagPrintResult =
        tryOrThrowsPlugPagException {
            wrapperPrinter.printFromFile(printerData)
        }


    /**
     *  Gets the user data
     *
     *  @see [PlugPagUserDataResult]
     */
    @Throws(PlugPagException::class)
    override fun getUserData(): PlugPagUserDataResult = tryOrThrowsPlugPagException {
        wrapperUserProfile.getUserData()
    }

    /**
     * Set led
     *
     * @param ledData the LED data
     *
     * @return Int
     */
    @Throws(PlugPagException::class)
    override fun setLed(ledData: PlugPagLedData): Int = tryOrThrowsPlugPagException {
        wrapperNFC.setLed(ledData)
    }

    /**
     * Beeps
     *
     * @param beepData the beep data
     *
     * @return Int
     */
    @Throws(PlugPagException::class)
    override fun beep(beepData: PlugPagBeepData): Int = tryOrThrowsPlugPagException {
        wrapperNFC.beep(beepData)
    }

    /**
     * Writes a data to an NFC card.
     *
     * @param cardData NFCCardData to Write
     *
     * @return PlugPagNFCResult
     */
    @Throws(PlugPagException::class)
    override fun writeToNFCCard(cardData: PlugPagNearFieldCardData): PlugPagNFCResult =
        tryOrThrowsPlugPagException {
            wrapperNFC.writeToNFCCard(cardData)
        }

    /**
     * Tries to abort an NFC operation
     *
     * @return PlugPagNFCResult with the result of the abort
     */
    @Throws(PlugPagException::class)
    override fun abortNFC(): PlugPagNFCResult = tryOrThrowsPlugPagException {
        wrapperNFC.abortNFC()
    }

    /**
     * The NFC calls below return the wrapper's result unchanged. Their Int results are not
     * compared here with NFC_RET_OK or NFC_RET_ERROR, so callers must interpret them.
     */
    @Throws(PlugPagException::class)
    override fun detectNfcCardDirectly(cardType: Int, timeout: Int): PlugPagNFCInfosResultDirectly =
        tryOrThrowsPlugPagException {
            wrapperNFC.detectNfcCardDirectly(cardType, timeout)
        }

    @Throws(PlugPagException::class)
    override fun detectNfcRemoveDirectly(detectRemove: PlugPagNFCDetectRemoveCard): Int =
        tryOrThrowsPlugPagException {
            wrapperNFC.detectNfcRemoveDirectly(detectRemove)
        }

    @Throws(PlugPagException::class)
    override fun justAuthNfcDirectly(plugPagNFCAuthDirectly: PlugPagNFCAuthDirectly): Int =
        tryOrThrowsPlugPagException {
            wrapperNFC.justAuthNfcDirectly(plugPagNFCAuthDirectly)
        }

    /**
     * command and dataLength are forwarded as given. Nothing here checks dataLength against
     * command.size.
     */
    @Throws(PlugPagException::class)
    override fun apduCommand(command: ByteArray, dataLength: Int): PlugPagCmdExchangeResult =
        tryOrThrowsPlugPagException {
            wrapperNFC.apduCommand(command, dataLength)
        }

    @Throws(PlugPagException::class)
    override fun getNFCInfos(cardType: Int): PlugPagNFCInfosResult =
        tryOrThrowsPlugPagException {
            wrapperNFC.getNFCInfos(cardType)
        }

    @Throws(PlugPagException::class)
    override fun readFromNFCCard(cardData: PlugPagNearFieldCardData): PlugPagNFCResult =
        tryOrThrowsPlugPagException {
            wrapperNFC.readFromNFCCard(cardData)
        }

    @Throws(PlugPagException::class)
    override fun writeToNFCCardDirectly(cardData: PlugPagSimpleNFCData): Int =
        tryOrThrowsPlugPagException {
            wrapperNFC.writeToNFCCardDirectly(cardData)
        }

    @Throws(PlugPagException::class)
    override fun readNFCCardDirectly(cardData: PlugPagSimpleNFCData): PlugPagNFCResult =
            tryOrThrowsPlugPagException {
            wrapperNFC.readNFCCardDirectly(cardData)
        }

    @Throws(PlugPagException::class)
    override fun authNFCCardDirectly(authData: PlugPagNFCAuth, timeout: Int): Int =
        tryOrThrowsPlugPagException {
            wrapperNFC.authNFCCardDirectly(authData, timeout)
        }

    @Throws(PlugPagException::class)
    override fun stopNFCCardDirectly(): Int = tryOrThrowsPlugPagException {
        wrapperNFC.stopNFCCardDirectly()
    }

    @Throws(PlugPagException::class)
    override fun startNFCCardDirectly(): Int = tryOrThrowsPlugPagException {
        wrapperNFC.startNFCCardDirectly()
    }
}
