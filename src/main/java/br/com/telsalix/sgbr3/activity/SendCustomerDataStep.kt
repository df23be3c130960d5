/*
 * Sends customer JSON to the activity's web service, then logs the result and closes the dialog
 * from a new coroutine.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.util.Log

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray

suspend fun sendCustomerDataStep(activity: PaymentActivity, json: JSONArray, dialog: AlertDialog) {
	val result = activity.setCustomerWebService(json.toString())
	// The launched coroutine is not awaited, so this function can return before the dialog is
	// dismissed.
	GlobalScope.launch {
		Log.e("CUSTOMER", result.toString())
		dialog.dismiss()
	}
}
