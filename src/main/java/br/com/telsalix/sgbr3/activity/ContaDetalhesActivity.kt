/*
 * Shows one account passed in through the intent extra "conta". On each resume it fetches the
 * account's attendants, items and optional PIX QR data on a background coroutine. It then parses
 * them on the main thread, joins attendants to items by CD_ITEM and fills a RecyclerView. It also
 * shows the item value, a 10% service fee and the total, and posts a lock request that marks the
 * account with the current attendant. The close button opens PaymentActivity directly, or first
 * prints a conference and waits on a shared printer flag. The options menu opens a printer screen
 * or shows PIX QR codes built from strings that setQrCodePix stored.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.ContaItensAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.AtendenteConta
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.ContaItens
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.CreateConference
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.OrderUtils
import br.com.telsalix.sgbr3.utils.PrinterPagBank
import br.com.telsalix.sgbr3.utils.RestApi
import br.com.telsalix.sgbr3.utils.WebServer

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

import dmax.dialog.SpotsDialog

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class ContaDetalhesActivity : BaseActivity() {
    /**
     * Attendants parsed by setAtendentes; setContasItens filters them by CD_ITEM for each item, so
     * they must be loaded before the items are built.
     */
    private var list_atendentes: ArrayList<AtendenteConta>? = null
    /**
     * Built by setContasItens and handed out by getContaItens only when it holds at least one
     * item.
     */
    private var list_conta_itens_web_server : ArrayList<ContaItens>? = null
    /**
     * The list given to ContaItensAdapter; it is replaced on every onResume.
     */
    var list_conta_itens : ArrayList<ContaItens>? = null
    /**
     * Account received from the previous screen; onResume, lockOrder and the server calls
     * dereference it with !!, so the activity needs the "conta" extra.
     */
    var conta: Conta? = null
    /**
     * Amounts read from the QR response by setQrCodePix and shown as text in the PIX dialog.
     */
    private var valueQrCodePix = 0f
    private var valueQrCodePixTaxa = 0f
    /**
     * PIX payloads encoded into the QR images; while strQrCodePix is empty the PIX menu item is
     * not made visible.
     */
    private var strQrCodePix = ""
    private var strQrCodePixTaxa = ""
    /**
     * Server flags compared with "S" and "N" to decide which QR buttons the PIX dialog offers.
     */
    private var useTax = ""
    private var useMandatoryTax = ""

    /**
     * Initialize the activity and set up initial UI components.
     *
     * @param savedInstanceState The saved instance state bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_conta_detalhes)

        // The up arrow is handled as android.R.id.home in onOptionsItemSelected, which calls
        // onBackPressed.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // receber conta da view anterior caso exista

        if (intent.extras != null && intent.extras!!.getSerializable("conta") != null) {
            // guarda a conta para uso futuro
            conta = intent.extras!!.getSerializable("conta") as Conta
            // When the terminal operation type is "E" the title is the fixed text EVENTO;
            // otherwise it shows the account number.
            if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                supportActionBar?.title = "EVENTO"
            }
            else {
                supportActionBar?.title = "Conta: " + conta!!.NR_CONTA
            }
        }

        // política para requisição Web
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder()
            .permitAll().build()
        // Sets a thread policy built with permitAll, so StrictMode does not flag disk or network
        // access on the main thread.
        StrictMode.setThreadPolicy(policy)


    }
    /**
     * Posts to fprg_BloqueiaConta with the account id and IN_EM_USO set to the negated attendant
     * id, so attendant 7 sends -7. Any exception is logged and an empty ResultWebServer is
     * returned instead.
     */
    private fun lockOrder (): ResultWebServer {
        // The global account id is stored before the request, so it is set even when the request
        // fails.
        MainController.global_application.global_idDm006 = conta!!.ID_DM006
            try {
                val url = MainController.global_application.global_url + "%22fprg_BloqueiaConta%22/" + MainController.global_application.global_empresa!!.ID_DM000
                // Values are interpolated straight into the JSON text; the minus sign sits outside
                // the template expression and prefixes the attendant id.
                val json =  """
            {
                "_parameters": [
                    {
                    "ID_DM006": ${conta?.ID_DM006},
                    "IN_EM_USO": -${MainController.global_application.global_atendente?.ID_DM011}
                    }
                ]
            }"""
                // WebServer.post runs on the calling thread; onResume calls this from a
                // GlobalScope coroutine.
                return WebServer().post(url,json.toString())
            }catch (e:Exception){
                Log.e("LOCK ORDER",e.toString())
            }
            return ResultWebServer()
    }

    private fun showAlertDialog(context: Context, message: String){
        AlertDialog.Builder(context)
            .setTitle("Alerta")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
    /**
     * Fetches the conference JSON for the account number and, on success, renders it with the
     * given number of people and prints it. It waits up to about a minute for the print to finish,
     * then dismisses the loader and opens PaymentActivity with request code 1. On failure it
     * dismisses the loader and shows an alert on the UI thread.
     */
    private fun startPrinterProcess(dialog: AlertDialog, clientQt: Int){
        val api = RestApi()
        api.getApi("fprg_GetConferenciaJSON/" + conta!!.NR_CONTA + "/" + MainController.global_application.global_empresa?.ID_DM000,{ response ->
            val responseBody = response.body
            val responseString = responseBody?.string() ?: ""
            // Dispatchers.Default keeps image creation, printing and the polling loop below off
            // the main thread.
            val coroutineScope = CoroutineScope(Dispatchers.Default)
            coroutineScope.launch {
                val view = CreateConference(selfContext)
                view.createImage(responseString,clientQt)
                // The flag is raised before printing; the loop below keeps waiting until it is
                // cleared or the timeout is reached.
                MainController.global_printer_wait = true
                try {
                    val printer = PrinterPagBank(selfContext)
                    printer.printConference()
                }
                catch (e:Exception){
                    // Clearing the flag when printing throws makes the wait loop exit at once, so
                    // payment still opens.
                    MainController.global_printer_wait = false
                    Log.e("PRINTER",e.toString())
                }
                // Polls every 500 ms for at most 120 rounds, so the wait is capped at about 60
                // seconds before the flag is forced off.
                var qt = 0
                while (MainController.global_printer_wait){
                    delay(500)
                    qt++
                    if(qt == 120 ){
                        MainController.global_printer_wait = false
                        break
                    }
                }
                dialog.dismiss()
                val intent = Intent(selfContext,PaymentActivity::class.java) // transferir o objeto da conta para payment
                intent.putExtra("conta", conta)
                // Request code 1 is used here and in the direct path of the close button.
                startActivityForResult(intent,1)
            }
        },{ _, _ ->
            dialog.dismiss()
            try {
                // The alert is posted with runOnUiThread because dialogs must be shown from the UI
                // thread.
                this.runOnUiThread{
                    showAlertDialog(selfContext,"Erro ao buscar conferência")
                }
                dialog.dismiss()
            }
            catch (e: Exception){
                Log.e("handleError",e.toString())
            }
        },selfContext)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_IMPLICIT_ONLY toggles the soft keyboard; it is called after either button of the
        // quantity dialog.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0)
    }

    /**
     * Lifecycle method called when the activity is resumed.
     * Handles tasks like loading conta items and attendees, updating UI, and showing a progress dialog.
     */
    override fun onResume() {
        super.onResume()
        // The details container stays hidden until the items are parsed, so stale or partial data
        // is not shown.
        findViewById<LinearLayout>(R.id.linear_container_conta_detalhes).visibility = View.GONE

        // inicia o alerta de progresso
        val dialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Obtendo dados da conta...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        // The progress dialog is not cancelable and is dismissed on the main thread once all three
        // requests have returned.
        dialog.show()

        // obter atendentes da conta antes da iniciar a lista de itens
        runBlocking { // this: CoroutineScope
            // GlobalScope.launch is not a child of runBlocking, so runBlocking returns at once and
            // onResume goes on to set up the button and totals while the requests run.
            GlobalScope.launch { // launch a new coroutine and continue
                // The three requests run one after another on a background thread; each WebServer
                // call blocks until it returns.
                val response_atendentes = getAtendentesWebServer(conta!!.ID_DM006) //call web server
                val response = getItensWebServer(conta!!.ID_DM006) //call web server
                val response_qr_code = getQrCodePix(conta!!.NR_CONTA) //call web server Para pegar QR Code de PIX se houver
                // Results are handled on Dispatchers.Main because they touch views and dialogs.
                GlobalScope.launch(Dispatchers.Main) {
                    dialog.dismiss() // close progress dialog
                    try {
                        // QR data is parsed only when the request reported no error; a parse
                        // failure is only logged and does not stop the item list from loading.
                        if (response_qr_code.msg_erro == "") {
                            val jsonObject = JSONObject(response_qr_code.body).getJSONArray("result").getJSONObject(0)
                            setQrCodePix(jsonObject)
                            // Makes onCreateOptionsMenu run again now that strQrCodePix may be
                            // set, so the PIX item can appear.
                            invalidateOptionsMenu()
                        }
                    }
                    catch (e:Exception){
                        Log.e("QRCODE","An exception occurred: "+e.message)
                    }

                    // Only the items response is checked for failure; a bad attendants response
                    // shows up as a parse exception caught below.
                    if (!response.result){
                        AndroidUtils().alertDialog(selfContext,"Erro",response.msg_erro, "")
                    }
                    else {
                        try {
                            // The payload is expected under result[0] as an array of rows.
                            val jsonArray_atendentes = JSONObject(response_atendentes.body).getJSONArray("result").getJSONArray(0)
                            // Attendants are set first because setContasItens reads
                            // list_atendentes to attach them to each item.
                            setAtendentes(jsonArray_atendentes)
                            val jsonArray = JSONObject(response.body).getJSONArray("result").getJSONArray(0)
                            // Keeps only the rows whose IN_SITUACAO equals "AB" before building
                            // the items.
                            val jsonArrayConsumo = OrderUtils.filterJsonArray(jsonArray,"IN_SITUACAO","AB")
                            setContasItens(jsonArrayConsumo)

                            // getContaItens returns an empty list when nothing was built, so the
                            // adapter always gets a non-null list.
                            list_conta_itens = getContaItens()

                            // configurar lista de itens
                            val recyclerViewContaItens = findViewById<RecyclerView>(R.id.recyclerview_conta_itens)
                            recyclerViewContaItens.layoutManager =
                                LinearLayoutManager(selfContext, RecyclerView.VERTICAL, false)
                            findViewById<RecyclerView>(R.id.recyclerview_conta_itens).adapter =
                                ContaItensAdapter(list_conta_itens!!)

                            // torna visivel o container da conta
                            findViewById<LinearLayout>(R.id.linear_container_conta_detalhes).visibility = View.VISIBLE
                        }
                        catch (e:Exception) {
                            AndroidUtils().alertDialog(selfContext,"Alerta","Algo deu errado: "+e.message, "")
                        }
                    }
                }
            }
        }

        // configura o botão para mover para fechamento da conta
        val btn: Button =findViewById(R.id.btn_fechar_conta)
        btn.setOnClickListener { v ->
            if (MainController.global_login_success) {
                // When IN_CONFERENCIA_FECHAMENTO is "S", a conference is printed before payment
                // opens.
                if(MainController.global_application.global_terminal_parameters?.IN_CONFERENCIA_FECHAMENTO == "S"){
                    val dialogLoader = SpotsDialog.Builder()
                        .setContext(selfContext)
                        .setMessage("Imprimindo conferncia...")
                        .setTheme(R.style.custom_spots_dialog)
                        .setCancelable(false)
                        .build()
                    // With IN_INFORMA_QT_PESSOAS set to "S", the number of people is asked for
                    // before printing; otherwise 1 is used.
                    if (MainController.global_application.global_terminal_parameters?.IN_INFORMA_QT_PESSOAS == "S"){
                        val builder = AlertDialog.Builder(selfContext)
                        builder.setTitle("Quantidade de pessoas")
                        builder.setCancelable(false)

                        // Set up the input
                        val linearLayout = LinearLayout(selfContext)
                        linearLayout.orientation = LinearLayout.VERTICAL

                        val input = EditText(selfContext)
                        input.hint = "Quantidade"
                        input.imeOptions = 5
                        input.inputType = InputType.TYPE_CLASS_NUMBER
                        input.requestFocus()
                        // Tapping the field clears the default value so a new number can be typed.
                        input.setOnClickListener {
                            input.setText("")
                        }
                        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                        lp.setMargins(50,0,50,0)
                        input.layoutParams = lp
                        input.setText("1")

                        linearLayout.addView(input)
                        builder.setView(linearLayout)
                        // Set up the buttons
                        builder.setNegativeButton("Cancelar") { _: DialogInterface, _: Int ->
                            Toast.makeText(selfContext,"Operação cancelada", Toast.LENGTH_SHORT).show()
                            hideKeyboard()
                        }
                        builder.setPositiveButton("Confirmar") { _: DialogInterface, _: Int ->
                            val clientQt = input.text.toString().toIntOrNull() ?: 1
                            dialogLoader.show()
                            hideKeyboard()
                            startPrinterProcess(dialogLoader,clientQt)
                        }

                        builder.show()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // SHOW_FORCED opens the keyboard with the dialog so the quantity can be
                        // typed at once.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
                    }
                    else {
                        // The quantity prompt is skipped and 1 person is used for the conference.
                        dialogLoader.show()
                        startPrinterProcess(dialogLoader,1)
                    }
                }
                else {
                    // Without conference printing, payment opens directly with the account in the
                    // "conta" extra.
                    val intent = Intent(selfContext, PaymentActivity::class.java) // transferir o objeto da conta para payment
                    intent.putExtra("conta", conta)
                    startActivityForResult(intent,1)
                }
            }
            else {
                val context: Context = this
                val builder = AlertDialog.Builder(context)
                val intent = Intent(context, LoginActivity::class.java)
                builder.setTitle("Alerta")
                    .setMessage("Erro ao iniciar o pagamento, informe novamente sua senha")
                    .setPositiveButton("OK", null)
                    .setOnDismissListener {
                        startActivity(intent)
                        finish()
                    }
                    .show()
            }
        }

        val qt = MainController.global_application.global_terminal_id_071
        // The button is hidden when the attendant may not receive payments or the terminal id is
        // 0.
        if (MainController.global_application.global_atendente_pagamento == "N" || qt == 0) btn.visibility = View.GONE // esconder botão se usuário não pode receber pagamentos

        // Para preenchar dados sobre os valores se houver opção de usar taxa de servico na empresa
        val valor = (conta!!.VL_VENDA + (conta!!.VL_VENDA * 0.10)).toFloat()
        val tip = (conta!!.VL_VENDA * 0.10).toFloat()


        val textPaymentVal = findViewById<TextView>(R.id.text_payment_value)
        val textPaymentValtip = findViewById<TextView>(R.id.text_payment_value_tip)
        val textPaymentValtotal = findViewById<TextView>(R.id.text_payment_value_total)

       // Fee lines are shown only when the company's IN_TAXA_SERVICO is "S"; otherwise the total
       // equals the item value.
       if  ( MainController.global_application.global_empresa!!.IN_TAXA_SERVICO == "S") {
           // "%1$12s" right-aligns the formatted amount in 12 characters so the amounts line up
           // under each other.
           val valItens: String = "%1\$12s".format(Mask.currencyWithoutBrl(conta!!.VL_VENDA))
           textPaymentVal.text = "Valor dos Itens: $valItens"
           // Only the label differs: a fee that is not mandatory is marked as optional, and the
           // total includes it in both cases.
           if  (MainController.global_application.global_empresa!!.IN_TAXA_SERVICO_OBRIGATORIA == "S"){
               val textTaxa: String = "%1\$12s".format(Mask.currencyWithoutBrl(tip))
               textPaymentValtip.text = "Taxa de Serviço: $textTaxa"
           }
           else {
               val textTaxa: String = "%1\$12s".format(Mask.currencyWithoutBrl(tip))
               textPaymentValtip.text = "Taxa de Serviço: $textTaxa (Opcional)"
           }
           val valTotal: String = "%1\$12s".format(Mask.currencyWithoutBrl(valor))
           textPaymentValtotal.text = "VALOR TOTAL    : $valTotal"
           textPaymentVal.visibility = View.VISIBLE
           textPaymentValtip.visibility = View.VISIBLE
        } else {
            textPaymentVal.visibility = View.GONE
            textPaymentValtip.visibility = View.GONE
            val valItens: String = "%1\$12s".format(Mask.currencyWithoutBrl(conta!!.VL_VENDA))
            textPaymentValtotal.text = "VALOR TOTAL    : $valItens"
        }

        // The lock request runs in the background on every resume and its result is only logged.
        GlobalScope.launch {
            Log.d("LOCK ORDER",lockOrder().result.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_print_conferencia, menu)
        // The PIX item is made visible only for attendants who cannot receive payments and only
        // once a PIX string has been loaded. This relies on the invalidateOptionsMenu call in
        // onResume, because the first inflation happens before the QR data arrives.
        if (MainController.global_application.global_atendente_pagamento == "N" && strQrCodePix != ""){
            menu?.getItem(0)?.isVisible = true
        }
        return true
    }

    /**
     * Manipulador de eventos para os itens do menu.
     * @param item O item de menu selecionado.
     * @return Verdadeiro se o item foi manipulado, falso caso contrário.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var retValue = true
        when (item.itemId) {
            // Opens ContaImpressoras with the account so the user can choose where to print.
            R.id.print_conferencia -> {
                // Inicia a atividade ContaImpressoras para imprimir conferência
                val intent = Intent(this, ContaImpressoras::class.java)
                intent.putExtra("conta", conta)
                startActivity(intent)
            }
            // Builds a dialog showing the PIX amounts and offering a plain QR, a QR with the fee,
            // or cancel, depending on useMandatoryTax and useTax.
            R.id.pix_conferencia -> {
                val context: Context = this
                val mIv = ImageView(context)
                val mWriter = MultiFormatWriter()
                val mEncoder = BarcodeEncoder()
                val mBuilder = AlertDialog.Builder(context)
                val mBuilder2 = AlertDialog.Builder(context)
                mBuilder.setTitle("Pagamento via QR Code com PIX")
                var message = "Valor total dos itens: ${Mask.currency(valueQrCodePix)}"
                // The fee amount is added to the message only when the server reports taxa_servico
                // "S".
                if(useTax == "S"){
                    message += "\n\nValor total com a taxa de serviço: ${Mask.currency(valueQrCodePixTaxa)}"
                }
                mBuilder.setMessage(message)
                // The plain QR is offered only when the fee is not mandatory; any value other than
                // "N" hides this button.
                if (useMandatoryTax == "N") {
                    mBuilder.setPositiveButton("QR Code") { _: DialogInterface, _: Int ->
                        val dialog2 = SpotsDialog.Builder()
                            .setContext(selfContext)
                            .setMessage("Gerando QR Code...")
                            .setCancelable(false)
                            .build()
                        dialog2.show()

                        // The payload is encoded as a 700x700 QR matrix and turned into a bitmap
                        // for the shared ImageView.
                        val mBitMatrix = mWriter.encode(strQrCodePix, BarcodeFormat.QR_CODE, 700, 700)
                        val mBitmap = mEncoder.createBitmap(mBitMatrix)
                        mIv.setImageBitmap(mBitmap)

                        mBuilder2.setTitle("Escaneie e pague pelo seu celular")
                        mBuilder2.setNeutralButton("Fechar") { _: DialogInterface, _: Int ->
                            dialog2.dismiss()
                        }

                        // A new dialog is created from mBuilder2 for each press and shows the
                        // ImageView that holds the bitmap.
                        val createDiv = mBuilder2.create()
                        createDiv.setView(mIv)
                        dialog2.dismiss()
                        createDiv.show()
                    }
                }
                // The QR that includes the fee is offered only when taxa_servico is "S".
                if (useTax == "S") {
                    mBuilder.setNegativeButton("QR Code com Taxa de Serviço") { _: DialogInterface, _: Int ->
                        val dialog2 = SpotsDialog.Builder()
                            .setContext(selfContext)
                            .setMessage("Gerando QR Code...")
                            .setCancelable(false)
                            .build()
                        dialog2.show()

                        val mBitMatrix = mWriter.encode(strQrCodePixTaxa, BarcodeFormat.QR_CODE, 700, 700)
                        val mBitmap = mEncoder.createBitmap(mBitMatrix)
                        mIv.setImageBitmap(mBitmap)

                        mBuilder2.setTitle("Escaneie e pague pelo seu celular")
                        mBuilder2.setNeutralButton("Fechar") { _: DialogInterface, _: Int ->
                            dialog2.dismiss()
                        }

                        val createDiv = mBuilder2.create()
                        createDiv.setView(mIv)
                        dialog2.dismiss()
                        createDiv.show()
                    }
                }
                mBuilder.setNeutralButton("Cancelar") { _: DialogInterface, _: Int ->
                    Toast.makeText(this, "Operação cancelada.", Toast.LENGTH_SHORT).show()
                }

                val mDiv = mBuilder.create()
                mDiv.show()
            }
            android.R.id.home -> {
                // Volta à atividade anterior
                onBackPressed()
            }
            else -> {
                // Other items go to the superclass, whose return value is passed back.
                retValue = super.onOptionsItemSelected(item)
            }
        }

        return retValue
    }

    /**
     * Obtém os itens da conta Web Server para uma determinada conta.
     * @param idDm006 O ID da conta para a qual os itens devem ser obtidos.
     * @return OResultado da obtenção dos itens da conta Web Server.
     */
    private fun getItensWebServer(idDm006: Int): ResultWebServer {
        // Obtém os itens da conta Web Server para a conta especificada
        val url = MainController.global_application.global_url + "fprg_ConferenciaItensJSON/" + MainController.global_application.global_empresa!!.ID_DM000 +"/" + idDm006 +"/" + MainController.global_application.global_imei + "/"
        // The URL carries the company id, the account id and the device IMEI, and ends with a
        // trailing slash.
        Log.d("URL",url.toString())
        // The request blocks the calling thread; onResume calls it from a background coroutine.
        return WebServer().get(url)
    }

    private fun getAtendentesWebServer(idDm006: Int): ResultWebServer {
        // Obtém os atendentes da conta Web Server para a conta especificada
        val url = MainController.global_application.global_url + "fprg_ConferenciaAtendentesJSON/" + MainController.global_application.global_empresa!!.ID_DM000 +"/" + idDm006 +"/" + MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    /**
     * Obtém o QR Code da conta Web Server para uma conta especificada pelo número de conta.
     * @param accountId O número da conta para a qual o QR Code deve ser obtido.
     * @return O resultado da obtenção do QR Code da conta Web Server.
     */
    private fun getQrCodePix(accountId: Int): ResultWebServer {
        // Obtém o QR Code da conta Web Server para a conta especificada
        val url = MainController.global_application.global_url + "fprg_StringQRCodePix/" + MainController.global_application.global_empresa!!.ID_DM000 +"/" + accountId
        // Unlike the item and attendant requests, this one is keyed by the account number
        // (NR_CONTA), not ID_DM006.
        return WebServer().get(url)
    }

    /**
     * Copies the PIX payloads, amounts and fee flags from the first result object. getString and
     * getDouble throw when a key is missing, so fields assigned before the failing key keep their
     * new values. The exception is then caught in onResume.
     */
    private fun setQrCodePix(data:JSONObject) {
        this.strQrCodePix = data.getString("pix")
        this.strQrCodePixTaxa = data.getString("pix_taxa")
        this.valueQrCodePix = data.getDouble("pix_valor").toFloat()
        this.valueQrCodePixTaxa = data.getDouble("pix_valor_taxa").toFloat()
        this.useTax = data.getString("taxa_servico")
        this.useMandatoryTax = data.getString("taxa_obrigatoria")
    }
    /**
     * Define os itens da conta a partir de um array JSON.
     * @param json O array JSON contendo os itens da conta.
     * @throws Exception Caso ocorra um erro ao definir os itens da conta.
     */
    private fun setContasItens(json : JSONArray){
        try {
            list_conta_itens_web_server = ArrayList()
            if (json.length()>0) {
                // The range 0..length-1 visits each row once; the length check above skips the
                // loop for an empty array.
                for (i in 0..(json.length()-1)){
                    var contaItens: ContaItens?
                    val jsonObject = json.getJSONObject(i)
                    val cd_item = jsonObject.optInt("CD_ITEM")
                    val ds_item = jsonObject.optString("DS_ITEM")
                    val in_situacao = jsonObject.optString("IN_SITUACAO")
                    val qt_venda_item = jsonObject.optDouble("QT_VENDA_ITEM")
                    val ds_complemento = jsonObject.optString("DS_COMPLEMENTO")
                    val vl_venda_item_total = jsonObject.optDouble("VL_VENDA_ITEM_TOTAL")
                    val filtrados: ArrayList<AtendenteConta> = ArrayList()
                    if (list_atendentes != null) {
                        if (list_atendentes!!.size > 0 )  {
                            filtrados.addAll(list_atendentes!!.filter { it.CD_ITEM == cd_item })
                            contaItens = ContaItens(
                                cd_item,
                                ds_item,
                                in_situacao,
                                qt_venda_item.toFloat(),
                                ds_complemento,
                                vl_venda_item_total.toFloat(),
                                filtrados
                            )
                            list_conta_itens_web_server!!.add(contaItens)
                        }

                    }
                }
            }
        }
        catch (e:Exception){
            // The exception is rethrown with only its message, which onResume shows in the "Algo
            // deu errado" alert.
            throw Exception(e.message.toString())
        }
    }

    /**
     * Obtém a lista de itens da conta.
     * @return A lista de itens da conta.
     */
    fun getContaItens(): ArrayList<ContaItens> {
        // Retorna a lista de itens da conta
        if (list_conta_itens_web_server != null) {
            if (list_conta_itens_web_server!!.size > 0 )
                return this.list_conta_itens_web_server!!
        }
        return ArrayList<ContaItens>()
    }

    /**
     * Define os atendentes da conta a partir de um array JSON.
     * @param json O array JSON contendo os dados dos atendentes.
     * @throws Exception Caso ocorra um erro ao definir os atendentes da conta.
     */
    private fun setAtendentes(json : JSONArray){
        try {
            list_atendentes = ArrayList()
            if (json.length()>0) {
                for (i in 0..(json.length()-1)){
                    var conta: AtendenteConta?
                    val jsonObject = json.getJSONObject(i)
                    val hr_pedido = jsonObject.optString("HR_PEDIDO")
                    val nm_atendente = jsonObject.optString("NM_ATENDENTE")
                    val cd_item = jsonObject.optInt("CD_ITEM")
                    val nr_conta = jsonObject.optInt("NR_CONTA")
                    val qt_venda_item_total = jsonObject.optDouble("QT_VENDA_ITEM")


                    conta = AtendenteConta(
                        hr_pedido,
                        nm_atendente,
                        cd_item,
                        nr_conta,
                        qt_venda_item_total.toFloat()
                    )
                    list_atendentes!!.add(conta)
                }
            }
        }
        catch (e:Exception){
            // The exception is rethrown with only its message and reaches the catch in onResume,
            // which shows it in an alert.
            throw Exception(e.message.toString())
        }
    }

}
