package br.com.selvetix.receiptgenerator

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import br.com.calnolio.selvetix.receiptmanager.print.model.common.Device
import br.com.selvetix.receiptgenerator.model.common.Address
import br.com.selvetix.receiptgenerator.model.common.Card
import br.com.selvetix.receiptgenerator.model.common.ClientCard
import br.com.selvetix.receiptgenerator.model.common.Company
import br.com.selvetix.receiptgenerator.model.common.Transaction
import br.com.selvetix.receiptgenerator.view.helper.PrintCancelAndPaymentViewHelper
import java.util.Date

/**
 * Library example (named in the README): nothing in the app calls the receipt view helper, so this does
 * the host's part. It inflates the receipt layout and fills it for a credit payment of R$ 1.234,56, or
 * for the cancellation of that payment.
 */
object ReceiptViewExample {

    fun receipt(context: Context, cancellation: Boolean, date: Date): View {
        val view = LayoutInflater.from(context).inflate(R.layout.receipt_print_cancel_and_payment, null)
        if (cancellation) {
            PrintCancelAndPaymentViewHelper.setFields(view, null, null)
        } else {
            PrintCancelAndPaymentViewHelper.setFields(view, Address("Porto Alegre", "RS"), ClientCard(4550L))
        }
        PrintCancelAndPaymentViewHelper.setFields(
            view,
            Card("MARIA SILVA"),
            Company("BAR DO PORTO LTDA", "12.345.678/0001-95"),
            Transaction("CREDITO", "A1B2C3", 123456L),
            Device("SN0001", "1.4.2"),
            date,
            "EEEE, dd/MM/yyyy HH:mm",
            0,
            R.string.receipt_manager_value_money,
            if (cancellation) "CANCELAMENTO" else "VENDA CRÉDITO"
        )
        return view
    }
}
