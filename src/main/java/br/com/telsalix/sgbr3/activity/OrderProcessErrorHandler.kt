/*
 * Packages the orderProcess failure path as a Call/IOException callback that forwards the captured
 * dialog and activity to PaymentActivity's static helper along with the failed call and its
 * exception.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import java.io.IOException

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Call

private class OrderProcessErrorHandler(private val dialog: AlertDialog, private val activity: PaymentActivity) :
	FunctionReferenceImpl(
		2,
		Intrinsics.Kotlin::class.java,
		"handleError",
		"orderProcess\$handleError\$48(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lok" +
				"http3/Call;Ljava/io/IOException;)V",
		0
	), Function2<Call, IOException, Unit> {

	override fun invoke(call: Call, exception: IOException) {
		// Call and exception are passed through as received.
		PaymentActivity.`orderProcess$handleError$48`(dialog, activity, call, exception)
	}
}
