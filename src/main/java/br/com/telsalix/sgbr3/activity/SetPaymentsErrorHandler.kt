/*
 * Wraps the setPayments failure path as a two-argument callback, keeping the dialog and activity
 * so the static helper gets them alongside the failed Call and its IOException.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import java.io.IOException

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Call

private class SetPaymentsErrorHandler(private val dialog: AlertDialog, private val activity: PaymentActivity) :
	FunctionReferenceImpl(
		2,
		Intrinsics.Kotlin::class.java,
		"handleError",
		"setPayments\$handleError\$43(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lok" +
				"http3/Call;Ljava/io/IOException;)V",
		0
	), Function2<Call, IOException, Unit> {

	override fun invoke(call: Call, exception: IOException) {
		PaymentActivity.`setPayments$handleError$43`(dialog, activity, call, exception)
	}
}
