/*
 * Adapts the setPayments success path into a one-argument Response callback; invoking it passes
 * the captured dialog and activity plus the response to PaymentActivity's static handler.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Response

private class SetPaymentsResponseHandler(
    private val dialog: AlertDialog, private val activity: PaymentActivity
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "handleResponse",
    "setPayments\$handleResponse\$44(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lok" +
            "http3/Response;)V",
    0
), Function1<Response, Unit> {

    override fun invoke(response: Response) {
        // Unlike the onClickPayment and orderProcess response callbacks, nothing beyond the dialog
        // and activity is carried here.
        PaymentActivity.`setPayments$handleResponse$44`(dialog, activity, response)
    }
}
