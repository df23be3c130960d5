/*
 * Turns an asynchronous Messenger exchange into a blocking call. The caller binds with this object
 * and then calls await. onServiceConnected sends the request with replyTo set to incoming, whose
 * handler runs on a private HandlerThread, so answers arrive even while the caller blocks. The
 * first setResult or setException opens a one-shot latch, after which await stops the reply thread
 * and the caller reads result or exception.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import java.util.concurrent.CountDownLatch

/**
 * Sends one message to the bound service and waits for its answer. The service answers on
 * [incoming]: update intents go to the event listener, the other intents to [handleMessage], and a
 * post-operation intent first to [onPostOperation]. The wait ends when a result or an exception is
 * set.
 */
abstract class SynchronousServiceConnection<R> @JvmOverloads constructor(
    private val message: Message,
    private val listener: PlugPagEventListener? = null,
    private val printerListener: PlugPagPrinterListener? = null
) : ServiceConnection {

    /**
     * Count 1: the first result or exception releases await, and later calls still overwrite the
     * fields but cannot block again.
     */
    private val latch = CountDownLatch(1)
    /**
     * Started at construction, so each connection owns one thread until await quits it.
     */
    private val replyThread = HandlerThread("PlugPagReply").apply { start() }
    private var service: Messenger? = null
    private var mResult: R? = null
    private var mException: PlugPagException? = null

    /**
     * Read only after await and only when exception is null: with no result set, the unchecked
     * cast yields null even for a non-null R.
     */
    @Suppress("UNCHECKED_CAST")
    val result: R
        get() = mResult as R

    val exception: PlugPagException?
        get() = mException

    val incoming = Messenger(object : Handler(replyThread.looper) {
        override fun handleMessage(msg: Message) {
            try {
                val intent = msg.obj as? Intent
                when (intent?.action) {
                    PlugPag.ACTION_UPDATE -> {
                        val extras = intent.extras ?: Bundle()
                        listener?.onEvent(PlugPagEventData(extras.getInt("PP_EVENT_CODE"), extras.getString("PP_CUSTOM_MESSAGE")))
                    }
                    PlugPag.ACTION_POST_OPERATION -> {
                        // The printer listener is told before handleMessage sets the result and
                        // releases the caller.
                        onPostOperation(msg)
                        this@SynchronousServiceConnection.handleMessage(msg)
                    }
                    else -> this@SynchronousServiceConnection.handleMessage(msg)
                }
            } catch (e: Exception) {
                // An exception thrown by a listener or by handleMessage becomes the call's error,
                // so the waiter is released instead of blocking.
                setException(PlugPagException(message = e.toString(), errorCode = PlugPag.PLUGPAG_UNKNOWN_ERROR_CODE))
            }
        }
    })

    abstract fun handleMessage(message: Message?)

    /**
     * A post-operation answer may carry the receipt print outcome; it goes to the printer listener.
     */
    open fun onPostOperation(message: Message?) {
        val extras = (message?.obj as? Intent)?.extras ?: return
        if (extras.containsKey("PP_PRINT_RESULT")) {
            val printResult = PlugPagPrintResult(
                result = extras.getInt("PP_PRINT_RESULT"),
                message = extras.getString("PP_PRINT_MESSAGE", ""),
                errorCode = extras.getString("PP_PRINT_ERROR_CODE", "")
            )
            if (printResult.result == PlugPag.RET_OK) {
                printerListener?.onSuccess(printResult)
            } else {
                printerListener?.onError(printResult)
            }
        }
    }

    /**
     * The field is written before countDown, which makes it visible to the thread returning from
     * await; setException keeps the same order.
     */
    fun setResult(result: R) {
        mResult = result
        latch.countDown()
    }

    fun setException(exception: PlugPagException) {
        mException = exception
        latch.countDown()
    }

    @Throws(RemoteException::class)
    fun send(message: Message) {
        (service ?: throw RemoteException("Serviço não conectado")).send(message)
    }

    /** Waits for the answer, then stops the reply thread. */
    fun await() {
        latch.await()
        // quitSafely still handles messages that are already due, then drops later ones such as
        // late update events.
        replyThread.quitSafely()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder leaves no service to talk to, so the wait is ended with a communication
        // error.
        if (binder == null) {
            setException(PlugPagException(message = "Serviço não encontrado: $name", errorCode = PlugPag.COMMUNICATION_ERROR.toString()))
            return
        }
        try {
            service = Messenger(binder)
            // replyTo must be set before sending, because the service uses it to send its answers
            // to incoming.
            message.replyTo = incoming
            send(message)
        } catch (e: RemoteException) {
            setException(PlugPagException(message = e.toString(), errorCode = PlugPag.COMMUNICATION_ERROR.toString()))
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        // Checked so that a disconnect after the answer does not add an error to a call that
        // already has its result.
        if (latch.count > 0) {
            setException(PlugPagException(message = "Serviço desconectado: $name", errorCode = PlugPag.COMMUNICATION_ERROR.toString()))
        }
    }
}
