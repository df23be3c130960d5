/*
 * Refreshes the payment screen on resume: it closes the dialog, shows the total, and closes the
 * order once the controller reports nothing left to pay at the end of payment.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.widget.TextView

import br.com.telsalix.sgbr3.application.PaymentController

import java.math.BigDecimal
import java.math.RoundingMode

suspend fun onResumePaymentValue(
	dialog: AlertDialog,
	textPaymentValue: TextView,
	vlTotal: String,
	activity: PaymentActivity,
) {
	dialog.dismiss()
	textPaymentValue.text = vlTotal
	val pc: PaymentController = activity.paymentController
	// Rounds to cents with HALF_EVEN before the zero test; e.g. 0.004 and 0.005 both become 0.00
	// and count as zero, while 0.015 becomes 0.02.
	val paymentValue = BigDecimal(pc.paymentValue.toString()).setScale(2, RoundingMode.HALF_EVEN).toFloat()
	if (paymentValue == 0f) {
		// Both conditions are required, so a zero balance before endOfPayment leaves the order
		// open.
		if (pc.endOfPayment) {
			activity.log.sendLog("1::Order::paymentValue == 0.0F")
			activity.closeOrder()
		}
	}
}
