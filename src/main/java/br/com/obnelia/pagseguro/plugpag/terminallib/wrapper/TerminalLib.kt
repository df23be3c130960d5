/*
 * Drives terminal hardware (NFC reader, beeper, LED, printer, network preference, user profile,
 * reboot and boot setup) by sending requests to services in a separate package, addressed by
 * explicit ComponentNames. Most public methods put their parameters into an Intent as extras and
 * pass it with a command code to buildMessage. They then hand both to bindSynchronousService with
 * a connection type that matches the expected result. That helper sets the reply target, binds,
 * waits, unbinds, and then rethrows a captured exception or returns the result. Reboot and boot
 * configuration only start a service and never wait for a reply.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Message
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.GetUserDataServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.NFCCardInfosServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.NFCCmdExchangeServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.NFCServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.PrinterServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.SimpleServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections.SynchronousServiceConnection
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions.TerminalLibException
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.extensions.buildMessage
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.extensions.safeStartService
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.Beep
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCAuth
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCAuthDirectly
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCDetectRemoveCardData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCSimpleData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCardInfosResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCmdExchangeResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.PrinterResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.UserDataResult
import java.io.Serializable

/**
 * Wrapper class that facilitates the access to its features, needing only to instantiate it and call the desired
 * method.
 */
class TerminalLib(private val context: Context) {

  /**
   * Checks if this code is running inside the demo app
   */
  private val isDemoApp: Boolean
    get() {
      // Any exception while reading the package name counts as "not the demo app", so the boot
      // path is skipped instead of failing.
      return try {
        PKG_DEMO_APP == context.packageName
      } catch (e: Exception) {
        false
      }
    }

  /**
   * Each call builds a new ComponentName; every target class name is prefixed with
   * PKG_APP_SERVICE, so all requests go to that one package.
   */
  private fun nfcComponentName() = ComponentName(PKG_APP_SERVICE, CLS_NFC)

  private fun beepComponentName() = ComponentName(PKG_APP_SERVICE, CLS_BEEP)

  private fun ledComponentName() = ComponentName(PKG_APP_SERVICE, CLS_LED)

  private fun rebootComponentName() = ComponentName(PKG_APP_SERVICE, CLS_REBOOT)

  private fun apnComponentName() = ComponentName(PKG_APP_SERVICE, CLS_APN)

  private fun userProfileComponentName() = ComponentName(PKG_APP_SERVICE, CLS_USER_PROFILE)

  private fun printComponentName() = ComponentName(PKG_APP_SERVICE, CLS_PRINTER)

  private fun bootComponentName() = ComponentName(PKG_APP_SERVICE, CLS_CONFIGURE_BOOT)

  /**
   * Generic over the result type: the connection subclass decides what R is and how the reply is
   * parsed. The message is not sent here; each caller also passes it to the connection's
   * constructor. secondsTimeout is forwarded to await unchanged, and every caller in this class
   * leaves it at 0.
   */
  @Throws(TerminalLibException::class)
  private fun <R: Any> bindSynchronousService(intent: Intent, message: Message, connection: SynchronousServiceConnection<R>,
                                              secondsTimeout: Int = 0): R {
    // replyTo must be set before binding, because the service answers on the Messenger in replyTo;
    // without it the reply would never reach this connection.
    @Suppress("DEPRECATION")
    message.replyTo = connection.incoming
    // BIND_AUTO_CREATE lets the bind start the target service if it is not already running.
    context.bindService(intent, connection as ServiceConnection, Context.BIND_AUTO_CREATE)

    // Blocks the calling thread inside connection.await until it returns.
    connection.await(secondsTimeout)
    // Unbinds before the exception check, so the binding is released whether the call succeeded or
    // failed.
    context.unbindService(connection)

    // An exception stored by the connection is rethrown here on the caller's thread; only when
    // none was stored is connection.result returned.
    connection.exception?.also { throw it }
    return connection.result
  }

  /**
   * Write to NFC Card
   */
  @Throws(TerminalLibException::class)
  fun writeToNFCCard(dataCard: NFCData): NFCResult {
    // Start and end slots are narrowed to Byte, so values above 127 wrap; for example 200 is sent
    // as -56. The slots collection is cast to Serializable so it can travel as an Intent extra.
    val intent = Intent().apply{
      component = nfcComponentName()
      putExtra("PP_NFC_START_SLOT", dataCard.startSlot.toByte())
      putExtra("PP_NFC_END_SLOT", dataCard.endSlot.toByte())
      putExtra("PP_NFC_TIME_OUT_READ", dataCard.timeOutReadInSeconds)
      putExtra("PP_NFC_SLOTS", dataCard.slots as Serializable)
    }

    // The extras match readFromNFCCard; only this command code (1, versus 2 for read) tells the
    // NFC service to write.
    val message = intent.buildMessage(COMMAND_WRITE_CARD)
    return bindSynchronousService(intent, message, NFCServiceConnection(message))
  }

  /**
   * Starts the boot configuration, only when running inside the demo app
   */
  fun startConfigureBoot() {
    // Both branches yield Unit. The boot service is started only when the host package equals
    // PKG_DEMO_APP; in any other case only a log line is written.
    return if (isDemoApp) {
      Logger.log("It is DemoApp. The boot operation will be execute.")
      context.safeStartService(
        Intent().apply {
          component = bootComponentName()
          action = ACTION_CONFIGURE_BOOT
        })
    } else {
      Logger.log("It is not DemoApp. The boot operation will not be execute.")
    }
  }

  /**
   * Read NFC Card
   */
  @Throws(TerminalLibException::class)
  fun readFromNFCCard(dataCard: NFCData): NFCResult {
    // Same extras and slot narrowing as writeToNFCCard; the operation differs only through
    // COMMAND_READ_CARD.
    val intent = Intent().apply{
      component = nfcComponentName()
      putExtra("PP_NFC_START_SLOT", dataCard.startSlot.toByte())
      putExtra("PP_NFC_END_SLOT", dataCard.endSlot.toByte())
      putExtra("PP_NFC_TIME_OUT_READ", dataCard.timeOutReadInSeconds)
      putExtra("PP_NFC_SLOTS", dataCard.slots as Serializable)
    }

    val message = intent.buildMessage(COMMAND_READ_CARD)
    return bindSynchronousService(intent, message, NFCServiceConnection(message))
  }

  /**
   * Authenticate an NFC Card
   */
  @Throws(TerminalLibException::class)
  fun authNFCCard(authData: NFCAuth, timeout: Int): Int {
    // Unlike the read and write methods, slotNumber is passed without Byte conversion, and the key
    // type is sent as its enum name string.
    val intent = Intent().apply{
      component = nfcComponentName()
      putExtra("PP_NFC_CARD_TYPE", authData.type)
      putExtra("PP_NFC_START_SLOT", authData.slotNumber)
      putExtra("PP_NFC_PWD_SLOTS", authData.password)
      putExtra("PP_NFC_TIME_OUT_READ", timeout)
      putExtra("PP_NFC_CARD_KEY_TYPE", authData.cardKeyType.name)
    }

    val message = intent.buildMessage(COMMAND_AUTH_CARD)
    // SimpleServiceConnection's type parameter is inferred from the declared return type, here
    // Int.
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Start NFC Card directly
   */
  @Throws(TerminalLibException::class)
  fun startNFCCardDirectly(): Int {
    // Start and stop carry no extras; the command code alone selects the operation.
    val intent = Intent().apply { component = nfcComponentName() }
    val message = intent.buildMessage(COMMAND_START_NFC_DIRECTLY)
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Stop NFC Card directly
   */
  @Throws(TerminalLibException::class)
  fun stopNFCCardDirectly(): Int {
    val intent = Intent().apply { component = nfcComponentName() }
    val message = intent.buildMessage(COMMAND_STOP_NFC_DIRECTLY)
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Read NFC Card directly
   */
  @Throws(TerminalLibException::class)
  fun readNFCCardDirectly(startSlot: Byte): NFCResult {
    val intent = Intent().apply {
      component = nfcComponentName()
      // startSlot is already a Byte, so it is sent without conversion.
      putExtra("PP_NFC_START_SLOT", startSlot)
    }

    val message = intent.buildMessage(COMMAND_READ_DIRECTLY)

    return bindSynchronousService(intent, message, NFCServiceConnection(message))
  }

  /**
   * Write NFC Card directly
   */
  @Throws(TerminalLibException::class)
  fun writeToNFCCardDirectly(dataCard: NFCSimpleData): Int {
    val intent = Intent().apply{
      component = nfcComponentName()
      putExtra("PP_NFC_START_SLOT", dataCard.startSlot.toByte())
      // Only one start slot and a single value are sent; there is no end slot, unlike
      // writeToNFCCard.
      putExtra("PP_NFC_SLOTS", dataCard.value)
      putExtra("PP_NFC_TIME_OUT_READ", dataCard.timeOutReadInSeconds)
    }

    val message = intent.buildMessage(COMMAND_WRITE_DIRECTLY)

    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Light an LED in the terminal
   */
  @Throws(TerminalLibException::class)
  fun setLed(led: Byte): Int {
    val intent = Intent().apply {
      component = ledComponentName()
      // The LED choice is passed as a raw byte; the LED service receives command 1.
      putExtra("PP_LED_TYPE", led)
    }

    val message = intent.buildMessage(COMMAND_SHOW_LED)
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * The APN service is selected through the Intent action rather than a command code, which is why
   * the message is built with 0.
   */
  @Throws(TerminalLibException::class)
  fun setPreferredNetworkType(preferredNetworkType: Int): Boolean {
    val intent = Intent().apply {
      component = apnComponentName()
      action = APN_ACTION_SET_PREFERED_NETWORK_OPERATOR
      putExtra("PP_PREFERED_NETWORK", preferredNetworkType)
    }

    // The same SimpleServiceConnection is used here with R inferred as Boolean, so the reply is
    // read as a Boolean rather than an Int.
    return intent.buildMessage(0).let { message ->
      bindSynchronousService(intent, message, SimpleServiceConnection(message))
    }
  }

  /**
   * Beep the beeper on the terminal
   */
  @Throws(TerminalLibException::class)
  fun beep(beep: Beep): Int {
    val intent = Intent().apply {
      component = beepComponentName()
      // Frequency is sent as its id and duration as given; the beep service receives command 1.
      putExtra("PP_BEEP_FREQUENCY", beep.frequency.id)
      putExtra("PP_BEEP_DURATION", beep.duration)
    }

    val message = intent.buildMessage(COMMAND_BEEP)
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Query the NFC card information
   */
  @Throws(TerminalLibException::class)
  fun getNFCCardInfo(cardType: Int): NFCCardInfosResult {
    // Card information comes back through NFCCardInfosServiceConnection, the same connection type
    // detectNfcCardDirectly uses.
    val intent = Intent().apply {
      component = nfcComponentName()
      putExtra("PP_NFC_CARD_TYPE", cardType)
    }

    val message = intent.buildMessage(COMMAND_GET_CARD_INFOS)
    return bindSynchronousService(intent, message, NFCCardInfosServiceConnection(message))
  }

  /**
   * Sends raw command bytes plus the expected response length; the reply is parsed by
   * NFCCmdExchangeServiceConnection.
   */
  @Throws(TerminalLibException::class)
  fun apduCommand(command: ByteArray, dataLength: Int): NFCCmdExchangeResult {
    val intent = Intent().apply {
      component = nfcComponentName()
      putExtra("PP_PAUC_IN_DATA", command)
      putExtra("PP_PUI_REC_LEN", dataLength)
    }

    val message = intent.buildMessage(COMMAND_CMD_EXCHANGE)

    return bindSynchronousService(intent, message, NFCCmdExchangeServiceConnection(message))
  }

  /**
   * Check if has a card
   */
  @Throws(TerminalLibException::class)
  fun detectNfcCardDirectly(cardType: Int, timeout: Int): NFCCardInfosResult {
    // Returns the same result type as getNFCCardInfo, but also sends a timeout and uses a
    // different command.
    val intent = Intent().apply{
        component = nfcComponentName()
        putExtra("PP_NFC_CARD_TYPE", cardType)
        putExtra("PP_NFC_TIME_OUT_READ", timeout)
      }

    val message = intent.buildMessage(COMMAND_DETECT_CARD_DIRECTLY)

    return bindSynchronousService(intent, message, NFCCardInfosServiceConnection(message))
  }

  /**
   * Detect the removal of a card
   */
  @Throws(TerminalLibException::class)
  fun detectNfcRemoveDirectly(detectRemove: NFCDetectRemoveCardData): Int {
    val intent = Intent().apply{
        component = nfcComponentName()
        // The removal detection type is sent as its value, together with the card id it applies
        // to.
        putExtra("PP_NFC_TYPE_REMOVE", detectRemove.detectRemoveCardType.value)
        putExtra("PP_NFC_CID", detectRemove.cardId)
      }

    val message = intent.buildMessage(COMMAND_DETECT_REMOVE_DIRECTLY)

    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  @Throws(TerminalLibException::class)
  fun authNFCCardDirectly(authData: NFCAuthDirectly): Int {
    // Unlike authNFCCard, this sends the card serial number and no card type or timeout.
    val intent = Intent().apply {
      component = nfcComponentName()
      putExtra("PP_NFC_START_SLOT", authData.slotNumber)
      putExtra("PP_NFC_PWD_SLOTS", authData.password)
      putExtra("PP_NFC_CARD_KEY_TYPE", authData.cardKeyType.name)
      putExtra("PP_NFC_CARD_SERIAL_NUMBER", authData.serialNumber)
    }

    val message = intent.buildMessage(COMMAND_AUTH_DIRECTLY)
    return bindSynchronousService(intent, message, SimpleServiceConnection(message))
  }

  /**
   * Abort the nfc
   */
  @Throws(TerminalLibException::class)
  fun abortNFC(): NFCResult {
    // Only the command code is sent; the reply is parsed as an NFCResult, as for reads and writes.
    val intent = Intent().apply { component = nfcComponentName() }

    val message = intent.buildMessage(COMMAND_ABORT)

    return bindSynchronousService(intent, message, NFCServiceConnection(message))
  }

  /**
   * Restart the terminal
   */
  fun reboot() {
    // No extras and no reply: the reboot service is only started through safeStartService, so
    // nothing is returned or awaited.
    val intent = Intent().apply { component = rebootComponentName() }

    context.safeStartService(intent)
  }

  /**
   * Queries the user data
   */
  @Throws(TerminalLibException::class)
  fun getUserData(): UserDataResult {
    // Like the APN request, the operation is chosen by the action, so the message command is 0.
    val intent = Intent().apply {
      component = userProfileComponentName()
      action = USER_PROFILE_ACTION_GET_USER_DATA
    }

    return intent.buildMessage(0).let { message ->
      bindSynchronousService(intent, message, GetUserDataServiceConnection(message))
    }
  }

  /**
   * Performs printing
   */
  @Throws(TerminalLibException::class)
  fun doPrint(printerPath: String): PrinterResult {
    // Only a path string is sent to the printer service; the reply is parsed by
    // PrinterServiceConnection.
    val intent = Intent().apply{
        component = printComponentName()
        putExtra("PP_PRINTER_PATH", printerPath)
      }

    val message = intent.buildMessage(COMMAND_PRINTER)
    return bindSynchronousService(intent, message, PrinterServiceConnection(message))
  }

  /**
   * Command codes only need to be unique within one target service. That is why beep, LED, printer
   * and NFC write can all use 1 without clashing.
   */
  companion object {
    private const val PKG_APP_SERVICE = "br.com.obnelia.pagseguro.plugpag.libterminal.appservice"

    /**
     * Used only by isDemoApp to gate startConfigureBoot.
     */
    private const val PKG_DEMO_APP = "br.com.obnelia.pagseguro.plugpag.libterminal.appteste"
    private const val CLS_NFC = "$PKG_APP_SERVICE.nfc.NFCService"
    private const val CLS_BEEP = "$PKG_APP_SERVICE.beep.BeepService"
    private const val CLS_LED = "$PKG_APP_SERVICE.led.LedService"
    private const val CLS_REBOOT = "$PKG_APP_SERVICE.reboot.RebootService"
    private const val CLS_APN = "$PKG_APP_SERVICE.apn.APNService"
    private const val CLS_USER_PROFILE = "$PKG_APP_SERVICE.userprofile.UserProfileService"
    private const val CLS_PRINTER = "$PKG_APP_SERVICE.printer.PrinterService"
    private const val CLS_CONFIGURE_BOOT = "$PKG_APP_SERVICE.boot.BootService"

    /**
     * All NFC commands go to the same NFCService component, so each needs its own number; these
     * thirteen use 1 through 13.
     */
    private const val COMMAND_WRITE_CARD = 1
    private const val COMMAND_READ_CARD = 2
    private const val COMMAND_ABORT = 3
    private const val COMMAND_WRITE_DIRECTLY = 4
    private const val COMMAND_READ_DIRECTLY = 5
    private const val COMMAND_AUTH_CARD = 6
    private const val COMMAND_START_NFC_DIRECTLY = 7
    private const val COMMAND_STOP_NFC_DIRECTLY = 8
    private const val COMMAND_GET_CARD_INFOS = 9
    private const val COMMAND_CMD_EXCHANGE = 10
    private const val COMMAND_DETECT_CARD_DIRECTLY = 11
    private const val COMMAND_DETECT_REMOVE_DIRECTLY = 12
    private const val COMMAND_AUTH_DIRECTLY = 13

    private const val COMMAND_BEEP = 1
    private const val COMMAND_SHOW_LED = 1
    /**
     * These action strings pick the operation for services that are addressed by action instead of
     * a command code.
     */
    private const val USER_PROFILE_ACTION_GET_USER_DATA = "br.com.obnelia.pagseguro.GET_USER_DATA"
    private const val APN_ACTION_SET_PREFERED_NETWORK_OPERATOR = "br.com.obnelia.pagseguro.SET_PREFERED_NETWORK_OPERATOR"
    private const val ACTION_CONFIGURE_BOOT = "br.com.obnelia.pagseguro.CONFIGURE_TERMINAL_BOOT"
    private const val COMMAND_PRINTER = 1
  }
}
