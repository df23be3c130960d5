/*
 * Drives the app's main screen, where a user types, scans or picks an account number and a local,
 * has them checked by the web server and is then sent to the navigation bar; in event mode an
 * order starts with no account at all. onActivityCreated wires every button and key listener, so
 * it relies on onCreateView having set main_view and self_context first. Opening an account goes
 * through preAddConta, which validates the fields, then findLocalByConta to look up the local,
 * then addConta, which hands the pair to a background coroutine; checkConta and checkPessoa turn a
 * server response into the current account. The screen can also reprint the last ticket within ten
 * minutes, after a username and password prompt, and startLastPrint dispatches that ticket to a
 * printer class chosen by terminal model. State that outlives the screen is kept in MainController
 * and DmSharedPreferences, not in the fragment.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.BaseActivity
import br.com.telsalix.sgbr3.activity.ConferenciaActivity
import br.com.telsalix.sgbr3.activity.ContasActivity
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.NotificationsActivity
import br.com.telsalix.sgbr3.activity.PessoasActivity
import br.com.telsalix.sgbr3.activity.TerminalReportActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.CurrentConta
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.model.Ticket
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.CreateTicket
import br.com.telsalix.sgbr3.utils.DmSharedPreferences
import br.com.telsalix.sgbr3.utils.PrinterPagBank
import br.com.telsalix.sgbr3.utils.PrinterSicredi
import br.com.telsalix.sgbr3.utils.PrinterStone
import br.com.telsalix.sgbr3.utils.WebServer

import com.example.parsaniahardik.kotlin_scanxing.ScanActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import dmax.dialog.SpotsDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class MainFragment : BaseFragment() {
    /**
     * Assigned in onCreateView by casting the host activity; reading it before that throws,
     * because the property is lateinit.
     */
    lateinit var self_context: MainActivity
    /**
     * Written only in onActivityResult for request code 2, where it takes the chosen person's code
     * as text.
     */
    var nrConta = ""
    /**
     * Not assigned in this class. While it is null, the reprint button, the persistence steps in
     * clearOrder, the ticket cleanup in addOrderEvent and startLastPrint all do nothing.
     */
    var mainContext: Context? = null

    /**
     * Root of the inflated layout. It is nullable but dereferenced with !! everywhere, so it must
     * be set before onActivityCreated runs.
     */
    private var main_view: View? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        main_view = inflater.inflate(R.layout.fragment_main, container, false)
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        self_context = activity as MainActivity
        return main_view
    }

    /**
     * Runs after onCreateView, so requireView() and main_view both refer to the inflated layout
     * here. Visibility changes below only ever hide or show views relative to the layout defaults;
     * a flag that does not match leaves the default in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val imgbuttonRead1 = main_view!!.findViewById<ImageButton>(R.id.imgbuttonRead1)
        imgbuttonRead1.setOnClickListener {
            // The number field is cleared before scanning, so a cancelled scan leaves it empty
            // rather than holding the old value.
            requireView().findViewById<EditText>(R.id.nr_conta).setText("")
            val intent = Intent(context, ScanActivity::class.java)
            // Request code 1 is handled in onActivityResult, which copies the scanned "result"
            // extra into nr_conta.
            startActivityForResult(intent, 1)
        }
        // global_parametros is dereferenced with !!, so this throws if the parameters were not
        // loaded before the screen opened.
        if (MainController.global_application.global_parametros!!.IN_EXIBE_CAMERA_APP == "S")
            imgbuttonRead1.visibility = View.VISIBLE

        // The same IN_VERIFICA_CLIENTE_VENDA flag decides in checkPessoa whether a person returned
        // by the server becomes the current account.
        if (MainController.global_application.global_parametros!!.IN_VERIFICA_CLIENTE_VENDA == "S")
            requireView().findViewById<ImageButton>(R.id.imgbuttonPessoas).visibility =
                View.VISIBLE

        val imgbuttonPessoas = main_view!!.findViewById<ImageButton>(R.id.imgbuttonPessoas)
        imgbuttonPessoas.setOnClickListener {
            val intent = Intent(context, PessoasActivity::class.java)
            // Request code 2 is answered in onActivityResult from MainController's
            // global_cd_pessoa, not from the returned intent.
            startActivityForResult(intent, 2)
        }

        val imgbuttonContas = main_view!!.findViewById<ImageButton>(R.id.imgbuttonContas)
        imgbuttonContas.setOnClickListener {
            val intent = Intent(context, ContasActivity::class.java)
            // Request code 3 returns the chosen account in the "nr_conta" and "ds_local" intent
            // extras.
            startActivityForResult(intent, 3)
        }
        val buttonConferencia = main_view!!.findViewById<Button>(R.id.buttonConferencia)
        buttonConferencia.setOnClickListener {
            val intent = Intent(context, ConferenciaActivity::class.java)
            startActivity(intent)
        }
        val buttonNotification = main_view!!.findViewById<Button>(R.id.buttonNotification)


        // Only the exact value "N" hides the button; any other value, including null, keeps it
        // visible.
        if (MainController.global_application.global_atendente_notificacao.equals("N")) {
            buttonNotification.visibility = View.GONE
        }
        buttonNotification.setOnClickListener {
            Log.d("BT", "Notifications")
            val intent = Intent(context, NotificationsActivity::class.java)
            startActivity(intent)
        }

        val btn_type_campo = main_view!!.findViewById<Button>(R.id.btn_type_campo)
        btn_type_campo.setOnClickListener {
            // The host is cast to BaseActivity, and setTypeCampo receives both the local field and
            // this button.
            val x = activity as BaseActivity
            x.setTypeCampo(
                requireView().findViewById<EditText>(R.id.ds_local),
                btn_type_campo
            )

        }

        // Enter on the account field validates and looks up the local through preAddConta(false),
        // which never opens the account, then moves the cursor to the end of the local field.
        requireView().findViewById<EditText>(R.id.nr_conta).setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        preAddConta(false)

                        requireView().findViewById<EditText>(R.id.ds_local).requestFocus()
                        requireView().findViewById<EditText>(R.id.ds_local)
                            .setSelection(requireView().findViewById<EditText>(R.id.ds_local).text.length)
                        // Returning true consumes the Enter key-down so the field does not handle
                        // it again; key-up events and other keys fall through to the default
                        // handling.
                        return@OnKeyListener true
                    }
                    else -> {
                    }
                }
            }
            false
        })

        // Fires each time the local field gains focus, including when the Enter handler above
        // moves focus here; findLocalByConta's own condition decides whether a server lookup
        // actually happens.
        requireView().findViewById<EditText>(R.id.ds_local)
            .setOnFocusChangeListener { v, _ ->
                if (v.isFocused)
                    findLocalByConta()
            }
        requireView().findViewById<EditText>(R.id.ds_local)
            .setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            // Unlike Enter on the account field, Enter here uses the default
                            // isAddConta = true, so a valid pair goes on to addConta.
                            preAddConta()
                            return@OnKeyListener true
                        }
                        else -> {
                        }
                    }
                }
                false
            })

        val buttonAbrirConta = main_view!!.findViewById<Button>(R.id.buttonAbrirConta)
        val buttonStartOrder = main_view!!.findViewById<Button>(R.id.buttonStartOrder)
        val buttonStartPrint = main_view!!.findViewById<Button>(R.id.buttonStartPrint)
        val buttonStartReport = main_view!!.findViewById<Button>(R.id.buttonStartReport)
        val buttonStartReportEvent = main_view!!.findViewById<Button>(R.id.buttonStartReportEvent)
        val buttonStartPrintDefault = main_view!!.findViewById<Button>(R.id.buttonStartPrintDefault)
        val linear_evento = main_view!!.findViewById<LinearLayout>(R.id.linear_evento)

        // A terminal id of 0 hides every print and report button. Event mode below shows
        // buttonStartReportEvent again, but the two print buttons stay hidden.
        if (MainController.global_application.global_terminal_id_071 == 0) {
            buttonStartPrint.visibility = View.GONE
            buttonStartPrintDefault.visibility = View.GONE
            buttonStartReportEvent.visibility = View.GONE
            buttonStartReport.visibility = View.GONE
        }
        // Event mode ("E") hides all account and local inputs, because addOrderEvent opens the
        // fixed account 0 with local "0" instead.
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            linear_evento.visibility = View.VISIBLE
            buttonStartReportEvent.visibility = View.VISIBLE
            buttonAbrirConta.visibility = View.GONE
            buttonStartPrintDefault.visibility = View.GONE
            requireView().findViewById<EditText>(R.id.nr_conta).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.ds_local).visibility = View.GONE
            main_view!!.findViewById<LinearLayout>(R.id.linear_bt_conf_not).visibility = View.GONE
            imgbuttonContas.visibility = View.GONE
            imgbuttonPessoas.visibility = View.GONE
            imgbuttonRead1.visibility = View.GONE
            btn_type_campo.visibility = View.GONE

            buttonStartOrder.setOnClickListener {
                // clearOrder installs a fresh Carrinho right after this null assignment, so the
                // cart ends up empty rather than null.
                MainController.global_carrinho = null
                clearOrder()
                (requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonCarrinho))?.let { fab ->
                    fab.visibility = View.GONE
                }
                // In event mode preAddConta goes straight to addOrderEvent and skips all field
                // validation.
                preAddConta()
            }
            buttonStartPrint.setOnClickListener {
                mainContext?.let {

                    val dmSharedPreferences = DmSharedPreferences(it)

                    // The pair holds the stored ticket JSON first and its print time, as a string,
                    // second.
                    val readTicketJsonPair = dmSharedPreferences.readTicketJson()
                    val readTicketJson = readTicketJsonPair.first
                    val readTicketTime = readTicketJsonPair.second


                    // Stored tickets are used only when the attendant who printed them, kept in
                    // preferences, is the one logged in now; otherwise the in-memory last ticket
                    // is cleared.
                    if (readTicketJson != "" && readTicketJson != null &&
                        dmSharedPreferences.readTicketIdDm011() == MainController.global_application.global_atendente_id
                    ) {
                        // Expects a shape like {"result":[[{item},{item}]]}: the items are the
                        // first element of the "result" array.
                        val jsonObject =
                            JSONObject(readTicketJson).getJSONArray("result").getJSONArray(0)
                        val listTicket: ArrayList<Ticket> = ArrayList()
                        // An empty item array skips parsing, leaving global_last_ticket and its
                        // time as they were before this click.
                        if (jsonObject.length() > 0) {
                            try {

                                val jA: JSONArray = jsonObject

                                for (i in 0 until jA.length()) {
                                    val jO = jA.getJSONObject(i)

                                    // optInt yields 0 and optDouble yields NaN for missing keys,
                                    // so a missing VL_UNIT becomes a NaN price instead of an
                                    // error.
                                    val ticketOBJ = Ticket(
                                        jO.optInt("CD_ITEM"),
                                        jO.optString("DS_ITEM"),
                                        jO.optDouble("VL_UNIT").toFloat(),
                                        jO.optString("DS_GRUPO"),
                                        jO.optString("DS_TEXTO_AUTENTICACAO"),
                                        jO.optInt("ID_DM003"),
                                        jO.optInt("ID_DM066")
                                    )
                                    listTicket.add(ticketOBJ)
                                }
                                // The time must parse as a positive Long; a non-numeric string
                                // makes toLong throw, which the catch below only logs, so the
                                // globals keep their previous values.
                                if (readTicketTime != null &&
                                    readTicketTime != "" &&
                                    readTicketTime.toLong() > 0
                                ) {
                                    MainController.global_last_ticket = listTicket
                                    MainController.global_last_ticket_time = readTicketTime.toLong()
                                    buttonStartPrint.visibility = View.VISIBLE
                                } else {
                                    MainController.global_last_ticket = ArrayList()
                                    MainController.global_last_ticket_time = 0

                                }
                            } catch (e: Exception) {
                                Log.e("TICKET", e.toString())
                            }
                        }


                    } else {
                        MainController.global_last_ticket = ArrayList()
                        MainController.global_last_ticket_time = 0
                    }

                    // An empty list means there is nothing to reprint, whether none was stored or
                    // it belonged to another attendant.
                    if (MainController.global_last_ticket.size == 0) {
                        Toast.makeText(
                            mainContext,
                            "Ainda não há impressões anteriores",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val currentTime = System.currentTimeMillis()
                        // 600000 ms is ten minutes. Example: a ticket printed at 1_000_000 ms is
                        // still reprintable at 1_500_000 (1_600_000 > 1_500_000) but expired at
                        // 1_700_000.
                        if (MainController.global_last_ticket_time + 600000 > currentTime) {

                            // Checked again because the list may have been kept from an earlier
                            // load when this click's stored array was empty.
                            if (dmSharedPreferences.readTicketIdDm011() == MainController.global_application.global_atendente_id) {
                                // The progress spinner is built here but shown only after both
                                // credentials are filled in; it is then handed on to lastPrint.
                                val dialog: AlertDialog =
                                    SpotsDialog.Builder().setContext(context).setMessage(
                                        "Iniciando reimpressão..."
                                    ).setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("Autenticação")

                                // Criação do layout para o Username e Password
                                val layout = LinearLayout(context)
                                layout.orientation = LinearLayout.VERTICAL
                                val username = EditText(context)
                                username.hint = "Usuário"
                                username.imeOptions = EditorInfo.IME_ACTION_NEXT
                                username.inputType = InputType.TYPE_CLASS_TEXT
                                val params1 = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                // setMargins takes pixels, so the 50-pixel side margins vary in
                                // visual size with screen density.
                                params1.setMargins(50, 0, 50, 0)
                                username.layoutParams = params1


                                layout.addView(username)
                                val password = EditText(context)
                                password.hint = "Senha"
                                password.imeOptions = EditorInfo.IME_ACTION_DONE
                                // The password variation masks the typed characters; it is set
                                // together with TYPE_CLASS_TEXT because a variation alone has no
                                // class.
                                password.inputType =
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                val params2 = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                params2.setMargins(50, 0, 50, 0)
                                password.layoutParams = params2

                                // Moves focus to the password field on the keyboard's Next action;
                                // returning true stops the default focus search from running too.
                                username.setOnEditorActionListener { _, actionId, _ ->
                                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                                        password.requestFocus()
                                        return@setOnEditorActionListener true
                                    }
                                    false
                                }

                                layout.addView(password)

                                builder.setView(layout)

                                // Configuração dos botões do AlertDialog
                                builder.setNegativeButton("Cancelar") { _, _ ->
                                    Toast.makeText(
                                        mainContext,
                                        "Operação cancelada",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                builder.setPositiveButton("Confirmar") { _, _ ->
                                    // Ação ao clicar em Confirmar
                                    // Obtenha os valores digitados
                                    val usernameValue: String = username.text.toString()
                                    val passwordValue: String = password.text.toString()

                                    // Both blank checks only show a toast; the authentication
                                    // dialog is not reopened, so the user has to press reprint
                                    // again.
                                    if (usernameValue == "") {
                                        dialog.dismiss()
                                        Toast.makeText(
                                            mainContext,
                                            "Usuário em branco",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else if (passwordValue == "") {
                                        dialog.dismiss()
                                        Toast.makeText(
                                            mainContext,
                                            "Senha em branco",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        // Only non-empty credentials reach lastPrint; they are
                                        // checked on the server side by lastPrintCoroutine's flow,
                                        // not here.
                                        dialog.show()
                                        mainContext?.let { context ->
                                            lastPrint(
                                                context,
                                                usernameValue,
                                                passwordValue,
                                                dialog
                                            )
                                        }
                                    }
                                }

                                // AlertDialog closes itself when either button is pressed, so
                                // neither handler dismisses it.
                                builder.show()

                            } else {

                                // Reached when the in-memory ticket belongs to an attendant other
                                // than the one stored in preferences.
                                Toast.makeText(
                                    mainContext,
                                    "Impressão realizada por outro Atendente",
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        } else {

                            Toast.makeText(
                                mainContext,
                                "Expirado tempo para reimpressão",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }
                }
            }
            buttonStartReportEvent.setOnClickListener {
                val intent = Intent(context, TerminalReportActivity::class.java)
                startActivity(intent)
            }
        }

        // Opens the typed account with the default isAddConta = true, the same as Enter on the
        // local field.
        buttonAbrirConta.setOnClickListener {
            preAddConta()
        }
        main_view!!.findViewById<FloatingActionButton>(R.id.floatingActionButtonCarrinho).setOnClickListener {
            // The cart button delegates entirely to the host activity.
            self_context.goToCart()
        }
        buttonStartReport.setOnClickListener {
            val intent = Intent(context, TerminalReportActivity::class.java)
            startActivity(intent)
        }


    }

    /**
     * Resets every piece of per-order state kept in MainController. global_current_conta is
     * replaced before saveDataConta so that the persisted account is the empty one, and the stored
     * "carrinho" JSON is overwritten with an empty string at the end so a saved cart is not
     * restored later.
     */
    private fun clearOrder() {
        MainController.global_application.global_current_conta =
            CurrentConta()
        mainContext?.let { context ->
            MainController.saveDataConta(context)
        }
        MainController.global_application.global_nr_conta = 0
        MainController.global_application.global_ds_local = ""
        MainController.global_application.global_id_cliente = 0
        MainController.global_carrinho =
            Carrinho()
        MainController.global_application.global_cd_pessoa = 0

        MainController.global_application.global_vl_conta = 0f
        MainController.global_application.global_vl_conta_original = 0f
        // A new empty JSONArray drops all payments registered for the previous order.
        MainController.global_application.global_payment_list = JSONArray()

        MainController.global_application.flagPaymentTip = false


        mainContext?.let { context ->
            MainController.setApplicationJson(context, "", "carrinho")
        }
    }

    /**
     * The title is fixed to a reprint error whatever message is passed; OK only dismisses the
     * dialog.
     */
    fun showAlertDialog(message: String) {

        val builder = AlertDialog.Builder(mainContext)
        builder.setTitle("Erro de reimpressão")
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks the server whether these credentials may authorize a reprint. User and password are
     * encoded so characters such as spaces or slashes cannot break the path; for example "a b/c"
     * becomes "a%20b%2Fc". The company id is inserted unencoded and must be loaded, since
     * global_empresa is dereferenced with !!.
     */
    fun checkUserApi(user: String, password: String): ResultWebServer {

        val url = MainController.global_application.global_url +
                "fprg_GetValidaUsuarioReimpressao/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                Uri.encode(user) + "/" + Uri.encode(password)

        return WebServer().get(url)
    }

    /**
     * The context parameter is not used; lastPrintCoroutine receives the fragment itself, the
     * credentials and the spinner.
     */
    private fun lastPrint(
        context: Context,
        username: String,
        password: String,
        dialog: AlertDialog
    ) {

        // GlobalScope is not tied to the fragment's lifecycle, so the coroutine keeps running even
        // if the screen is closed meanwhile.
        GlobalScope.launch {
            lastPrintCoroutine(dialog, this@MainFragment, username, password)
        }
    }

    /**
     * Renders the tickets to an image with CreateTicket and sends them to the printer class for
     * the terminal's IN_MODELO: 4, 2 and 7 each have a branch, and any other value or a null model
     * prints nothing. global_start_print is set to false before any branch runs.
     */
    fun startLastPrint(listTicket: ArrayList<Ticket>) {
        mainContext?.let {

            val ticket = CreateTicket(it)
            MainController.global_start_print = false

            when (MainController.global_application.global_terminal_parameters?.IN_MODELO) {
                4 -> {
                    // Lógica para PrinterStone
                    val printerStone = PrinterStone(it)
                    val ePos = true
                    // Stone and PagBank render with flags (true, false), while Sicredi below uses
                    // (true, true); each printer receives the number of tickets, not the list.
                    ticket.createImage(listTicket, ePos, false)

                    printerStone.printTicket(listTicket.size)
                }

                2 -> {
                    // Lógica para PrinterPagBank
                    ticket.createImage(listTicket, true,false)

                    val printerPagBank = PrinterPagBank(it)
                    // Only the PagBank branch prints through a coroutine; the other two call
                    // printTicket directly on the calling thread.
                    GlobalScope.launch {
                        startLastPrintCoroutine(printerPagBank, listTicket)
                    }

                }

                7 -> {
                    val printerHV = PrinterSicredi(it)
                    ticket.createImage(listTicket, true,true)

                    printerHV.printTicket(listTicket.size)
                }
            }

        }
    }


    /**
     * Formats the current local time as 24-hour "HHmmss", for example 14:05:09 becomes "140509".
     */
    private fun getCurrentFormattedTime(): String {
        val currentTime = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("HHmmss",Locale.getDefault())
        return dateFormat.format(currentTime.time)
    }

    /**
     * Validates the account fields and, through findLocalByConta's callback, decides the local
     * before opening the account. With isAddConta false it stops after validation and lookup.
     * Example: number "12", empty local, local not mandatory: the local becomes "12" and
     * addConta("12", "12") runs.
     */
    private fun preAddConta(isAddConta: Boolean = true) {
        self_context.closeKeyboard()

        var flagError = false
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            addOrderEvent()
        } else {
            // An empty field fails only this check, since "" is not "0"; both checks run, so at
            // most one of the two alerts appears.
            if (requireView().findViewById<EditText>(R.id.nr_conta).text.isEmpty()) {
                flagError = true
                AndroidUtils().alertDialog(requireContext(), "Erro", "Informe o número da conta para continuar", "")
            }
            // Only the exact text "0" is rejected here; a value such as "00" passes and is left to
            // the server.
            if (requireView().findViewById<EditText>(R.id.nr_conta).text.toString()
                == "0"
            ) {
                flagError = true
                AndroidUtils().alertDialog(
                    requireContext(),
                    "Alerta",
                    "Informe uma conta com número diferente de 0 (zero) para continuar",
                    ""
                )
            }
            if (flagError.not()) {
                // The rest of the validation runs in this callback, which findLocalByConta either
                // calls at once or passes to findLocalByContaCoroutine. flagError is captured by
                // the lambda, so setting it here also blocks the addConta call below.
                findLocalByConta {
                    if (MainController.global_application.global_parametros!!.IN_OBRIGA_INFORMAR_LOCAL_TOUCH == "S") {

                        if (requireView().findViewById<EditText>(R.id.ds_local)
                                .text.isEmpty()
                        ) {
                            flagError = true
                            AndroidUtils().alertDialog(
                                requireContext(),
                                "Alerta",
                                "Informe o Local para continuar.",
                                ""
                            )
                            // Focus and cursor go back to the empty local field so the user can
                            // type the missing value straight away.
                            requireView().findViewById<EditText>(R.id.ds_local)
                                .requestFocus()

                            requireView().findViewById<EditText>(R.id.ds_local)
                                .setSelection(requireView().findViewById<EditText>(R.id.ds_local).text.length)

                        }
                    } else {
                        if (requireView().findViewById<EditText>(R.id.ds_local)
                                .text.isEmpty()
                        ) {
                            // When the local is optional and empty, the account number is copied
                            // in as the local.
                            requireView().findViewById<EditText>(R.id.ds_local)
                                .setText(requireView().findViewById<EditText>(R.id.nr_conta).text)
                        }
                    }
                    // isAddConta is false when the Enter key on the account field triggered the
                    // check, so only a later explicit action opens the account.
                    if (isAddConta && !flagError)
                        addConta(
                            requireView().findViewById<EditText>(R.id.nr_conta).text.toString(),
                            requireView().findViewById<EditText>(R.id.ds_local).text.toString()
                        )
                }
            }
        }
    }

    /**
     * Any non-OK result, such as a cancelled scan or selection, is ignored, and the fields keep
     * what they held. For OK results, codes 1 and 3 dereference data with !!.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> {
                    val value = data!!.getStringExtra("result")
                    // Null or empty scan results leave the field untouched (it was cleared before
                    // the scan started).
                    if (value != null && value.length > 0) {
                        requireView().findViewById<EditText>(R.id.nr_conta).setText(value)
                    }
                }
                2 -> {
                    // Only a positive person code is copied; a code of 0 leaves both the field and
                    // nrConta unchanged.
                    if (
                        MainController.global_application.global_cd_pessoa > 0
                    ) {
                        nrConta =
                            MainController.global_application.global_cd_pessoa.toString()
                        requireView().findViewById<EditText>(R.id.nr_conta).setText(
                            MainController.global_application.global_cd_pessoa.toString()
                        )
                    }
                }
                3 -> {
                    val nr_conta = data!!.getStringExtra("nr_conta")
                    val ds_local = data.getStringExtra("ds_local")

                    // Each extra is applied on its own, so an empty local keeps what was typed
                    // there while the number still changes.
                    if (nr_conta != null && nr_conta.length > 0) {
                        requireView().findViewById<EditText>(R.id.nr_conta).setText(nr_conta)
                    }

                    if (ds_local != null && ds_local.length > 0) {
                        requireView().findViewById<EditText>(R.id.ds_local).setText(ds_local)
                    }
                }
            }
        }
    }

    /**
     * Builds the account-opening URL as path segments: number, local, company id, attendant id and
     * IMEI, ending with "/". Only number and local are encoded; for example number "15" with local
     * "Mesa 2" gives ".../15/Mesa%202/<company>/<attendant>/<imei>/". The full URL is logged
     * before the request.
     */
    fun addContaWebServer(nr_conta: String, ds_local: String): ResultWebServer {
        val urlResult = MainController.global_application.global_url +
                "fprg_IncluirContaVerificarPessoaJSON/" +
                Uri.encode(nr_conta) + "/" + Uri.encode(ds_local) + "/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                MainController.global_application.global_atendente_id + "/" +
                MainController.global_application.global_imei + "/"
        Log.d("URL add order", urlResult)

        return WebServer().get(urlResult)
    }

    /**
     * Queries the open accounts matching valor. With the default NM_CAMPO of "" the URL gets an
     * empty segment, e.g. ".../<company>/15//<imei>/".
     */
    fun getContasWebService(
        valor: String,
        NM_CAMPO: String = ""
    ): ResultWebServer {

        val url = MainController.global_application.global_url +
                "fprg_GetContasAbertasByJSON/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                Uri.encode(valor) + "/" + Uri.encode(NM_CAMPO) + "/" + MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    /**
     * Event orders always use account 0 with local "0". The stored ticket and in-memory reprint
     * data are cleared first, so the reprint button cannot reach a ticket from before this order.
     */
    private fun addOrderEvent() {
        mainContext?.let {
            val dmSharedPreferences = DmSharedPreferences(it)
            dmSharedPreferences.cleanTicketJson()
        }
        MainController.global_last_ticketCounter = 0
        MainController.global_last_ticket = ArrayList()

        MainController.global_application.global_current_conta =
            CurrentConta(0, "0")
        MainController.global_application.global_nr_conta = 0
        MainController.global_application.global_ds_local = "0"

        // setConta runs after the globals are set, and navigation follows it.
        self_context.setConta()
        self_context.goToNavBar()
    }

    /**
     * Shows a non-cancellable spinner and leaves the server check to addContaCoroutine along with
     * the spinner.
     */
    private fun addConta(nr_conta: String, ds_local: String) {
        self_context.closeKeyboard()
        val dialog: AlertDialog = SpotsDialog.Builder().setContext(self_context).setMessage(
            "Verificando Conta..."
        ).setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
        dialog.show()

        // The launched job belongs to GlobalScope, not to runBlocking, so runBlocking does not
        // wait for it and this method returns while the check is still running.
        runBlocking {
            GlobalScope.launch {
                addContaCoroutine(this@MainFragment, nr_conta, ds_local, dialog)
            }
        }

    }

    /**
     * The length of the account number decides the path. Under 9 characters, the server's result
     * flag decides. At exactly 9, any message other than "Conta já conferida!" opens the account.
     * Over 9, it is rejected as an invalid comanda or phone number. A 9-digit value such as
     * "123456789" still fits in an Int. A non-numeric value makes toInt throw, which is logged
     * and shown as an alert below.
     */
    fun checkConta(response: JSONObject, nr_conta: String, ds_local: String) {
        try {
            val result = response.optBoolean("result")
            val msg = response.optString("msg")

            val sizeNrConta = nr_conta.length
            if (sizeNrConta < 9) {
                if (result) {
                    // A successfully opened account starts with no reprintable ticket, so a ticket
                    // printed for the previous account cannot be reprinted under this one.
                    MainController.global_last_ticketCounter = 0
                    MainController.global_last_ticket = ArrayList()
                    // When the server returns a person, checkPessoa takes over and this method
                    // does not navigate by itself.
                    if (response.has("pessoa")) {
                        val pessoa = response.getJSONObject("pessoa")
                        checkPessoa(pessoa, nr_conta, ds_local)

                    } else {
                        MainController.global_application.global_current_conta =
                            CurrentConta(
                                nr_conta.toInt(),
                                ds_local
                            )
                        MainController.global_application.global_nr_conta = nr_conta.toInt()
                        MainController.global_application.global_ds_local = ds_local

                        self_context.setConta()
                        self_context.goToNavBar()
                    }
                } else {
                    AndroidUtils().alertDialog(requireContext(), "Alerta", msg, "")
                }
            } else if (sizeNrConta == 9) {
                // contains() matches the phrase anywhere in the message, so longer server texts
                // that include it are also treated as already checked.
                if (msg.contains("Conta já conferida!")) {
                    AndroidUtils().alertDialog(requireContext(), "Alerta", msg, "")
                } else {
                    MainController.global_application.global_current_conta =
                        CurrentConta(nr_conta.toInt(), ds_local)
                    MainController.global_application.global_nr_conta = nr_conta.toInt()
                    MainController.global_application.global_ds_local = ds_local

                    self_context.setConta()
                    self_context.goToNavBar()
                }
            } else {
                AndroidUtils().alertDialog(
                    requireContext(),
                    "Alerta",
                    "Comanda ou número de celular inválido",
                    ""
                )
            }
        } catch (e: Exception) {
            Log.d("ERROR", e.toString())
            AndroidUtils().alertDialog(
                requireContext(),
                "Alerta",
                "Comanda ou número de celular inválido",
                ""
            )
        }
    }

    /**
     * Sets the account and client globals from the person returned by the server, but only when
     * IN_VERIFICA_CLIENTE_VENDA is "S"; otherwise nothing changes and no dialog appears. A missing
     * ID_DM001 gives a client id of 0 through optInt. The user then sees the person's name through
     * the host's alertMsg.
     */
    private fun checkPessoa(pessoa: JSONObject, nr_conta: String, ds_local: String) {
        val cD_PESSOA = pessoa.optInt("ID_DM001")
        val nM_RAZAO_SOCIAL = pessoa.optString("NM_RAZAO_SOCIAL")
        if (MainController.global_application.global_parametros!!.IN_VERIFICA_CLIENTE_VENDA!!
                .equals("S")
        ) {
            try {
                MainController.global_application.global_current_conta =
                    CurrentConta(
                        nr_conta.toInt(),
                        ds_local
                    )
                MainController.global_application.global_nr_conta = nr_conta.toInt()
                MainController.global_application.global_ds_local = ds_local
                MainController.global_application.global_id_cliente = cD_PESSOA

                self_context.alertMsg(nM_RAZAO_SOCIAL)
            } catch (e: Exception) {
                // A non-numeric account number makes toInt throw before any global is written; the
                // error is only logged, with no alert.
                e.message?.let { Log.e("checkPessoa", it) }
            }
        }
    }


    private fun findLocalByConta(onComplete: () -> Unit = {}) {

        // In the condition below, && binds tighter than ||, so it has three alternatives. The
        // local is empty. Or the local is filled, an account is current, and the typed number
        // differs from it. Or the local is filled and no account is current (global_nr_conta is
        // 0). When none of these holds, onComplete runs at once. When the number field is empty,
        // onComplete is not invoked from here.
        if (requireView().findViewById<EditText>(R.id.nr_conta).text!!.isNotEmpty()
        ) {
            // Look up the local when none is typed yet, or when the typed account differs from the current one
            if (requireView().findViewById<EditText>(R.id.ds_local).text.isEmpty()
                || requireView().findViewById<EditText>(R.id.ds_local).text.isNotEmpty()
                && MainController.global_application.global_nr_conta > 0
                && requireView().findViewById<EditText>(R.id.nr_conta).text.toString() !=
                MainController.global_application.global_nr_conta.toString()
                || requireView().findViewById<EditText>(R.id.ds_local).text.isNotEmpty()
                && MainController.global_application.global_nr_conta == 0
            ) {


                // Example: current account 15 with a local already typed; typing "15" skips the
                // lookup and calls onComplete at once, while typing "16" triggers a new lookup.
                val valor: String =
                    requireView().findViewById<EditText>(R.id.nr_conta).text.toString()
                // The type "C" is passed to the coroutine together with the typed number.
                val tipo = "C"

                // Focus moves to the local field before the lookup so the result can be edited
                // there; when the field was not focused yet, this also fires the focus listener
                // set in onActivityCreated.
                requireView().findViewById<EditText>(R.id.ds_local).requestFocus()

                val dialog: AlertDialog =
                    SpotsDialog.Builder().setContext(self_context).setMessage(
                        "Verificando Contas..."
                    ).setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
                dialog.show()
                // As in addConta, runBlocking does not wait for the GlobalScope job, so onComplete
                // runs later from findLocalByContaCoroutine, not before this method returns.
                runBlocking {
                    GlobalScope.launch {
                        findLocalByContaCoroutine(this@MainFragment, valor, tipo, dialog, onComplete)
                    }
                }
            } else {
                onComplete()
            }
        }
    }


    /**
     * The keyboard is requested only when the view actually takes focus; SHOW_IMPLICIT lets the
     * system decline it, for example when a hardware keyboard is attached.
     */
    fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm =
                self_context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }


    /**
     * Clears only the account number and keeps the local, unlike clearContaAll below.
     */
    fun clearContaInf() {
        requireView().findViewById<EditText>(R.id.nr_conta).setText("")
    }

    /**
     * Clears both fields; this does not reset the MainController globals, which clearOrder and
     * addOrderEvent handle.
     */
    fun clearContaAll() {
        requireView().findViewById<EditText>(R.id.nr_conta).setText("")
        requireView().findViewById<EditText>(R.id.ds_local).setText("")
    }

}
