/*
 * Binds a dialog, the activity and a DmSharedPreferences instance into a one-argument Response
 * callback; when invoked it hands all four values to the getTickets response helper on
 * PaymentActivity.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import br.com.telsalix.sgbr3.utils.DmSharedPreferences

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Response

private class GetTicketsResponseHandler(
    private val dialog: AlertDialog,
    private val activity: PaymentActivity,
    private val storedTicket: DmSharedPreferences
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "handleResponse",
    "getTickets${'$'}handleResponse${'$'}38(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lbr/com/telsalix/sgbr3/utils/DmSharedPreferences;Lokhttp3/Response;)V",
    0
), Function1<Response, Unit> {

    override fun invoke(response: Response) {
        // Argument order matches the descriptor string: dialog, activity, preferences, then the
        // response.
        PaymentActivity.`getTickets$handleResponse$38`(dialog, activity, storedTicket, response)
    }
}
