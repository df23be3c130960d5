/*
 * Turns a Messenger round trip with a bound terminal service into a blocking call.
 * onServiceConnected sends the prepared message. Replies sent to incoming are handled on a private
 * HandlerThread, which stores either a parsed result or an exception and then releases the latch.
 * The caller calls await and should check exception before reading result. Each subclass supplies
 * only read, which maps the PP_ keys of the reply bundle onto one result type.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions.TerminalLibException
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCardInfosResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCmdExchangeResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.PrinterResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.UserDataResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends the message to the bound terminal service and waits for its answer on [incoming]. An
 * answer carrying PP_ERROR_CODE becomes a [TerminalLibException]; the others are read by [read].
 */
abstract class SynchronousServiceConnection<R : Any>(private val message: Message) : ServiceConnection {

    /**
     * The count is one, so whichever comes first, the reply handler or fail, releases it and wakes
     * await.
     */
    private val latch = CountDownLatch(1)
    /**
     * The thread is started at construction so that the Handler behind incoming has a looper.
     * await quits it, so each connection serves one call.
     */
    private val replyThread = HandlerThread("TerminalLibReply").apply { start() }
    private var mResult: R? = null

    var exception: Throwable? = null
        private set

    val result: R
        get() = mResult!!

    val incoming = Messenger(object : Handler(replyThread.looper) {
        override fun handleMessage(msg: Message) {
            val data = msg.data ?: Bundle()
            try {
                // The error key takes precedence: a reply carrying PP_ERROR_CODE becomes an
                // exception even if it also has PP_RESULT, and a missing message becomes an empty
                // string.
                if (data.containsKey("PP_ERROR_CODE")) {
                    exception = TerminalLibException(data.getString("PP_ERROR_MESSAGE") ?: "", data.getString("PP_ERROR_CODE"))
                } else {
                    mResult = read(data)
                }
            } catch (e: Exception) {
                // An exception thrown by read is stored as well, so the countDown below still runs
                // and await does not hang.
                exception = TerminalLibException(e.toString())
            }
            latch.countDown()
        }
    })

    abstract fun read(data: Bundle): R

    /** Waits for the answer; 0 waits without limit. */
    fun await(secondsTimeout: Int) {
        // Zero or a negative value waits without limit; a value of 30, for example, waits up to 30
        // seconds and then records a timeout.
        if (secondsTimeout <= 0) {
            latch.await()
        } else if (!latch.await(secondsTimeout.toLong(), TimeUnit.SECONDS)) {
            exception = TerminalLibException("Tempo esgotado")
        }
        replyThread.quitSafely()
    }

    /**
     * Records the failure and releases the latch, so await returns at once instead of waiting for
     * a timeout.
     */
    private fun fail(error: String) {
        exception = TerminalLibException(error)
        latch.countDown()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        if (binder == null) {
            fail("Serviço não encontrado: $name")
            return
        }
        try {
            Messenger(binder).send(message)
        } catch (e: RemoteException) {
            fail(e.toString())
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Acts only while await is still waiting; a disconnect after the reply leaves the stored
        // result as it is.
        if (latch.count > 0) fail("Serviço desconectado: $name")
    }
}

/** PP_RESULT as it came: Int or Boolean. */
class SimpleServiceConnection<T : Any>(message: Message) : SynchronousServiceConnection<T>(message) {
    /**
     * The raw value is cast to T without a check, so a mismatch with the stored type shows up only
     * where result is used.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun read(data: Bundle) = data.get("PP_RESULT") as T
}

/**
 * Reads the result code, the slot range and the slots; a missing PP_NFC_SLOTS, or one that is not
 * a list, becomes an empty list.
 */
class NFCServiceConnection(message: Message) : SynchronousServiceConnection<NFCResult>(message) {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun read(data: Bundle) = NFCResult(
        data.getInt("PP_RESULT"),
        data.getInt("PP_NFC_START_SLOT"),
        data.getInt("PP_NFC_END_SLOT"),
        (data.getSerializable("PP_NFC_SLOTS") as? List<ByteArray>).orEmpty()
    )
}

class NFCCardInfosServiceConnection(message: Message) : SynchronousServiceConnection<NFCCardInfosResult>(message) {
    override fun read(data: Bundle) = NFCCardInfosResult(
        data.getInt("PP_RESULT"),
        data.getInt("PP_NFC_CARD_TYPE"),
        data.getByteArray("PP_NFC_CARD_SERIAL_NUMBER")
    )
}

class NFCCmdExchangeServiceConnection(message: Message) : SynchronousServiceConnection<NFCCmdExchangeResult>(message) {
    override fun read(data: Bundle) = NFCCmdExchangeResult(data.getInt("PP_RESULT"), data.getByteArray("PP_PAUC_OUT_DATA"))
}

/**
 * This reply has no PP_RESULT; each of the four strings is null when its key is absent.
 */
class GetUserDataServiceConnection(message: Message) : SynchronousServiceConnection<UserDataResult>(message) {
    override fun read(data: Bundle) = UserDataResult(
        data.getString("PP_USER_COMPANY_NAME"),
        data.getString("PP_USER_DOCUMENT"),
        data.getString("PP_USER_CITY"),
        data.getString("PP_USER_EMAIL")
    )
}

class PrinterServiceConnection(message: Message) : SynchronousServiceConnection<PrinterResult>(message) {
    override fun read(data: Bundle) = PrinterResult(
        data.getInt("PP_RESULT"),
        data.getString("PP_MESSAGE"),
        data.getString("PP_ERROR_CODE"),
        data.getInt("PP_PRINTER_STEPS")
    )
}
