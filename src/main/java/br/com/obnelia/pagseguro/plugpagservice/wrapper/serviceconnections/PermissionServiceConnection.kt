/*
 * Reads the Boolean answer of a permission request from the reply Intent and stores it with
 * setResult. Before that, it calls the base class's onPostOperation with the same message. Replies
 * with another action set nothing.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger

/**
 * Given a message, transforms it to a [Boolean]
 */
class PermissionServiceConnection(message: Message) : SynchronousServiceConnection<Boolean>(message) {
    override fun handleMessage(message: Message?) {
        // The message and its obj must be a non-null Intent, or this cast throws.
        val mResult = message?.obj as Intent

        Logger.log("[${this.javaClass.simpleName}] Decrementing latch")

        if (mResult.action == "br.com.obnelia.pagseguro.PERMISSIONS") {
            onPostOperation(message)

            // A missing PP_RESULT counts as false. A present value that is not a Boolean makes the
            // cast below throw.
            val mResultExtra: Any? = mResult.extras?.get("PP_RESULT")

            val result = if (mResultExtra == null) {
                false
            } else {
                mResultExtra as Boolean
            }

            setResult(result)
        }
    }

    companion object {
        fun newInstance(message: Message): PermissionServiceConnection {
            return PermissionServiceConnection(message)
        }
    }
}
