/*
 * Lets the operator enter the amount paid with one payment method, checks it against the remaining
 * value, then records it in an application-wide queue or posts it to a REST endpoint. onCreate
 * reads a required PaymentController and an optional Conta from the intent extras and fills the
 * amount field with the remaining value. It also wires two text watchers: one reformats typed
 * digits as a two-decimal comma amount, and the other parses that text into paidCash and
 * receivedCash. The send button validates the amount and calls sendPaymentData, whose failures
 * open a retry dialog. On success, PaymentActivity is opened with the account and the updated
 * controller, and this screen finishes.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.NumberUtils
import br.com.telsalix.sgbr3.utils.RestApi

import dmax.dialog.SpotsDialog

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class PaymentInsertActivity : BaseActivity() {

    /**
     * Optional account passed on to PaymentActivity as "conta"; it stays null when the "account"
     * extra is absent.
     */
    private var conta: Conta? = null
    /**
     * Must be set from the "payment" extra, because every later use dereferences it with !! and
     * would throw otherwise.
     */
    private var paymentController: PaymentController? = null
    /**
     * Amount being paid, kept in sync with the edit field by the watcher set up in onCreate; it is
     * sent as VL_VENDA_PAGAMENTO.
     */
    private var paidCash = 0f
    /**
     * Always assigned together with paidCash, so it holds the same value.
     */
    private var receivedCash = 0f
    /**
     * Not reassigned in this class, so VL_TROCO is built from its initial value.
     */
    private var changeCash = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.setFlags(1024, 1024)

        // extras is dereferenced with !!, so launching this screen without any extras throws here.
        if (intent.extras!!.getSerializable("payment") != null) {
            paymentController = intent.extras!!.getSerializable("payment") as PaymentController
            // In operation type "E" the title omits the bill number.
            if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                supportActionBar?.title = "PAGAMENTO"
            } else {
                supportActionBar?.title = "PAGAMENTO - CONTA: " + paymentController!!.billNumber
            }
        }
        if (intent.extras!!.getSerializable("account") != null) {
            conta = intent.extras!!.getSerializable("account") as Conta
        }

        val textValueRemaining = findViewById<TextView>(R.id.textInsertPaymentValue)
        textValueRemaining.text = Mask.currency(paymentController!!.paymentValue)

        val editTextPayCash = findViewById<EditText>(R.id.editTexInsertPay)
        // The text is set before either watcher is attached, so it is not reformatted and paidCash
        // must be seeded explicitly below.
        editTextPayCash.setText(NumberUtils.currency(paymentController!!.paymentValue))
        setupCurrencyInput(editTextPayCash)

        val textViewPayment = findViewById<TextView>(R.id.textViewInsertPayment)
        textViewPayment.text =  "PAGAMENTO: " + paymentController!!.paymentDescStr

        // Moving the caret to the end on focus keeps new digits appended on the right, which the
        // currency watcher relies on to shift the decimals.
        editTextPayCash.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                editTextPayCash.setSelection(editTextPayCash.text.length)
            }
        }

        paidCash = paymentController!!.paymentValue
        receivedCash = paymentController!!.paymentValue
        addTextWatcher(editTextPayCash) {
            try {
                // The formatted text uses a comma decimal, e.g. "123,45" becomes 123.45. On a
                // parse failure the previous paidCash is kept and the error is only logged.
                paidCash = it.replace(",", ".").toFloat()
                receivedCash = paidCash
            } catch (e: Exception) {
                Log.e("editTextPayCash", e.toString())
            }
        }


        // Set up the button click listener
        val btnSendInsertPayment = findViewById<Button>(R.id.btnSendInsertPayment)
        btnSendInsertPayment.setOnClickListener {
            hideKeyboard()
            // The paid amount may not exceed the remaining value. For example, with 50.00
            // remaining, 60,00 shows the alert and 30,00 is accepted.
            if (paidCash <= paymentController!!.paymentValue) {
                if (receivedCash >= paidCash) {
                    sendPaymentData()
                } else {
                    showAlertDialog(this, "Valor Recebido não pode ser menor que o Valor Pago")
                }

            } else {
                showAlertDialog(this, "Valor Pago não pode ser maior que o Valor Restante")
            }
        }
    }

    private fun showAlertDialog(context: Context, text: String) {
        AlertDialog.Builder(context)
                .setTitle("Alerta")
                .setMessage(text)
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Treats the field as cents: all non-digits are stripped and the number is divided by 100. For
     * example, typing 5 after "12,34" gives "12345", which becomes "123,45". Deleting everything
     * gives "0,00".
     */
    private fun setupCurrencyInput(editText: EditText) {
        val currencySymbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        val formatter = DecimalFormat("0.00", currencySymbols)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The listener is detached before setText so its own edit does not call it again;
                // it is re-attached at the end. The other watcher stays attached and receives the
                // formatted text.
                editText.removeTextChangedListener(this)

                val currentText = s.toString()
                val cleanString = currentText.replace("[^\\d]".toRegex(), "")

                if (cleanString.isNotEmpty()) {
                    val parsed = cleanString.toDouble() / 100
                    editText.setText(formatter.format(parsed))

                    editText.text?.let { editText.setSelection(it.length) }
                } else {
                    editText.setText("0,00")
                    editText.setSelection(editText.text.length)
                }

                editText.addTextChangedListener(this)
            }
        })
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Forwards the full text on every change, with no formatting of its own.
     */
    private fun addTextWatcher(editText: EditText, onChanged: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChanged(s.toString())
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Every menu item, including Up, returns the current controller under "paymentControllerCash"
     * with RESULT_OK and closes the screen without sending.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                val i = Intent()
                i.putExtra("paymentControllerCash", paymentController)
                setResult(RESULT_OK, i)
                finish()
                true
            }
            else -> {
                val i = Intent()
                i.putExtra("paymentControllerCash", paymentController)
                setResult(RESULT_OK, i)
                finish()
                true
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must either retry or leave with the controller as
     * the result.
     */
    private fun sendOrderAlert(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("Alerta")
            .setMessage("Erro ao enviar pagamento!\n$msg")
            .setPositiveButton("Enviar novamente") { dialog, _ ->
                dialog.dismiss()
                // The retry rebuilds the JSON from the current paidCash and shows a new progress
                // dialog.
                sendPaymentData()
            }
            .setNegativeButton("Cancelar") { _, _ ->
                val i = Intent()
                i.putExtra("paymentControllerCash", paymentController)
                setResult(RESULT_OK, i)
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun sendPaymentData() {
        closeKeyboard()

        val dialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Enviando Pagamento...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        dialog.show()

        // Vincular dados a tabela DM008
        val json = JSONObject().also {
            it.put("ID_DM006", paymentController!!.idDm006)
            it.put("ID_DM010", paymentController!!.paymentIdDm010)
            // String.format uses the default locale and may produce "12,30", so the comma is
            // replaced before parsing back to a two-decimal float.
            it.put("VL_VENDA_PAGAMENTO", "%.2f".format(paidCash).replace(",", ".").toFloat())
            it.put("VL_RECEBIDO", "%.2f".format(receivedCash).replace(",", ".").toFloat())
            it.put("VL_TROCO", "%.2f".format(changeCash).replace(",", ".").toFloat())
            it.put("CD_TRANSACAO_PAGBANK", 0)
            it.put("ID_TRANSACAO_PAGBANK", 0)
            it.put("CD_TRANSACAO_PAGAMENTO", 0)
            it.put("ID_TRANSACAO_PAGAMENTO", 0)
            it.put("ID_DM011", global_application.global_atendente?.ID_DM011)
            it.put("ID_DM071", global_application.global_terminal_id_071)
            it.put("DS_IDENTIFICADOR_DM071", global_application.global_imei)
            it.put("DS_FORMA_PAGAMENTO", paymentController!!.paymentDescStr)
            if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO != "E") {
                // A partial payment is flagged: with 50.00 remaining, paying 30.00 sends "N" and
                // paying 50.00 sends "S". In operation type "E" the flag is left out.
                if (paymentController!!.paymentValue > paidCash) it.put("IN_PAGAMENTO_FINAL", "N") else it.put("IN_PAGAMENTO_FINAL", "S")
            }
        }
        val jArray = JSONArray().also { it.put(json) }

        // Serialized before the "E" branch merges older entries into jArray, so it holds only the
        // new payment.
        val paymentListJson = jArray.toString()

        when (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO) {
            "E" -> {
                dialog.dismiss()

                // Flattens all queued arrays into jArray, leaving one array with the new entry
                // first. For example, [[a],[b]] plus a new c becomes [[c,a,b]].
                if (global_application.global_payment_list.length() > 0) {
                    for (i in 0 until global_application.global_payment_list.length()) {
                        val jsonArray = global_application.global_payment_list.getJSONArray(i)
                        for (j in 0 until jsonArray.length()) {
                            jArray.put(jsonArray.getJSONObject(j))
                        }
                    }
                    global_application.global_payment_list = JSONArray()
                    global_application.global_payment_list.put(jArray)
                } else {
                    global_application.global_payment_list.put(jArray)
                }

                // paymentValue is overwritten with the paid amount first, so the account total is
                // reduced by what was paid rather than by the remaining value.
                paymentController!!.paymentValue = paidCash
                global_application.global_vl_conta -= paymentController!!.paymentValue

                val intentAux = Intent(selfContext, PaymentActivity::class.java)
                intentAux.putExtra("conta", conta)
                intentAux.putExtra("payment", paymentController)
                // Returns this activity's own launching intent as the result before handing over
                // to PaymentActivity.
                setResult(RESULT_OK, intent)
                startActivityForResult(intentAux, 1)
                finish()

            }
            else->{
                // The progress dialog stays up until one of the two callbacks dismisses it.
                RestApi().postApi("%22fprg_InserePagamentoDm008JSON%22/${global_application.global_empresa!!.ID_DM000}", paymentListJson, {
                    dialog.dismiss()
                    // With no response body the callback returns after dismissing the dialog, so
                    // no alert or navigation happens.
                    val responseData = it.body?.string() ?: return@postApi
                    if (it.code == 200) {
                        // Success needs both HTTP 200 and "OK" as the first element of the
                        // "result" array; any other content triggers the retry dialog.
                        if (JSONObject(responseData).getJSONArray("result").getString(0) == "OK") {
                            paymentController!!.paymentValue = paidCash
                            val intent = Intent(selfContext, PaymentActivity::class.java)
                            intent.putExtra("conta", conta)
                            intent.putExtra("payment", paymentController)
                            // The qualified name is needed because the local val intent shadows
                            // the activity's own intent.
                            setResult(RESULT_OK, this@PaymentInsertActivity.intent)
                            startActivityForResult(intent, 1)
                            finish()
                        } else {
                            sendOrderAlert("Erro no Gerenciador de Automação")
                        }
                    } else {
                        sendOrderAlert("Verifique o acesso ao servidor: ${it.code}")
                    }
                }, { _, _ ->
                    dialog.dismiss()
                    // Any exception thrown while building or showing the alert is logged instead
                    // of propagating out of the error callback.
                    try {
                        sendOrderAlert("Verifique a conexão de rede ou acesso de internet")
                    } catch (e: Exception) {
                        Log.e("handleError", e.toString())
                    }
                }, this)
            }
        }
    }
}
