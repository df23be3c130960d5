/*
 * Wraps the onClickPayment failure path as a Function2 of Call and IOException, capturing the
 * dialog and activity so the static helper receives them with each network error.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import java.io.IOException

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Call

/**
 * The arity 2 given to the base matches Function2, and the descriptor names the same four
 * parameters forwarded below.
 */
private class OnClickPaymentErrorHandler(private val dialog: AlertDialog, private val activity: PaymentActivity) :
	FunctionReferenceImpl(
		2,
		Intrinsics.Kotlin::class.java,
		"handleError",
		"onClickPayment\$handleError(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lok" +
				"http3/Call;Ljava/io/IOException;)V",
		0
	), Function2<Call, IOException, Unit> {

	override fun invoke(call: Call, exception: IOException) {
		PaymentActivity.`onClickPayment$handleError`(dialog, activity, call, exception)
	}
}
