/*
 * Runs the payment screen for one bill (Conta). It loads the amount due and the terminal's payment
 * methods, toggles a 10% service charge, and attaches a customer name with a CPF or CNPJ. It then
 * opens the card, cash or split screen that matches the chosen method and the terminal model. Work
 * runs in RestApi callbacks or GlobalScope coroutines, and views are touched on the main thread.
 * State is shared through MainController globals and a PaymentController rebuilt in onResume. In
 * mode "E", closeOrder chains order posting, payment posting, ticket download and printing, then
 * clears the cart and returns to MainActivity.
 */
package br.com.telsalix.sgbr3.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.PaymentsListAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.Payment
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.model.Ticket
import br.com.telsalix.sgbr3.utils.CpfCnpjUtils
import br.com.telsalix.sgbr3.utils.CreateTicket
import br.com.telsalix.sgbr3.utils.DmSharedPreferences
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.NumberUtils
import br.com.telsalix.sgbr3.utils.PrinterCielo
import br.com.telsalix.sgbr3.utils.PrinterPagBank
import br.com.telsalix.sgbr3.utils.PrinterSicredi
import br.com.telsalix.sgbr3.utils.PrinterStone
import br.com.telsalix.sgbr3.utils.RemoteLog
import br.com.telsalix.sgbr3.utils.RestApi
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Call
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as an observer of the whole app process lifecycle in onCreate and unregisters
 * in onDestroy; between those, every process ON_STOP reaches onEnterBackground. The request codes
 * in the companion decide which returned results onActivityResult reads.
 */
class PaymentActivity : BaseActivity(), LifecycleObserver {
    /**
     * Bill being paid, read from the "conta" intent extra in onCreate; it stays null when the
     * extra is missing, and onResume then builds no PaymentController. Its ID_DM006 is overwritten
     * once a mode "E" order is accepted in orderProcess.
     */
    var conta: Conta? = null

    /**
     * Built in every onResume from conta.ID_DM006 and replaced by the controller returned from the
     * split or cash screen; every payment screen receives it as the "payment" extra. Being
     * lateinit, it cannot be read before onResume has built it.
     */
    lateinit var paymentController: PaymentController
    /**
     * True from the tap on a payment method until the connection test fails or any activity result
     * arrives.
     */
    var paymentStart: Boolean = false
    /**
     * Payments already registered on the bill. While it is above zero the service charge cannot be
     * toggled and, in mode "E", leaving asks for confirmation. Set in onResume, directly from the
     * global list in mode "E".
     */
    var numberOfPayments: Int = 0
    /**
     * ID_DM006 returned by fprg_FinalizarPedido in orderProcess; setPayments stamps it on every
     * payment it posts. Stays 0 until an order reply carries a positive ID.
     */
    private var eventIdDm006 = 0
    /**
     * Mirrors the split switch; when true, a tap on a payment method opens the split or cash
     * screen instead of the model's own payment screen.
     */
    private var splitAccount = false
    /**
     * Reloaded in onCreate and in every onResume; IN_TIPO_OPERACAO and IN_MODELO drive the mode
     * and model branches below, and the !! reads assume the load returned a value.
     */
    private var terminalData: TerminalParameters? = null

    /**
     * Only the printer matching terminalData.IN_MODELO (2, 4, 6 or 7) is created, in onResume;
     * startPrinterTask picks one by the same switch, so the other three fields stay uninitialized.
     */
    private lateinit var printerPagBank: PrinterPagBank
    private lateinit var printerCielo: PrinterCielo
    private lateinit var printerSicredi: PrinterSicredi
    private lateinit var printerStone: PrinterStone
    /**
     * Tickets from the last fprg_GetContaTicketJSON reply, rebuilt by setTickets and handed to the
     * printer and to MainController.global_last_ticket.
     */
    private var ticketsList: ArrayList<br.com.telsalix.sgbr3.model.Ticket> = ArrayList()

    val log = RemoteLog("PaymentActivity", this)
    /**
     * Request codes: 1 for the split screen, 2 for the model card screens, 3 for the payment
     * details screen, 4 for the cash screen and the model 8 screen. onActivityResult reads results
     * only for 1 and 4.
     */
    companion object {
        const val REQUEST_CODE_SPLIT_PAYMENT = 1
        const val REQUEST_CODE_PAYMENT = 2
        const val REQUEST_PAYMENT_REFUND = 3
        const val REQUEST_CODE_CASH_PAYMENT = 4
    }

    /**
     * Re-applies the immersive, hide-navigation flags each time the window regains focus, for
     * example after one of this screen's dialogs closes, so the bars are hidden again when focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView = window.decorView
        if (hasFocus) {
            decorView.systemUiVisibility = ((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pagamento)

        // Observes the process lifecycle, not just this activity: ON_STOP arrives when the whole
        // app goes to the background, and the observer has to be removed again in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Pagamento")

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)

        // The !! reads below assume a stored terminal configuration exists; a null here throws at
        // the mode check that follows.
        terminalData = MainController.getTerminalParameters(this.selfContext)

        val linear_split_payment = findViewById<LinearLayout>(R.id.linear_split_payment)
        linear_split_payment.visibility = View.VISIBLE

        val text_info_pay_customer = findViewById<TextView>(R.id.text_info_pay_customer)
        // In mode "E" the customer button is hidden, so customer data can only be attached in the
        // other modes.
        if (terminalData!!.IN_TIPO_OPERACAO == "E") {
            text_info_pay_customer.visibility = View.GONE
        }
        // Builds a two-field dialog at runtime: a name field (text, Next key) and a CPF/CNPJ field
        // (digits only, Done key). Only a valid entry is sent through sendCustomerData.
        text_info_pay_customer.setOnClickListener {
            val context = this
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Informar cliente")

            val lila1 = LinearLayout(context)
            lila1.orientation = LinearLayout.VERTICAL

            val text1 = EditText(context)
            text1.hint = "Nome ou Razão Social"

            //Listener para teclado virtual "Próximo"
            text1.imeOptions = EditorInfo.IME_ACTION_NEXT
            text1.inputType = InputType.TYPE_CLASS_TEXT

            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(50, 0, 50, 0)
            text1.layoutParams = lp
            lila1.addView(text1)

            val text2 = EditText(context)
            text2.hint = "CPF ou CNPJ"

            //Listener para teclado virtual "Ok"
            text2.imeOptions = EditorInfo.IME_ACTION_DONE
            text2.inputType = InputType.TYPE_CLASS_NUMBER

            val lp2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp2.setMargins(50, 0, 50, 0)
            text2.layoutParams = lp2
            // Returning true consumes the Next key after moving focus to the CPF/CNPJ field; other
            // actions fall through to the default handling.
            text1.setOnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    text2.requestFocus()
                    true
                } else false
            }
            lila1.addView(text2)
            alertDialog.setView(lila1)

            alertDialog.setNegativeButton("Cancelar"
            ) { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Operação cancelada", Toast.LENGTH_SHORT).show()
            }
            // A null handler here, plus the click listener set after show(), keeps the dialog open
            // on validation errors; only a valid entry closes it, through cancel().
            alertDialog.setPositiveButton("Confirmar", null)

            val dialog: AlertDialog = alertDialog.create()
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (text1.text.toString() == "") {
                    Toast.makeText(this, "Nome ou Razão Social em branco", Toast.LENGTH_SHORT).show()
                } else if (text2.text.toString() == "") {
                    Toast.makeText(this, "CPF ou CNPJ em branco", Toast.LENGTH_SHORT).show()
                } else {
                    val strNome = text1.text.toString()
                    val strCpfCnpj = text2.text.toString()
                    val len = strCpfCnpj.length
                    // Only the digit count picks the check. Fewer than 11 or more than 14 is
                    // rejected, exactly 11 goes to the CPF check, and 12 to 14 go to the CNPJ
                    // check. For example, a 13-digit entry is judged by isCNPJValid and is not
                    // rejected by length.
                    if ((len < 11) || (len > 14)) {
                        Toast.makeText(this, "CPF ou CNPJ inválido", Toast.LENGTH_SHORT).show()
                    } else if (len == 11) {
                        if (CpfCnpjUtils.isCPFValid(strCpfCnpj)) {
                            sendCustomerData(strNome, strCpfCnpj)
                            dialog.cancel()
                        } else {
                            Toast.makeText(this, "CPF inválido", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (CpfCnpjUtils.isCNPJValid(strCpfCnpj)) {
                            sendCustomerData(strNome, strCpfCnpj)
                            dialog.cancel()
                        } else {
                            Toast.makeText(this, "CNPJ inválido", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        // The bill arrives as a Serializable extra; a missing extra leaves conta null, and
        // onResume then skips building the controller.
        if (intent.extras != null) {
            if (intent.extras!!.getSerializable("conta") != null) {
                conta = intent.extras!!.getSerializable("conta") as Conta
            }
        }

        val switch_split_payment = findViewById<Switch>(R.id.switch_split_payment)
        // splitAccount starts false and changes only when the switch is tapped.
        switch_split_payment.setOnClickListener {
            splitAccount = switch_split_payment.isChecked
        }
    }

    /**
     * Wraps the customer in a one-element JSON array (bill ID, name, CPF or CNPJ digits, both kept
     * under NR_CNPJ). It then shows a non-cancelable progress dialog before the send starts in the
     * background.
     */
    private fun sendCustomerData(name: String, cnpj: String) {
        val jCustomer = JSONObject()

        // With conta null, JSONObject.put with a null value leaves ID_DM006 out of the object
        // rather than storing a null.
        jCustomer.put("ID_DM006", conta?.ID_DM006)
        jCustomer.put("NM_RAZAO_SOCIAL", name)
        jCustomer.put("NR_CNPJ", cnpj)

        val jParameters = JSONArray()
        jParameters.put(jCustomer)

        val dialog: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Enviando dados do cliente...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        dialog.show()

        // GlobalScope jobs are not children of runBlocking, so the UI thread returns at once and
        // the request runs on a background dispatcher.
        runBlocking {
            GlobalScope.launch {
                // Background thread
                sendCustomerDataStep(this@PaymentActivity, jParameters, dialog)
            }
        }
    }

    /**
     * Posts the customer JSON, then switches to the main thread to close the progress dialog. The
     * returned ResultWebServer is not inspected, so the dialog closes on any outcome.
     */
    private suspend fun sendCustomerDataJob(jParameters: JSONArray, dialog: AlertDialog) {
        setCustomerWebService(jParameters.toString())
        GlobalScope.launch(Dispatchers.Main) {
            // UI Thread
            dialog.dismiss()
        }
    }

    /**
     * Builds the fprg_SetClienteConta URL under global_url with the company's ID_DM000 and posts
     * the JSON; global_empresa must be set or the !! throws.
     */
    fun setCustomerWebService(json: String): ResultWebServer {
        val global_url = MainController.global_application.global_url
        val global_empresa = MainController.global_application.global_empresa!!
        val cardWebService =
            "$global_url%22fprg_SetClienteConta%22/${global_empresa.ID_DM000}"
        return WebServer().post(cardWebService, json)
    }

    /**
     * Describes the 10% service charge for the text line and returns an empty string unless the
     * company's IN_TAXA_SERVICO is "S". Example: soldValue 80.00 gives a charge of 8.00, worded as
     * included or not included according to the include flag.
     */
    fun getTipStr(include: Boolean, soldValue: Float): String {
        val taxValue = 0.1F
        val global_empresa = MainController.global_application.global_empresa!!
        return if (global_empresa.IN_TAXA_SERVICO == "S") {
            if (include) {
                "(" + " INCLUÍDA taxa de serviço de " + Mask.currency(soldValue * taxValue) + " )"
            } else {
                "(" + " NÃO incluída taxa de serviço de " + Mask.currency(soldValue * taxValue) + " )"
            }
        } else ""
    }

    /**
     * Runs on every return to this screen, including after the payment screens. It reloads
     * terminal data, rebuilds paymentController, reloads the payment methods, refetches the amount
     * due and recreates the printer, and it binds the click listeners again each time.
     */
    override fun onResume() {
        super.onResume()
        terminalData = MainController.getTerminalParameters(this.selfContext)
        val text_payment = findViewById<TextView>(R.id.text_payment)
        val text_payment_tip_info = findViewById<TextView>(R.id.text_payment_tip_info)
        val text_payment_tip = findViewById<TextView>(R.id.text_payment_tip)
        val layout: LinearLayout = findViewById<View>(R.id.linear_payment) as LinearLayout
        val waiting_payment: ConstraintLayout = findViewById<View>(R.id.waiting_payment) as ConstraintLayout

        // IN_TAXA_SERVICO "N" hides both the charge text and the toggle; a mandatory charge
        // (IN_TAXA_SERVICO_OBRIGATORIA "S") hides only the toggle, so the charge cannot be
        // removed.
        if (MainController.global_application.global_empresa!!.IN_TAXA_SERVICO == "N") {
            text_payment_tip_info.visibility = View.GONE
            text_payment_tip.visibility = View.GONE
        }
        if (MainController.global_application.global_empresa!!.IN_TAXA_SERVICO_OBRIGATORIA == "S") {
            text_payment_tip.visibility = View.GONE
        }

        if (conta != null) {
            // A new controller is built on each resume, replacing the one onActivityResult may
            // have stored just before; paymentValue is then refetched from the server further
            // down.
            paymentController = PaymentController(this.conta!!.ID_DM006)
            paymentController.billNumber = conta!!.NR_CONTA.toString()
            if (terminalData!!.IN_TIPO_OPERACAO == "E") {
                val bar: ActionBar? = supportActionBar
                bar?.title = "PAGAMENTO"
            } else {
                val bar: ActionBar? = supportActionBar
                bar?.title = "PAGAMENTO - CONTA: ${conta!!.NR_CONTA}"
            }
            updatePaymentList()

            // The payments already made are counted and the tip line is set on the main thread
            // once the request returns.
            if (terminalData!!.IN_TIPO_OPERACAO != "E") {
                GlobalScope.launch {
                    // Background thread
                    val result = getPaymentId(conta!!.ID_DM006)
                    GlobalScope.launch(Dispatchers.Main) {
                        // UI Thread
                        onResumePaymentTip(result, this@PaymentActivity, text_payment_tip_info)
                    }
                }
            } else {
                // In mode "E" the payments are counted from the first array of the global payment
                // list; a missing or malformed list counts as 0 payments.
                numberOfPayments = try {
                    log.sendLog(
                        "Conta::E::${
                            MainController.global_application.global_payment_list.getJSONArray(
                                0
                            ).length()
                        }"
                    )
                    MainController.global_application.global_payment_list.getJSONArray(0).length()
                } catch (e: Exception) {
                    Log.e("PAYMENTS LIST E", e.toString())
                    0
                }
                // In mode "E" the charge text is based on the original bill value and starts out
                // worded as included; the toggle buttons rewrite it later.
                text_payment_tip_info.text = getTipStr(true, MainController.global_application.global_vl_conta_original)
                log.sendLog("Conta::E::vl_conta_original:${MainController.global_application.global_vl_conta_original}")
            }
        }
        val activity: Activity = this

        val text_payment_details = findViewById<TextView>(R.id.text_payment_details)
        // Opens the payments list with the current controller; its result comes back under
        // REQUEST_PAYMENT_REFUND, which onActivityResult does not read.
        text_payment_details.setOnClickListener {
            val i = Intent(activity, PaymentsActivity::class.java)
            i.putExtra("payment", paymentController)
            startActivityForResult(i, REQUEST_PAYMENT_REFUND)
        }

        // The amount shown is 10% of conta.VL_VENDA. The global flagPaymentTip is true once the
        // charge has been removed, and each button checks it so the charge is not removed or added
        // twice in a row.
        text_payment_tip.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Taxa de serviço")
            builder.setMessage("Taxa de serviço no valor de " + Mask.currency(conta!!.VL_VENDA * (0.1F)))

            // Removing is allowed only before any payment exists and while the charge is still
            // applied (flag false).
            builder.setNegativeButton("NÃO COBRAR") { dialog, _ ->
                if (numberOfPayments > 0) {
                    Toast.makeText(activity, "Já existem pagamentos em andamento", Toast.LENGTH_SHORT).show()
                } else if (!MainController.global_application.flagPaymentTip) {
                    val event = terminalData!!.IN_TIPO_OPERACAO == "E"
                    if (event) {
                        // Mode "E" subtracts 10% of the original bill from the current
                        // paymentValue for display, then sets paymentValue and global_vl_conta to
                        // the original. Example: an original of 50.00 and a value of 55.00 show
                        // 50.00.
                        text_payment.text =
                            Mask.currency(
                                paymentController.paymentValue - (MainController.global_application.global_vl_conta_original * (0.1F))
                            )
                        paymentController.paymentValue =
                            MainController.global_application.global_vl_conta_original
                        MainController.global_application.flagPaymentTip = true
                        MainController.global_application.global_vl_conta =
                            MainController.global_application.global_vl_conta_original
                        text_payment_tip_info.text = getTipStr(
                            false,
                            MainController.global_application.global_vl_conta_original
                        )
                    } else {
                        // Other modes fall back to soldValue, the base amount that COBRAR
                        // multiplies back up by 1.1.
                        text_payment.text = Mask.currency(paymentController.soldValue)
                        paymentController.paymentValue = paymentController.soldValue
                        text_payment_tip_info.text =
                            getTipStr(false, paymentController.soldValue)
                        MainController.global_application.flagPaymentTip = true
                    }
                } else {
                    Toast.makeText(
                        activity,
                        "Taxa de serviço já foi removida",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                dialog.dismiss()
            }
            builder.setPositiveButton("CANCELAR ") { _, _ ->
                Toast.makeText(
                    activity,
                    "Operação cancelada.",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Adding the charge back is allowed only before any payment exists and after it was
            // removed (flag true). Example: a base of 50.00 gives 55.00, both shown and stored.
            builder.setNeutralButton("COBRAR") { dialog, _ ->
                if (numberOfPayments > 0) {
                    Toast.makeText(activity, "Já existem pagamentos em andamento", Toast.LENGTH_SHORT).show()
                } else if (MainController.global_application.flagPaymentTip) {
                    val event = terminalData!!.IN_TIPO_OPERACAO == "E"
                    if (event) {
                        text_payment.text = Mask.currency(
                            MainController.global_application.global_vl_conta_original + (MainController.global_application.global_vl_conta_original * 0.1F)
                        )
                        // The stored value is rounded to two decimals, while the text line formats
                        // the unrounded sum through Mask.currency.
                        paymentController.paymentValue = NumberUtils.roundToTwoDecimals(
                            MainController.global_application.global_vl_conta_original + (MainController.global_application.global_vl_conta_original * 0.1F)
                        )
                        MainController.global_application.flagPaymentTip = false
                        MainController.global_application.global_vl_conta =
                            MainController.global_application.global_vl_conta_original + (MainController.global_application.global_vl_conta_original * 0.1F)
                        text_payment_tip_info.text = getTipStr(
                            true,
                            MainController.global_application.global_vl_conta_original
                        )
                    } else {
                        text_payment.text = Mask.currency(
                            paymentController.soldValue + (paymentController.soldValue * 0.1F)
                        )
                        paymentController.paymentValue = NumberUtils.roundToTwoDecimals(
                            paymentController.soldValue + (paymentController.soldValue * 0.1F)
                        )
                        text_payment_tip_info.text =
                            getTipStr(true, paymentController.soldValue)
                        MainController.global_application.flagPaymentTip = false
                    }
                } else {
                    Toast.makeText(
                        activity,
                        "Já existe uma taxa de serviço aplicada",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }

        // The catch covers building the dialog and the printers; the launched block runs later,
        // outside it. Any exception caught here sends the user to MainActivity.
        try {
            val dialog: AlertDialog = SpotsDialog.Builder()
                .setContext(this)
                .setMessage("Obtendo dados da conta...")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()
            dialog.show()
            GlobalScope.launch {
                // Fetches the amount due on a background thread and formats it before switching to
                // the main thread, where onResumePaymentValue receives the dialog and the text
                // view.
                paymentController.getPaymentValueWebServer()
                val paymentValue = Mask.currency(paymentController.paymentValue)
                GlobalScope.launch(Dispatchers.Main) {
                    // UI Thread
                    // A zero value in "E" mode shows the waiting panel instead of the payment methods.
                    // In other modes zero still shows the list.
                    if (paymentController.paymentValue == 0.0f) {
                        if (terminalData!!.IN_TIPO_OPERACAO == "E") {
                            layout.visibility = View.GONE
                            waiting_payment.visibility = View.VISIBLE
                        } else {
                            layout.visibility = View.VISIBLE
                            waiting_payment.visibility = View.GONE
                        }
                    } else {
                        layout.visibility = View.VISIBLE
                        waiting_payment.visibility = View.GONE
                    }
                    onResumePaymentValue(dialog, text_payment, paymentValue, this@PaymentActivity)
                }
            }

            // Creates only the printer for this terminal model. Models without a case, such as 8,
            // get none, and startPrinterTask has no case for them either.
            when (terminalData!!.IN_MODELO) {
                2 -> {
                    printerPagBank = PrinterPagBank(this)
                }
                4 -> {
                    printerStone = PrinterStone(this)
                }
                6 -> {
                    printerCielo = PrinterCielo(this)
                }
                7 -> {
                    printerSicredi = PrinterSicredi(this)
                }
            }
        } catch (e: Exception) {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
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
     * With payments registered in mode "E", asks for confirmation before going to MainActivity; in
     * every other case it goes straight there. None of the paths finish this activity.
     */
    private fun returnActivity() {
        log.sendLog("returnActivity::numberOfPayments $numberOfPayments")
        if (numberOfPayments > 0) {
            val event = terminalData!!.IN_TIPO_OPERACAO == "E"
            if (event) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Conta já possui pagamento")
                builder.setMessage("Deseja cancelar esta conta e perder os pagamentos já realizados?")

                builder.setNegativeButton("CANCELAR ") { _, _ ->
                    Toast.makeText(
                        this,
                        "Operação cancelada.",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                builder.setPositiveButton("CONFIRMAR") { _, _ ->
                    startActivity(
                        Intent(
                            this,
                            MainActivity::class.java
                        )
                    )
                }
                val dialog = builder.create()
                dialog.show()
            } else
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                )
        } else
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
    }

    /**
     * Only the action bar Up arrow is handled, through returnActivity; other items return false
     * and get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                returnActivity()
                true
            }
            else -> false
        }

    }

    /**
     * In "E" mode with payments made, only returnActivity runs, so leaving can be confirmed.
     * Otherwise returnActivity runs after the default back handling.
     */
    override fun onBackPressed() {
        if (numberOfPayments > 0 && terminalData?.IN_TIPO_OPERACAO == "E") {
            log.sendLog("onBackPressed::returnActivity")
            returnActivity()
            return
        }
        // The default back handling finishes this activity; returnActivity then still starts
        // MainActivity.
        super.onBackPressed()
        log.sendLog("onBackPressed::returnActivity")
        returnActivity()
    }

    /**
     * Any returned result clears paymentStart. Only OK results from the split and cash screens are
     * read, and only a PaymentController under their extra replaces the current one. Android calls
     * this before onResume, which then builds a fresh controller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        paymentStart = false
        if (requestCode == REQUEST_CODE_SPLIT_PAYMENT && resultCode == RESULT_OK) {
            if (data != null) {
                val paymentSplitController = data.getSerializableExtra("paymentControllerSplit")
                if (paymentSplitController != null && paymentSplitController is PaymentController) {
                    this.paymentController = paymentSplitController
                }
            }
        } else if (requestCode == REQUEST_CODE_CASH_PAYMENT && resultCode == RESULT_OK) {
            if (data != null) {
                val paymentCashController = data.getSerializableExtra("paymentControllerCash")
                if (paymentCashController != null && paymentCashController is PaymentController) {
                    this.paymentController = paymentCashController
                }
            }
        }
    }

    /**
     * Records the chosen method on the controller, then checks the server with fprg_TesteConexao
     * before opening any payment screen. Without a successful login it sends the user to
     * LoginActivity instead.
     */
    fun onClickPayment(payment: Payment) {
        paymentStart = true
        paymentController.cdOperation = payment.cdOperation
        paymentController.paymentIdDm010 = payment.id
        paymentController.paymentDescStr = payment.desc
        paymentController.refund = false
        val dialogTest: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Iniciando transação...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        dialogTest.show()
        log.sendLog("onClickPayment:$payment")

        fun handleResponse(response: Response) {
            dialogTest.dismiss()
            // A reply without a body returns here after the dialog closes, leaving paymentStart
            // set.
            val responseBody = response.body?.string() ?: return
            // Non-200 replies clear paymentStart and show the status code. A 200 reply counts only
            // when its first result equals the device IMEI followed by " Retorno do Servidor
            // Touch"; any other 200 reply shows the retry alert.
            if (response.code != 200) {
                paymentStart = false
                showAlertDialog(this, "Erro ao iniciar transação!\nVerifique o acesso ao servidor: " + response.code)
            } else if (JSONObject(responseBody).getJSONArray("result").getString(0) ==
                MainController.global_application.global_imei + " Retorno do Servidor Touch"
            ) {
                // An amount due of zero or less opens nothing and only shows a toast.
                if (paymentController.paymentValue > 0.0f) {
                    // With split on, card methods (cdOperation not 0) open the split screen and
                    // cash (cdOperation 0) opens the cash screen, each under its own request code.
                    if (splitAccount) {
                        if (payment.cdOperation != 0) {
                            val i = Intent(this, PaymentSplitActivity::class.java)
                            i.putExtra("payment", paymentController)
                            i.putExtra("account", conta)
                            startActivityForResult(i, REQUEST_CODE_SPLIT_PAYMENT)
                        } else {
                            val i = Intent(this, PaymentCashActivity::class.java)
                            i.putExtra("payment", paymentController)
                            i.putExtra("account", conta)
                            startActivityForResult(i, REQUEST_CODE_CASH_PAYMENT)
                        }
                    } else if (payment.cdOperation != 0) {
                        // Card methods open the screen for terminalData.IN_MODELO; a model without
                        // a case opens nothing and leaves paymentStart true.
                        when (terminalData!!.IN_MODELO) {
                            2 -> {
                                Log.d("PAYMENT", "PAGBANK")
                                val i = Intent(this, PaymentPagBankActivity::class.java)
                                i.putExtra("payment", paymentController)
                                i.putExtra("account", conta)
                                startActivityForResult(i, REQUEST_CODE_PAYMENT)
                            }
                            4 -> {
                                val i = Intent(this, PaymentStoneActivity::class.java)
                                i.putExtra("payment", paymentController)
                                i.putExtra("account", conta)
                                startActivityForResult(i, REQUEST_CODE_PAYMENT)
                            }
                            6 -> {
                                val i = Intent(this, PaymentCieloActivity::class.java)
                                i.putExtra("payment", paymentController)
                                i.putExtra("account", conta)
                                startActivityForResult(i, REQUEST_CODE_PAYMENT)
                            }
                            7 -> {
                                val i = Intent(this, PaymentSicrediActivity::class.java)
                                i.putExtra("payment", paymentController)
                                i.putExtra("account", conta)
                                startActivityForResult(i, REQUEST_CODE_PAYMENT)
                            }
                            // Model 8 uses REQUEST_CODE_CASH_PAYMENT, so its returned controller
                            // is read the same way as the cash screen's.
                            8 -> {
                                val i = Intent(this, PaymentInsertActivity::class.java)
                                i.putExtra("payment", paymentController)
                                i.putExtra("account", conta)
                                startActivityForResult(i, REQUEST_CODE_CASH_PAYMENT)
                            }
                        }
                    } else {
                        // cdOperation 0 without split goes to the cash screen whatever the
                        // terminal model.
                        val i = Intent(this, PaymentCashActivity::class.java)
                        i.putExtra("payment", paymentController)
                        i.putExtra("account", conta)
                        startActivityForResult(i, REQUEST_CODE_CASH_PAYMENT)
                    }
                } else {
                    Toast.makeText(this, "Conta não possui mais valor para pagamento.", Toast.LENGTH_SHORT).show()
                }
            } else {
                showAlertDialog(this, "Erro ao iniciar transação!\nTente novamente")
            }
        }

        // A network failure closes the progress dialog and clears paymentStart; runOnUiThread
        // posts the alert to the main thread.
        fun handleError(call: Call, e: IOException) {
            dialogTest.dismiss()
            try {
                paymentStart = false
                runOnUiThread {
                    showAlertDialog(
                        this,
                        "Erro ao iniciar transação!\nVerifique a conexão de rede ou acesso de internet"
                    )
                }
            } catch (e1: Exception) {
                Log.e("handleError", e1.toString())
            }
        }

        // MainController.global_login_success gates the connection test.
        if (MainController.global_login_success) {
            RestApi()
                .getApi("fprg_TesteConexao/" + MainController.global_application.global_imei,
                    ::handleResponse, ::handleError, this
                )
        } else {
            val context = this
            val builder = AlertDialog.Builder(context)
            val i = Intent(
                context,
                LoginActivity::class.java
            )
            // Dismissing the alert by any means opens LoginActivity and finishes this screen.
            builder.setTitle("Alerta")
                .setMessage("Erro ao iniciar transação, informe novamente sua senha")
                .setPositiveButton("OK", null)
                .setOnDismissListener { dialog: DialogInterface? ->
                    startActivity(i)
                    finish()
                }
                .show()
        }
    }

    /**
     * Fetches the terminal's payment methods by global_terminal_id_071, turns each one into a
     * Payment and binds the list to the RecyclerView. Each error path stays silent while the
     * amount due is 0 in mode "E", the state in which onResume shows the waiting panel.
     */
    private fun updatePaymentList() {
        fun handleResponse(response: Response) {
            val responseBody = response.body?.string() ?: return
            if (response.code != 200) {
                if (paymentController.paymentValue == 0.0f && terminalData!!.IN_TIPO_OPERACAO == "E") {
                    return
                }
                showAlertDialog(this, "Erro ao carregar meios de pagamento!\nVerifique o acesso ao servidor: " + response.code)
            } else {
                try {
                    // Expects the methods inside the first array of "result"; the description is
                    // upper-cased with Locale.ROOT so the text does not vary with the device
                    // language.
                    val jsonArray = JSONObject(responseBody).getJSONArray("result").getJSONArray(0)
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val itemJson = jsonArray.getJSONObject(i)
                            val payment = Payment(
                                itemJson.optInt("ID_DM010"),
                                itemJson.optInt("CD_FORMA_TERMINAL"),
                                itemJson.optString("DS_FORMA_PAGAMENTO").uppercase(Locale.ROOT)
                            )
                            // Entries are appended to paymentController.paymentList in server
                            // order, and the adapter reads that same list.
                            paymentController.paymentList.add(payment)
                        }
                    }
                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_pagamentos_pos)
                    recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                    // Taps on a row go to PaymentClickListener, built with this activity.
                    findViewById<RecyclerView>(R.id.recyclerview_pagamentos_pos).adapter =
                        PaymentsListAdapter(paymentController.paymentList, PaymentClickListener(this))
                } catch (e: Exception) {
                    if (paymentController.paymentValue == 0.0f && terminalData!!.IN_TIPO_OPERACAO == "E") {
                        return
                    }
                    showAlertDialog(this, "Erro ao carregar meios de pagamento!\nVerifique o acesso ao servidor\n$e")
                }
            }
        }

        fun handleError(call: Call, e: IOException) {
            try {
                if (paymentController.paymentValue == 0.0f && terminalData!!.IN_TIPO_OPERACAO == "E") {
                    return
                }
                runOnUiThread {
                    showAlertDialog(
                        this,
                        "Erro ao carregar meios de pagamento!\nVerifique a conexão de rede ou acesso de internet"
                    )
                }
            } catch (e1: Exception) {
                Log.e("handleError", e1.toString())
            }
        }

        RestApi()
            .getApi("fprg_GetFormasPagamentoTerminalJSON/" + MainController.global_application.global_terminal_id_071,
                ::handleResponse,
                ::handleError, this
            )
    }

    /**
     * Polls paymentController.paymentValueStatus every 500 ms up to 30 times, so it waits about 15
     * seconds at most. It prints only when the status turned true, the amount due is 0, the mode
     * is "E" and tickets exist; otherwise it ends without printing.
     */
    private fun startPrinterTask(context: Context) {
        log.sendLog("2::Ticket: startPrinterTask")
        GlobalScope.launch {
            var i = 0
            while (i < 30) {
                if (paymentController.paymentValueStatus) {
                    break
                }
                delay(500)
                i++
            }
            if (paymentController.paymentValueStatus) {
                if (paymentController.paymentValue == 0.0f) {
                    if (terminalData!!.IN_TIPO_OPERACAO == "E") {
                        val ticket = CreateTicket(context)
                        log.sendLog("3::Ticket: ${ticketsList.size}")
                        if (ticketsList.size > 0) {
                            Log.d("TICKET", ticketsList.size.toString())
                            // Stores the printed tickets in MainController.global_last_ticket and
                            // sets global_start_print false before printing.
                            MainController.global_start_print = false
                            MainController.global_last_ticket = ticketsList

                            log.sendLog("4::Ticket::printerPagBank")
                            // Uses the printer that onResume created for the same IN_MODELO. Each
                            // case first renders the tickets with CreateTicket.createImage, model
                            // 7 with two extra flags, then passes the ticket count to printTicket.
                            when (terminalData!!.IN_MODELO) {
                                2 -> {
                                    ticket.createImage(ticketsList)
                                    printerPagBank.printTicket(ticketsList.size)
                                }
                                4 -> {
                                    ticket.createImage(ticketsList)
                                    printerStone.printTicket(ticketsList.size)
                                }
                                6 -> {
                                    ticket.createImage(ticketsList)
                                    printerCielo.printTicket(ticketsList.size)
                                }
                                7 -> {
                                    ticket.createImage(ticketsList, false, true)
                                    printerSicredi.printTicket(ticketsList.size)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces ticketsList with one Ticket per JSON object, using defaults for missing fields (0
     * for codes and IDs, empty text). A non-empty list starts startPrinterTask and an empty one
     * clears global_printer_wait. Parsing errors are only logged.
     */
    private fun setTickets(json: JSONArray) {
        ticketsList = ArrayList()
        try { 
            if (json.length() > 0) {
                for (i in 0..json.length() - 1) {
                    val jObject = json.getJSONObject(i)
                    val CD_ITEM: Int = jObject.optInt("CD_ITEM", 0)
                    val DS_ITEM: String = jObject.optString("DS_ITEM", "")
                    // optDouble without a fallback gives NaN when VL_UNIT is missing, and that
                    // becomes a Float NaN.
                    val VL_UNIT: Float = jObject.optDouble("VL_UNIT").toFloat()
                    val DS_GRUPO: String = jObject.optString("DS_GRUPO", "")
                    val DS_TEXTO_AUTENTICACAO: String =
                        jObject.optString("DS_TEXTO_AUTENTICACAO", "")
                    val ID_DM003: Int = jObject.optInt("ID_DM003", 0)
                    val ID_DM066: Int = jObject.optInt("ID_DM066", 0)
                    val ticket = Ticket(
                        CD_ITEM,
                        DS_ITEM,
                        VL_UNIT,
                        DS_GRUPO,
                        DS_TEXTO_AUTENTICACAO,
                        ID_DM003,
                        ID_DM066
                    )
                    ticketsList.add(
                        ticket
                    )
                }
                startPrinterTask(this)
            } else {
                MainController.global_printer_wait = false
            }
        } catch (e: Exception) {
            Log.e("TICKET", e.toString())
        }
    }

    /**
     * Non-cancelable: the user either retries getTickets or gives up, which clears the bills and
     * cart and returns to MainActivity.
     */
    private fun getTicketAlert(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("Alerta")
            .setMessage("Erro ao obter tickets!\n$msg")
            .setPositiveButton("Buscar novamente") { dialog, _ ->
                dialog.dismiss()
                getTickets()
            }
            .setNegativeButton("Cancelar") { dialog, _ ->
                clearContas()
                removeAllItems()

                dialog.dismiss()
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                )
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Sets global_printer_wait, then asks fprg_GetContaTicketJSON for this bill's tickets using
     * company ID_DM000, bill ID_DM006, IMEI and terminal ID. Every failure leads to
     * getTicketAlert.
     */
    private fun getTickets() {
        log.sendLog("1::Payment::getTickets")
        val prefs = DmSharedPreferences(this)
        // Cleared again by setTickets only when the reply holds no tickets.
        MainController.global_printer_wait = true

        val dialogTest: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Obtendo tickets...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        dialogTest.show()

        fun handleResponse(response: Response) {
            dialogTest.dismiss()
            val responseBody = response.body?.string() ?: return
            if (response.code != 200) {
                // A 404 gets its own message; other non-200 codes show the status number.
                if (response.code == 404) {
                    getTicketAlert("Gerenciador de Automação inacessível pela internet")
                } else {
                    getTicketAlert("Retorno do servidor: " + response.code)
                }
            } else {
                try {
                    val jsonArray1 = JSONObject(responseBody).getJSONArray("result").getJSONArray(0)
                    // The raw reply replaces the stored ticket JSON and the counter restarts at 0
                    // before the tickets are built.
                    prefs.cleanTicketJson()
                    prefs.saveTicketJson(responseBody)
                    prefs.updateTicketCounter(0)
                    // setTickets launches printing in the background and returns. Clearing the
                    // bills and cart then goes to MainActivity while printing continues, and the
                    // tickets survive in ticketsList even though the global payment list is reset.
                    setTickets(jsonArray1)
                    clearContas()
                    removeAllItems()
                } catch (e: Exception) {
                    getTicketAlert("Erro de reposta dos tickets:\n$e")
                }
            }
        }

        fun handleError(call: Call, e: IOException) {
            Log.e("handleError ticket", e.toString())
            try {
                dialogTest.dismiss()
                runOnUiThread {
                    getTicketAlert(e.toString())
                }
            } catch (e2: Exception) {
                Log.e("handleError", e2.toString())
            }
        }

        log.sendLog("Tickets::getTicketsWebService")
        // With conta null, string concatenation puts the text "null" in the bill segment of the
        // path.
        RestApi().getApi("fprg_GetContaTicketJSON/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" + this.conta?.ID_DM006 + "/"+ MainController.global_application.global_imei + "/"+  MainController.global_application.global_terminal_id_071,
            ::handleResponse,
            ::handleError
        , this)
    }

    /**
     * Empties the global cart and payment list, saves the cart, marks the bill "CO" through
     * paymentController and opens MainActivity. paymentController must already be built.
     */
    private fun removeAllItems() {
        log.sendLog("Order::removeAllItems")
        MainController.global_carrinho = null
        MainController.global_application.global_payment_list = JSONArray()
        saveCart()
        paymentController.updateStatusWebServer("CO")
        startActivity(
            Intent(
                this,
                MainActivity::class.java
            )
        )
    }

    /**
     * With retry on, offers to resend through setPayments; without it, tells the user where to go
     * if a receipt was printed. Both forms can be abandoned, which clears everything and returns
     * to MainActivity.
     */
    private fun sendPaymentAlert(msg: String, retry: Boolean = true) {
        val builder = AlertDialog.Builder(this)
        if (retry) {
            builder.setTitle("Alerta")
                .setMessage("Erro ao enviar pagamento!\n$msg")
                .setPositiveButton("Reenviar pagamento") { dialog, _ ->
                    dialog.dismiss()
                    setPayments()
                }
        } else {
            builder.setTitle("Alerta")
                .setMessage("Erro ao enviar pagamento!\n$msg\n\n" + "Se o comprovante de pagamento foi emitido, dirija-se ao caixa para finalização.")
        }
        builder.setNegativeButton("Cancelar") { dialog, _ ->
            clearContas()
            removeAllItems()

            dialog.dismiss()
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
        }
            .setCancelable(false)
            .show()
    }

    /**
     * Stamps each stored payment with eventIdDm006 and a final flag, posts them to
     * fprg_InserePagamentoDm008JSON and fetches the tickets on an "OK" reply. Failures show
     * sendPaymentAlert; only server and network errors offer a resend.
     */
    private fun setPayments() {
        log.sendLog("1::Payment::setPayments")
        try {
            val payments = MainController.global_application.global_payment_list
            val jPayments = payments.getJSONArray(0)
            val jParameters = JSONArray()
            var i = 0
            val len = jPayments.length()
            // Only the last payment is marked final. Example: three payments get "N", "N" and "S".
            while (i < len) {
                val jObject = jPayments.getJSONObject(i)
                // getJSONObject returns the stored object, so these puts also change the entries
                // inside the global payment list.
                jObject.put("ID_DM006", eventIdDm006)
                if (i == jPayments.length() - 1) {
                    jObject.put("IN_PAGAMENTO_FINAL", "S")
                } else {
                    jObject.put("IN_PAGAMENTO_FINAL", "N")
                }
                jParameters.put(jObject)
                i++
            }
            val json = jParameters.toString()

            val dialogTest: AlertDialog = SpotsDialog.Builder()
                .setContext(this.selfContext)
                .setMessage("Enviando pagamentos...")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()
            dialogTest.show()

            fun handleResponse(response: Response) {
                dialogTest.dismiss()
                val responseBody = response.body?.string() ?: return
                if (response.code != 200) {
                    if (response.code == 404) {
                        sendPaymentAlert("Gerenciador de Automação inacessível pela internet")
                    } else {
                        sendPaymentAlert("Retorno do servidor: " + response.code)
                    }
                } else {
                    try {
                        val result = JSONObject(responseBody).getJSONArray("result").getString(0)
                        // Any result other than "OK" is shown to the user with a resend option.
                        if (result == "OK") {
                            getTickets()
                        } else {
                            sendPaymentAlert("Retorno do servidor: $result")
                        }
                    } catch (e: Exception) {
                        sendPaymentAlert("Erro de reposta do GA:\n$e")
                    }
                }
            }

            fun handleError(call: Call, e: IOException) {
                Log.e("handleError order", e.toString())
                try {
                    dialogTest.dismiss()
                    runOnUiThread {
                        sendPaymentAlert(e.toString())
                    }
                } catch (e2: Exception) {
                    Log.e("handleError", e2.toString())
                }
            }

            // The built string is parsed again only to count the payments; zero payments, or a
            // string that cannot be parsed, show the alert without a resend.
            try {
                val payments = JSONArray(json)
                if (payments.length() > 0) {
                    RestApi().postApi("%22fprg_InserePagamentoDm008JSON%22/" + MainController.global_application.global_empresa!!.ID_DM000,
                        json,
                        ::handleResponse, ::handleError, this
                    )
                } else {
                    sendPaymentAlert("Sem registro de pagamentos", false)
                }
            } catch (e: Exception) {
                Log.e("PAYMENT", e.toString())
                sendPaymentAlert("Sem registro de pagamentos: $e", false)
            }
        } catch (e: Exception) {
            // Reached when the global list has no first array or one of its entries is not an
            // object.
            Log.e("PAYMENT", e.toString())
            sendPaymentAlert("Lista de pagamentos em branco: $e", false)
        }
    }

    /**
     * Shown for any failure while sending the order. Its only button clears the bills and cart and
     * returns to MainActivity, so the order is not retried from here.
     */
    private fun orderAlerts(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("Modo Evento")
            .setMessage(
                """Erro ao enviar pedido!

$msg

Se o comprovante de pagamento foi emitido, dirija-se ao caixa para finalização."""
            )
            .setNegativeButton("Ok") { dialog, _ ->
                clearContas()
                removeAllItems()

                dialog.dismiss()
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                )
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Posts the order to fprg_FinalizarPedido with company, attendant, environment and person
     * values in the path. A reply with situacao "ok" and a positive ID_DM006 moves on to
     * setPayments. Other outcomes end in orderAlerts or, when no payments are stored, in
     * sendPaymentAlert.
     */
    private fun orderProcess(order: String) {
        Log.e("JSON ORDER", order)
        log.sendLog("3::Order::finishOrder")

        val dialogFinal: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Enviando Pedido...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        dialogFinal.show()

        fun handleResponse(response: Response) {
            val responseBody = response.body?.string() ?: return
            if (response.code != 200) {
                dialogFinal.dismiss()
                if (response.code == 404) {
                    orderAlerts("Gerenciador de Automação inacessível pela internet")
                } else {
                    orderAlerts("Retorno do servidor: " + response.code)
                }
            } else {
                try {
                    dialogFinal.dismiss()
                    // Only the first result is read. The replace calls remove every '[' and ']' in
                    // its text, including any inside string values, before it is parsed as an
                    // object.
                    val jsonArray = JSONObject(responseBody).getJSONArray("result")
                    // The first result comes wrapped in brackets
                    val jsonResult = JSONObject(jsonArray.get(0).toString().replace("[", "").replace("]", ""))
                    // A reply without situacao is reported to the user as an outdated server.
                    if (jsonResult.has("situacao")) {
                        eventIdDm006 = 0
                        val situacaoOk = jsonResult.get("situacao") == "ok"
                        try {
                            // A missing or non-numeric ID_DM006 throws here and goes to the catch
                            // below, which sends the whole exchange to the remote log.
                            eventIdDm006 = jsonResult.getInt("ID_DM006")
                            if (situacaoOk && eventIdDm006 > 0) {
                                Log.e("== PEDIDO ==", "Agora tenho ID $eventIdDm006")
                                // The new ID is written to both conta and the controller, so later
                                // calls such as the ticket request use it.
                                conta?.ID_DM006 = eventIdDm006
                                paymentController.idDm006 = eventIdDm006
                                log.sendLog("5::Pagamento: iniciando tickets e envio pgto")
                                setPayments()
                            } else {
                                orderAlerts("Não foi possível obter o ID do pedido")
                            }
                        } catch (e: Exception) {
                            // Base64 with NO_WRAP yields a single line of letters, digits, '+',
                            // '/' and '='. The URL, order, reply and error can therefore sit
                            // inside the hand-built JSON of sendLog without escaping.
                            val encodedString = Base64.encodeToString(
                                ("\r\nurl:" + response.request.url + "\r\norder:" + order + "\r\nresponse:" + responseBody + "\r\nstatus:" + response.code + "\r\nerror:" + e).toByteArray(Charsets.UTF_8),
                                Base64.NO_WRAP
                            )
                            sendLog(
                                "erro_pedido::evento::" + MainController.global_application.global_empresa!!.ID_DM000,
                                encodedString
                            )
                            orderAlerts("Erro na resposta do Gerenciador de Automação")
                            Log.e("ORDER", e.toString())
                        }
                    } else {
                        log.sendLog("4::Order::finishOrder::ERRO NO GA, DM006 0 ou Situacao")
                        dialogFinal.dismiss()
                        orderAlerts("Gerenciador de Automação desatualizado")
                    }
                } catch (e: Exception) {
                    orderAlerts("Erro de aplicação:\n$e")
                }
            }
        }

        fun handleError(call: Call, e: IOException) {
            Log.e("handleError order", e.toString())
            try {
                dialogFinal.dismiss()
                runOnUiThread {
                    orderAlerts(e.toString())
                }
            } catch (e2: Exception) {
                Log.e("handleError", e2.toString())
            }
        }

        try {
            Log.e("ORDER", MainController.global_application.global_payment_list.toString())
            // When no payments are stored, it stops here with the payment alert that offers no
            // resend. Otherwise the first element of _parameters must be a non-empty array, or the
            // order is reported as having no items.
            if (MainController.global_application.global_payment_list.getJSONArray(0).length() == 0) {
                sendPaymentAlert("\nPagamentos não encontrados!", false)
            } else {
                val JSONObj = JSONObject(order)
                if (JSONObj.getJSONArray("_parameters").getJSONArray(0).length() > 0) {
                    RestApi()
                        .postApi("%22fprg_FinalizarPedido%22/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" + MainController.global_application.global_atendente_id + "/" + MainController.global_application.global_atendente_nome + "/false/" + MainController.global_application.global_ambiente + "/" + MainController.global_application.global_cd_pessoa + "/",
                            order,
                            ::handleResponse, ::handleError, this
                        )
                } else {
                    orderAlerts("Pedido sem itens!")
                }
            }
        } catch (e: Exception) {
            Log.e("ORDER CART", e.toString())
            orderAlerts("Pedido sem itens!")
        }
    }

    /**
     * Public entry for finishing the order. Only mode "E" with a non-null cart posts anything;
     * every other case just opens MainActivity.
     */
    fun closeOrder() {
        log.sendLog("2::Order::closeOrder")
        if (MainController.global_carrinho != null) {
            val event = terminalData!!.IN_TIPO_OPERACAO == "E"
            if (event) {
                val jso = MainController.serializeCarrinho()
                val contaObj = jso.optJSONArray("contas")
                val jParameters = JSONObject()
                val jOrder = JSONArray()
                // _parameters holds the checkout cart first and the IMEI second, and orderProcess
                // requires the first to be a non-empty JSON array.
                jOrder.put(MainController.global_carrinho_checkout)
                jOrder.put(MainController.global_application.global_imei)
                jParameters.put("_parameters", jOrder)
                orderProcess(jParameters.toString())
            } else
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                )
        } else
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
    }

    /**
     * Called from a background coroutine in onResume; returns the ResultWebServer for
     * fprg_GetPagamentosContaJSON of the given bill.
     */
    private fun getPaymentId(idDm006: Int): ResultWebServer {
        val url =
            MainController.global_application.global_url + "fprg_GetPagamentosContaJSON/" + idDm006
        return WebServer().get(url)
    }

    /**
     * Sends a remote log entry through postApiLog; replies and errors are only written to Logcat.
     */
    private fun sendLog(log: String, message: String) {
        fun handleResponse(response: Response) {
            val responseBody = response.body?.string() ?: return
            Log.e("SendLog", responseBody)
        }

        fun handleError(call: Call, e: IOException) {
            Log.e("SendLog order", e.toString())
        }

        Log.e("SendLog", message)
        // The JSON is built by interpolation with no escaping, so both values have to be free of
        // quotes and backslashes, as the Base64 message from orderProcess is.
        val json = "{\"log\":\"${log}\",\"message\":\"$message\"}"
        Log.e("JSON", json)
        RestApi().postApiLog(json, ::handleResponse, ::handleError, this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
    }

    /**
     * Removing the observer stops a destroyed activity from still receiving process lifecycle
     * events.
     */
    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }

    /**
     * Runs on process ON_STOP, that is, when the whole app leaves the foreground. It shows the
     * alert on the main thread, and dismissing the alert opens ConfigActivity and finishes this
     * screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        runOnUiThread {
            val context = this
            val builder = AlertDialog.Builder(context)
            val i = Intent(
                context,
                ConfigActivity::class.java
            )
            builder.setTitle("Alerta")
                .setMessage("O aplicativo detectou uma violação de segurança!\n\nA aplicação será encerrada e será necessário logar novamente.")
                .setPositiveButton("OK", null)
                .setOnDismissListener { dialog: DialogInterface? ->
                    startActivity(i)
                    finish()
                }
                .show()
        }
    }

}
