/*
 * Checks the receipt layout that PrintCancelAndPaymentViewHelper fills. It covers a payment and a
 * cancellation built through ReceiptViewExample, and it calls the helper directly for a PIX sale
 * and for a sale with neither code nor amount. Each test inflates its own view, then reads
 * TextViews by id and compares their text or visibility.
 */
package br.com.selvetix.receiptgenerator.view.helper

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import br.com.calnolio.selvetix.receiptmanager.print.model.common.Device
import br.com.selvetix.receiptgenerator.R
import br.com.selvetix.receiptgenerator.ReceiptViewExample
import br.com.selvetix.receiptgenerator.model.common.Card
import br.com.selvetix.receiptgenerator.model.common.Company
import br.com.selvetix.receiptgenerator.model.common.Transaction
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The library needs no part of the app: a plain Application hosts it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintCancelAndPaymentViewHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Thursday, 7 March 2024, 14:30 local time. The example's pattern "EEEE, dd/MM/yyyy HH:mm"
     * turns it into "Quinta-feira, 07/03/2024 14:30", so the test expects a Portuguese weekday
     * name with a capital first letter. Milliseconds keep the current clock value, which no tested
     * pattern shows.
     */
    private val date: Date = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 7, 14, 30, 0) }.time

    /**
     * Finds the TextView with that id in this view's tree and returns its text as a plain String,
     * so assertEquals can compare it with a literal.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun paymentReceiptShowsAmountsDateCodeHolderAndDevice() {
        val view = ReceiptViewExample.receipt(context, false, date)

        assertEquals("VENDA CRÉDITO", view.text(R.id.typeRouteTextView))
        // Amounts are in cents. 123456 gives R$ 1.234,56, with a dot grouping the thousands and a
        // comma before the cents. The client card's 4550 gives R$ 45,50.
        assertEquals("R$ 1.234,56", view.text(R.id.valueTextView))
        assertEquals("R$ 45,50", view.text(R.id.amountAtCardTextView))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.dividerValueTextView).visibility)
        assertEquals("Quinta-feira, 07/03/2024 14:30", view.text(R.id.dateAndHourTextView))
        assertEquals("Cód. autorização: A1B2C3", view.text(R.id.authorizationCodeTextView))
        assertEquals("MARIA SILVA", view.text(R.id.cardHolderNameTextView))
        assertEquals("S/N: SN0001 - Versão: 1.4.2", view.text(R.id.serialAndVersionTextView))
        // The company number here has 14 digits and is labelled CNPJ; the PIX test below uses an
        // 11-digit number and expects CPF.
        assertEquals("CNPJ: 12.345.678/0001-95", view.text(R.id.companyTaxIdTextView))
        assertEquals("Porto Alegre - RS", view.text(R.id.addressTextView))
    }

    @Test
    fun cancellationReceiptHidesAddressAndCardBalance() {
        val view = ReceiptViewExample.receipt(context, true, date)

        assertEquals("CANCELAMENTO", view.text(R.id.typeRouteTextView))
        assertEquals("R$ 1.234,56", view.text(R.id.valueTextView))
        assertEquals("Cód. autorização: A1B2C3", view.text(R.id.authorizationCodeTextView))
        // With a null address and a null client card, the address, the card balance with its label
        // and the divider are all GONE, not merely left empty.
        assertEquals(View.GONE, view.findViewById<View>(R.id.addressTextView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.amountAtCardTextView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.labelAmountAtCardTextView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.dividerValueTextView).visibility)
    }

    @Test
    fun pixCodeIsLabelledAsQrCodeAndAMissingCodeOrAmountLeavesItsViewBlank() {
        // Fills a freshly inflated view with no card holder name, so the two cases below share no
        // view state.
        fun fill(transaction: Transaction): View {
            val view = LayoutInflater.from(context).inflate(R.layout.receipt_print_cancel_and_payment, null)
            PrintCancelAndPaymentViewHelper.setFields(
                view, Card(null), Company("ANA", "529.982.247-25"), transaction, Device("SN9", "2.0"),
                date, "dd/MM/yyyy", 0, R.string.receipt_manager_value_money, "PIX"
            )
            return view
        }

        val pix = fill(Transaction("PIX", "E2E77", 5L))
        // For a PIX transaction the code is labelled "ID QR Code:" instead of "Cód. autorização:".
        assertEquals("ID QR Code: E2E77", pix.text(R.id.authorizationCodeTextView))
        // 5 cents keeps its leading zero: R$ 0,05.
        assertEquals("R$ 0,05", pix.text(R.id.valueTextView))
        assertEquals("CPF: 529.982.247-25", pix.text(R.id.companyTaxIdTextView))

        val blank = fill(Transaction("DEBITO", "", 0L))
        // An empty code makes its view INVISIBLE, so it keeps its space. A zero amount leaves the
        // value text empty rather than showing R$ 0,00.
        assertEquals(View.INVISIBLE, blank.findViewById<View>(R.id.authorizationCodeTextView).visibility)
        assertEquals("", blank.text(R.id.valueTextView))
    }
}
