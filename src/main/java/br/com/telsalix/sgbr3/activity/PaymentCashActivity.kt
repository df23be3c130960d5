/*
 * Collects a cash payment: the amount paid and the cash handed over are typed as cents-style
 * currency, and the change is computed live from them. Text watchers keep paidCash, receivedCash
 * and changeCash in step with the fields, and the send button reads these to validate before
 * sendPaymentData runs. In operation mode "E" the payment is queued in the global payment list and
 * the bill total is reduced; in other modes it is posted to the server, and handleResponse or
 * handleError decides whether to move on to PaymentActivity or offer a retry. The activity also
 * watches the whole process lifecycle and forces a return to ConfigActivity whenever the app
 * stops.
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
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.NumberUtils
import br.com.telsalix.sgbr3.utils.RestApi
import dmax.dialog.SpotsDialog
import java.io.Serializable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class PaymentCashActivity : BaseActivity(), LifecycleObserver {

    private var paymentController: PaymentController? = null
    private var conta : Conta? = null
    /**
     * Shared state between the text watchers, the send button and the JSON payload; both amounts
     * are seeded from paymentValue in onCreate.
     */
    private var paidCash: Float = 0.0f
    private var receivedCash: Float = 0.0f
    /**
     * Only the watchers update this, so it stays 0 until one of the amount fields changes.
     */
    private var changeCash: Float = 0.0f

    private fun showAlertDialog(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setTitle("Alerta")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Makes the field behave like a cash register: every edit keeps only the digits and reads them
     * as cents.
     */
    private fun setupCurrencyInput(editText: EditText) {
        // Configura o DecimalFormat para formatar números em formato de moeda brasileira
        val symbols = DecimalFormatSymbols(Locale.getDefault())
        symbols.decimalSeparator = ','
        symbols.groupingSeparator = '.'
        // The pattern has no grouping, so the output never contains '.', which lets the value
        // watchers parse it by swapping ',' for '.'.
        val decimalFormat = DecimalFormat("0.00", symbols)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Removed while rewriting the text so that the setText below does not re-enter
                // this watcher in an endless loop; it is added back at the end.
                editText.removeTextChangedListener(this)

                val originalString = s.toString()
                val cleanString = originalString.replace("[^\\d]".toRegex(), "")

                if (cleanString.isNotEmpty()) {
                    val parsed = cleanString.toDouble()
                    // Example: with "0,00" shown, typing 5 gives "0,005", digits "0005" → 5 / 100
                    // → "0,05"; typing 0 next gives "0,050" → 50 / 100 → "0,50".
                    val formatted = decimalFormat.format(parsed / 100)
                    editText.setText(formatted)
                    // Keeps the cursor at the end so the next typed digit shifts the value left.
                    editText.text?.let { editText.setSelection(it.length) }
                } else {
                    // A field cleared of all digits is reset to zero. The cursor is then put at
                    // the end, as above.
                    editText.setText("0,00")
                    editText.text?.let { editText.setSelection(it.length) }
                }

                editText.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Passes the raw current text to the callback on every change, including changes made by
     * setText.
     */
    private fun addTextWatcher(editText: EditText, onTextChanged: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onTextChanged(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view's token when no view has focus.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken ?: window.decorView.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_payment)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Observes the whole process, not only this activity, so onEnterBackground fires when the
        // app as a whole stops; it is removed again in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Extras must be present, and later lines dereference paymentController without checks, so
        // the "payment" extra is required in practice.
        if (intent.extras!!.getSerializable("payment") != null) {
            paymentController =
                (intent.extras!!.getSerializable("payment")!! as PaymentController)
            val globalTerminalParameter = MainController.global_application.global_terminal_parameters
            // In mode "E" the title leaves out the bill number.
            if (globalTerminalParameter?.IN_TIPO_OPERACAO == "E") {
                supportActionBar?.title = "PAGAMENTO"
            } else {
                supportActionBar?.title =
                    "PAGAMENTO - CONTA: ${paymentController!!.billNumber}"
            }
        }

        if (intent.extras!!.getSerializable("account") != null) {
            conta = (intent.extras!!.getSerializable("account")!! as Conta?)
        }

        val textPaymentValue = findViewById<TextView>(R.id.textPaymentValue)
        textPaymentValue.text = Mask.currency(paymentController!!.paymentValue)

        val editTextPayCash = findViewById<EditText>(R.id.editTextPayCash)
        editTextPayCash.setText(NumberUtils.currency(paymentController!!.paymentValue))
        setupCurrencyInput(editTextPayCash)
        editTextPayCash.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                editTextPayCash.setSelection(editTextPayCash.text.length)
            }
        }

        val editTextPayReceivedCash = findViewById<EditText>(R.id.editTextPayReceivedCash)
        editTextPayReceivedCash.setText(NumberUtils.currency(paymentController!!.paymentValue))
        setupCurrencyInput(editTextPayReceivedCash)
        // Posiciona o cursor no fim do texto quando o campo de recebido ganha foco
        editTextPayReceivedCash.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                editTextPayReceivedCash.setSelection(editTextPayReceivedCash.text.length)
            }
        }

        val textChange = findViewById<TextView>(R.id.textChange)
        textChange.text = "R$ 0,00"

        paidCash = paymentController!!.paymentValue
        receivedCash = paymentController!!.paymentValue

        addTextWatcher(editTextPayCash) { text ->
            try {
                // Text arrives as "12,34" from the currency watcher. If parsing fails, the error
                // is logged and the previous amounts stay in place.
                paidCash = text.replace(",", ".").toFloat()
                changeCash = receivedCash - paidCash
                // Writing the received field fires that field's watchers, so receivedCash and the
                // change display are recomputed from the new text.
                editTextPayReceivedCash.setText(NumberUtils.currency(paidCash))
            } catch (e: Exception) {
                Log.e("editTextPayCash", e.toString())
            }
        }

        addTextWatcher(editTextPayReceivedCash) { text ->
            try {
                receivedCash = text.replace(",", ".").toFloat()
                changeCash = receivedCash - paidCash
                // Example: paid 30,00 and received 50,00 → change 20,00.
                textChange.text = Mask.currency(changeCash)
            } catch (e: Exception) {
                Log.e("editTextPayReceivedCash", e.toString())
            }
        }

        val btnSendCashPayment = findViewById<Button>(R.id.btnSendCashPayment)
        btnSendCashPayment.setOnClickListener {
            hideKeyboard()
            // Checks run in order. Example: with 50,00 remaining, paying 60,00 is rejected. Paying
            // 30,00 while receiving 20,00 fails the second check. Paying 30,00 while receiving
            // 50,00 sends the payment.
            if (paidCash > paymentController!!.paymentValue) {
                showAlertDialog(this, "Valor Pago não pode ser maior que o Valor Restante")
            } else {
                if (receivedCash < paidCash) {
                    showAlertDialog(this, "Valor Recebido não pode ser menor que o Valor Pago")
                }else{
                    sendPaymentData()
                }
            }
        }
    }

    /**
     * Every menu item, not just Up, returns the current paymentController under
     * "paymentControllerCash" with RESULT_OK and closes the screen. The method always reports the
     * item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent()
                intent.putExtra("paymentControllerCash", paymentController as Serializable?)
                setResult(RESULT_OK, intent)
                finish()
            }
            else -> {
                val intent = Intent()
                intent.putExtra("paymentControllerCash", paymentController as Serializable?)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        return true
    }

    /**
     * Cannot be dismissed by tapping outside, so the user must choose between a retry and going
     * back.
     */
    private fun sendOrderAlert(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("Alerta")
            .setMessage("Erro ao enviar pagamento!\n${msg}")
            .setPositiveButton("Enviar novamente") { paymentDialog, _ ->
                paymentDialog.dismiss()
                // A retry builds a fresh progress dialog and payload from the current amounts.
                sendPaymentData()
            }
            .setNegativeButton("Cancelar") { _, _ ->
                val intent = Intent()
                intent.putExtra("paymentControllerCash", paymentController as Serializable?)
                setResult(RESULT_OK, intent)
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun sendPaymentData() {

        closeKeyboard()

        val sendPaymentDialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Enviando Pagamento...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        sendPaymentDialog.show()

        val jsonPayment = JSONObject()

        jsonPayment.put("ID_DM006", paymentController!!.idDm006)
        jsonPayment.put("ID_DM010", paymentController!!.paymentIdDm010)
        // Formatting uses the default locale, which may write "12,35"; swapping the comma makes
        // toFloat parse it. Example: 12.345 → "12,35" → 12.35.
        jsonPayment.put("VL_VENDA_PAGAMENTO", String.format("%.2f", paidCash).replace(",", ".").toFloat())
        jsonPayment.put("VL_RECEBIDO", String.format("%.2f", receivedCash).replace(",", ".").toFloat())
        jsonPayment.put("VL_TROCO", String.format("%.2f", changeCash).replace(",", ".").toFloat())
        jsonPayment.put("CD_TRANSACAO_PAGBANK", 0)
        jsonPayment.put("ID_TRANSACAO_PAGBANK", 0)
        jsonPayment.put("CD_TRANSACAO_PAGAMENTO", 0)
        jsonPayment.put("ID_TRANSACAO_PAGAMENTO", 0)
        jsonPayment.put("ID_DM011", MainController.global_application.global_atendente?.ID_DM011)
        jsonPayment.put("ID_DM071", MainController.global_application.global_terminal_id_071)
        jsonPayment.put("DS_IDENTIFICADOR_DM071", MainController.global_application.global_imei)
        jsonPayment.put("DS_FORMA_PAGAMENTO", paymentController!!.paymentDescStr)
        // The final-payment flag is sent only outside mode "E". It is "N" when the amount paid
        // leaves a balance (100 due, 40 paid → "N") and "S" otherwise.
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO != "E") {
            if (paymentController!!.paymentValue > paidCash) {
                jsonPayment.put("IN_PAGAMENTO_FINAL", "N")
            } else {
                jsonPayment.put("IN_PAGAMENTO_FINAL", "S")
            }
        }

        val jsonPayments = JSONArray()
        jsonPayments.put(jsonPayment)
        // Serialized before the merge below; only the server branch uses this string.
        val jsonPaymentString = jsonPayments.toString()
        // Mode "E" stores the payment locally instead of calling the server.
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            sendPaymentDialog.dismiss()

            val paymentList = MainController.global_application.global_payment_list

            // Existing entries are appended after the new payment, and the list is replaced by a
            // single array. Example: [[A],[B]] becomes [[new, A, B]].
            if (paymentList.length() > 0) {
                for (i in 0 until paymentList.length()) {
                    val item = paymentList.getJSONArray(i)
                    for (j in 0 until item.length()) {
                        jsonPayments.put(item.getJSONObject(j))
                    }
                }
                MainController.global_application.global_payment_list = JSONArray()
                MainController.global_application.global_payment_list.put(jsonPayments)
            } else {
                MainController.global_application.global_payment_list.put(jsonPayments)
            }

            paymentController!!.paymentValue = paidCash
            // Reduces the running bill total by the amount just paid.
            MainController.global_application.global_vl_conta -=
                paymentController!!.paymentValue

            val intent = Intent(selfContext, PaymentActivity::class.java)
            intent.putExtra("conta", conta as Serializable?)
            intent.putExtra("payment", paymentController as Serializable?)
            // Returns the incoming intent to the caller, then opens PaymentActivity and closes
            // this screen.
            setResult(RESULT_OK, getIntent())
            startActivityForResult(intent, 1)
            finish()
        } else {
            val restApi = RestApi()
            restApi.postApi(
                "%22fprg_InserePagamentoDm008JSON%22/${MainController.global_application.global_empresa!!.ID_DM000}",
                jsonPaymentString,
                { response ->
                    handleResponse(sendPaymentDialog, this, response)
                },
                { _, _ ->
                    handleError(sendPaymentDialog, this)
                },
                this
            )
        }
    }

    /**
     * Any network failure ends in the retry alert; an exception while showing it is only logged.
     */
    private fun handleError(sendPaymentDialog: AlertDialog, context: PaymentCashActivity) {
        sendPaymentDialog.dismiss()
        try {
            context.sendOrderAlert("Verifique a conexão de rede ou acesso de internet")
        } catch (e: Exception) {
            Log.e("handleError", e.toString())
        }
    }

    private fun handleResponse(sendPaymentDialog: AlertDialog, context: PaymentCashActivity, response: Response) {
        sendPaymentDialog.dismiss()
        // The body is read before the status is checked. When there is no body, the method returns
        // right after dismissing the progress dialog, with no alert.
        val responseBody = response.body?.string() ?: return

        if (response.code != 200) {
            context.sendOrderAlert("Verifique o acesso ao servidor: ${response.code}")
        } else {
            val jsonResponse = JSONObject(responseBody)
            // Success requires the first string of the "result" array to equal "OK"; any other
            // value shows the automation error alert.
            if (jsonResponse.getJSONArray("result").getString(0) == "OK") {
                // Success follows the same hand-off as mode "E": the paid amount goes back on the
                // controller before PaymentActivity opens.
                context.paymentController!!.paymentValue = context.paidCash
                val intent = Intent(context.selfContext, PaymentActivity::class.java)
                intent.putExtra("conta", context.conta as Serializable?)
                intent.putExtra("payment", context.paymentController as Serializable?)
                context.setResult(RESULT_OK, context.intent)
                context.startActivityForResult(intent, 1)
                context.finish()
            } else {
                context.sendOrderAlert("Erro no Gerenciador de Automação")
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // Posted to the UI thread because building and showing the dialog must happen there.
        this@PaymentCashActivity.runOnUiThread {
            val builderLogout = AlertDialog.Builder(this)
            val intent = Intent(this, ConfigActivity::class.java)
            builderLogout
                .setTitle("Alerta")
                .setMessage("O aplicativo detectou uma violação de segurança!\n\nA aplicação será encerrada e será necessário logar novamente.")
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    startActivity(intent)
                    finish()
                }
                .show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
    }

    override fun onDestroy() {
        // Unregisters the process-wide observer so it no longer calls back into this finished
        // activity.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }
}
