/*
 * Builds a Response callback for orderProcess that carries a dialog, the activity and an order
 * string, and passes all three with the response to PaymentActivity's static handler.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Response

private class OrderProcessResponseHandler(
    private val dialog: AlertDialog,
    private val activity: PaymentActivity,
    private val order: String
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "handleResponse",
    "orderProcess\$handleResponse\$49(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lj" +
            "ava/lang/String;Lokhttp3/Response;)V",
    0
), Function1<Response, Unit> {

    override fun invoke(response: Response) {
        // The order string is fixed at construction and is sent with every response.
        PaymentActivity.`orderProcess$handleResponse$49`(dialog, activity, order, response)
    }
}
