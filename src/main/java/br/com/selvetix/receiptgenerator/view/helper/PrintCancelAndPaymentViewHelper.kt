/*
 * Fills the text views of a printed payment or cancellation receipt layout. One overload writes
 * the optional address and card-balance lines and hides them when their data is missing. The other
 * writes the header and transaction lines: route type, company, tax ID, device serial and version,
 * authorization code or QR code id, date and total. Views looked up as TextView? are treated as
 * optional in the layout, while non-null lookups assume the id exists. The two overloads touch
 * disjoint views, so they can be called on the same view in either order.
 */
package br.com.selvetix.receiptgenerator.view.helper

import android.view.View
import android.widget.TextView

import br.com.selvetix.receiptgenerator.R
import br.com.selvetix.receiptgenerator.helper.DateHelper
import br.com.selvetix.receiptgenerator.helper.parseCentsToCurrency
import br.com.selvetix.receiptgenerator.model.common.Address
import br.com.selvetix.receiptgenerator.model.common.Card
import br.com.selvetix.receiptgenerator.model.common.ClientCard
import br.com.selvetix.receiptgenerator.model.common.Company
import br.com.selvetix.receiptgenerator.model.common.Transaction
import br.com.calnolio.selvetix.receiptmanager.print.model.common.Device

import java.util.Date

object PrintCancelAndPaymentViewHelper {

    fun setFields(
        view: View,
        address: Address?,
        card: ClientCard?
    ) {
        // with(view.context) lets getString resolve against the view's own context.
        with(view.context) {
            address?.let {
                view.findViewById<TextView>(R.id.addressTextView).text =
                    getString(R.string.receipt_manager_payment_address, it.city, it.state)
            }

            // With a balance, the balance is formatted from cents and the divider is shown. With
            // no card or no balance, the amount, its label and the divider are all hidden.
            card?.balance?.let { balance ->
                view.findViewById<TextView?>(R.id.amountAtCardTextView)?.apply {
                    val value: String = parseCentsToCurrency(balance)
                    text = getString(R.string.receipt_manager_value_money, value)
                }
                view.findViewById<View>(R.id.dividerValueTextView).visibility = View.VISIBLE
            } ?: run {
                view.findViewById<TextView?>(R.id.amountAtCardTextView)?.visibility = View.GONE
                view.findViewById<TextView?>(R.id.labelAmountAtCardTextView)?.visibility = View.GONE
                view.findViewById<View>(R.id.dividerValueTextView).visibility = View.GONE
            }

            // A null address hides the address line instead of leaving it with its layout text.
            address ?: run {
                view.findViewById<TextView>(R.id.addressTextView).visibility = View.GONE
            }
        }
    }

    fun setFields(
        view: View,
        card: Card,
        company: Company,
        transaction: Transaction,
        device: Device,
        date: Date,
        patternDate: String,
        dateStringRes: Int,
        totalAmountStringRes: Int,
        typeRoute: String
    ) {
        view.findViewById<TextView>(R.id.typeRouteTextView).text = typeRoute
        view.findViewById<TextView>(R.id.companyNameTextView).text = company.name

        // The holder name is shown verbatim and only if the layout contains that view.
        view.findViewById<TextView?>(R.id.cardHolderNameTextView)?.text = card.name

        with(view.context) {
            // The format string comes from the company, so the tax ID label can differ from one
            // company to another.
            view.findViewById<TextView>(R.id.companyTaxIdTextView).text = getString(
                company.stringResourceToTaxIdentificationNumber,
                company.taxIdentificationNumber
            )

            view.findViewById<TextView>(R.id.serialAndVersionTextView).text = getString(
                R.string.receipt_manager_serial_with_version,
                device.serial,
                device.version
            )

            // An empty code makes the line INVISIBLE, which keeps its space in the layout, unlike
            // GONE.
            if (transaction.authorizationCode == "") {
                view.findViewById<TextView>(R.id.authorizationCodeTextView).visibility = View.INVISIBLE
            } else {
                // PIX transactions label the code as a QR code id. The serial line is rewritten
                // with the same values as above, so its text does not change.
                if (transaction.typeName == "PIX") {
                    view.findViewById<TextView>(R.id.authorizationCodeTextView).text = getString(
                        R.string.receipt_manager_qrcode_id,
                        transaction.authorizationCode
                    )
                    view.findViewById<TextView>(R.id.serialAndVersionTextView).text = getString(
                        R.string.receipt_manager_serial_with_version,
                        device.serial,
                        device.version
                    )
                } else {
                    view.findViewById<TextView>(R.id.authorizationCodeTextView).text = getString(
                        R.string.receipt_manager_authorization_code,
                        transaction.authorizationCode
                    )
                }
            }

            // capitalize upper-cases only the first character of the formatted date, so "jan 5"
            // becomes "Jan 5".
            val dateFormat = DateHelper.formatDateToString(date, patternDate).capitalize()
            // A dateStringRes of 0 means there is no wrapping string resource, so the formatted
            // date is shown on its own.
            val dateAndHourText = if (dateStringRes == 0) {
                dateFormat
            } else {
                getString(dateStringRes, dateFormat)
            }
            view.findViewById<TextView>(R.id.dateAndHourTextView).text = dateAndHourText

            // Amounts are in cents, and only positive totals are printed. A total of 0 or below
            // leaves the line blank; any other value is formatted and wrapped in
            // totalAmountStringRes.
            view.findViewById<TextView>(R.id.valueTextView).text = if (transaction.totalAmount > 0) {
                val value: String = parseCentsToCurrency(transaction.totalAmount)
                getString(totalAmountStringRes, value)
            } else {
                ""
            }
        }
    }
}
