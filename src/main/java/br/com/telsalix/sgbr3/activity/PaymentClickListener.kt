/*
 * Passes a tapped payment to the activity's onClickPayment handler as a function.
 */
package br.com.telsalix.sgbr3.activity

import br.com.telsalix.sgbr3.model.Payment

class PaymentClickListener(private val activity: PaymentActivity): (Payment) -> Unit {
    override fun invoke(payment: Payment) {
        // Taps are ignored while paymentStart is true.
        if (!activity.paymentStart)
            activity.onClickPayment(payment)
    }
}
