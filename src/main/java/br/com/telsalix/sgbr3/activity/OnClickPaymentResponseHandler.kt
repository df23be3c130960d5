/*
 * Turns an onClickPayment response into a call on PaymentActivity's static helper, pairing the
 * Response with the dialog, activity and Payment captured when the callback was built.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import br.com.telsalix.sgbr3.model.Payment

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Response

private class OnClickPaymentResponseHandler(
    private val dialog: AlertDialog,
    private val activity: PaymentActivity,
    private val payment: Payment
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "handleResponse",
    "onClickPayment\$handleResponse(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lbr/com/telsalix/sgbr3/model/Payment;Lokhttp3/Response;)V",
    0
), Function1<Response, Unit> {

    override fun invoke(response: Response) {
        // The same Payment instance is forwarded on every invocation, so repeated responses all
        // refer to it.
        PaymentActivity.`onClickPayment$handleResponse`(dialog, activity, payment, response)
    }
}
