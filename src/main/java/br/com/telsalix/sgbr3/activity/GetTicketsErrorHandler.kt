/*
 * Adapts a captured AlertDialog and PaymentActivity into a two-argument callback over an OkHttp
 * Call and IOException, so the getTickets failure path can be passed wherever a Function2 is
 * expected.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog

import java.io.IOException

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Call

private class GetTicketsErrorHandler(private val dialog: AlertDialog, private val activity: PaymentActivity) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "handleError", "getTickets\$handleError\$37(Landroid/app/AlertDialog;Lbr/com/telsalix/sgbr3/activity/PaymentActivity;Lokhttp3/Call;Ljava/io/IOException;)V", 0), Function2<Call, IOException, Unit> {
	override fun invoke(call: Call, exception: IOException) {
		// Captured dialog and activity go first, then the call and exception, in the order the
		// descriptor string lists them.
		PaymentActivity.`getTickets$handleError$37`(dialog, activity, call, exception)
	}
}
