/*
 * Runs one card payment through the SiTef client app and then records it. onCreate reads the
 * PaymentController, the optional refund and the Conta from the launching intent. It then builds a
 * CLISITEF intent with the amount, date, time, modality and a server address chosen by network
 * type, and starts it for a result. onActivityResult turns the returned CODRESP into a status
 * text: an approved result prints the establishment receipt, offers the customer copy and calls
 * success(), while any other result returns to PaymentActivity after five seconds or on tap.
 * success() either stores the payment in the global list (operation type "E") or posts it to the
 * backend, then reopens PaymentActivity and finishes.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.utils.PaymentUtils
import br.com.telsalix.sgbr3.utils.PrinterSicredi
import br.com.telsalix.sgbr3.utils.WebServer

import java.io.Serializable
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import stone.database.transaction.TransactionObject

class PaymentSicrediActivity : BaseActivity() {
    private lateinit var paymentStatusText: TextView
    private lateinit var txtPayDesc : TextView
    private lateinit var textLinearPaymentCancel: TextView
    private var paymentUtils: PaymentUtils? = null
    private var paymentSuccess: Boolean = false
    /**
     * Set from the launching intent in onCreate and handed back to PaymentActivity, together with
     * order, whenever this screen leaves.
     */
    var paymentController : PaymentController? = null
    private var paymentRefund : PaymentMade? = null
    var order : Conta? = null
    private var printer: PrinterSicredi? = null
    /**
     * Main-looper handler that carries only the delayed return posted after a non-approved result;
     * cancelPaymentEvent and onDestroy clear it, so the return cannot fire after the screen is
     * gone or run a second time.
     */
    private val retryHandler = Handler(Looper.getMainLooper())



    /**
     * Returns false only when the active network is cellular and not Wi-Fi. Wi-Fi is tested first,
     * so a device with both reports true, and Ethernet, other transports or no active network also
     * give true. onCreate uses the result to pick which SiTef address to send.
     */
    private fun handleTLSConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

        return if (networkCapabilities != null) {
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    true // Conexão WiFi
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    false // Conexão móvel (4G, 3G, etc.)
                }
                else -> {
                    true // Ethernet e outros tipos de conexão
                }
            }
        } else {
            true // Sem conexão ou sem capacidades de rede
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_sicredi)
        val context: Context = this
        printer = PrinterSicredi(context)
        paymentUtils = PaymentUtils()
        // Hide the action bar
        supportActionBar?.hide()
        // Maximize the window immersively
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Hide the navigation bar in immersive mode
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                )

        // The extras are read with !!, so launching without any extras throws; a missing "payment"
        // leaves paymentController null, and the !! on the next check then throws.
        if (intent.extras!!.getSerializable("payment") != null) {
            paymentController = (intent.extras!!.getSerializable("payment") as PaymentController)
        }

        // The refunded PaymentMade is loaded only when the controller is marked as a refund.
        if (paymentController!!.refund) {
            if (intent.extras!!.getSerializable("payment_refund") != null) {
                paymentRefund = (intent.extras!!.getSerializable("payment_refund") as PaymentMade)
            }
        }

        if (intent.extras!!.getSerializable("account") != null) {
            order = (intent.extras!!.getSerializable("account") as Conta)
        }

        textLinearPaymentCancel = findViewById(R.id.text_cancel_payment_si)
        textLinearPaymentCancel.setOnClickListener(fun(_: View) {
            cancelPaymentEvent()
        })

        paymentStatusText = findViewById(R.id.text_status_sicredi)
        paymentStatusText.text = "INICIANDO TRANSAÇÃO..."

        txtPayDesc = findViewById(R.id.text_mode_sicredi)
        txtPayDesc.text = paymentController!!.paymentDesc

        val now = Date()
        // Amount in cents as a whole number, e.g. a paymentValue of 12.5 becomes 1250 and is sent
        // as "1250".
        val valor = Math.round(paymentController!!.paymentValue * 100)

        // Both strings come from the same Date, so the eight-digit date and six-digit time
        // describe one instant.
        val data = java.text.SimpleDateFormat("yyyyMMdd").format(now)
        val hora = java.text.SimpleDateFormat("HHmmss").format(now)
        // The coupon number is the current epoch time in milliseconds, sent as a string.
        val numeroCupom = System.currentTimeMillis()
        val restricoes = "TransacoesHabilitadas="

        // Configuração do Intent
        val intent = Intent("br.com.softwareexpress.sitef.msitef.ACTIVITY_CLISITEF").apply {
            putExtra("empresaSitef", MainController.global_application.global_sitef_empresaSitef)  // Código da empresa
            putExtra("operador", MainController.global_application.global_sitef_operador)          // Código do operador
            putExtra("data", data)                           // Data atual formatada (yyyyMMdd)
            putExtra("hora", hora)                           // Hora atual formatada (HHmmss)
            putExtra("numeroCupom", numeroCupom.toString())        // Número do cupom único
            // This additional-transactions value is the one that stays for modalities other than 2
            // and 3.
            val restricoes2 = "TransacoesAdicionaisHabilitadas="
            putExtra("restricoes", restricoes2 + "8;3919")
            // For modality 2 or 3 the "restricoes" extra is put again with the
            // TransacoesHabilitadas prefix; Intent extras keep only the last value per key, so the
            // earlier value is replaced. Modality 3 also fixes the installment count to "1".
            when (paymentController!!.cdOperation) {
                2 -> putExtra("restricoes", restricoes + "16")
                3 -> {
                    putExtra("restricoes", restricoes + "26")
                    putExtra("numParcelas", "1")
                }
            }
            putExtra("modalidade", paymentController!!.cdOperation.toString())       // Modalidade de pagamento
            putExtra("valor", valor.toString())                    // Valor do pedido, com centavos
            // Takes the CNPJ of the first company in the global list; a null list or null entry
            // gives a null extra.
            putExtra("CNPJ_CPF", MainController.global_application.global_empresas?.get(0)?.CNPJ) // CNPJ da primeira empresa
            putExtra("timeoutColeta", "30")                 // Timeout de coleta em segundos
            putExtra("acessibilidadeVisual", "0")           // Controle para alto-contraste

            // The external address and comExterna 1 are used unless handleTLSConnection reports a
            // cellular-only link. comExterna is put as an Int, while the other extras here are
            // Strings.
            if (handleTLSConnection(context)) { // Wi-Fi, Ethernet ou outra conexão
                Log.e("SICREDI", "Conexão WiFi ou Ethernet")
                putExtra("comExterna", 1)
                putExtra("enderecoSitef", MainController.global_application.global_sitef_enderecoSitefExterno)
            } else { // Possui APENAS conexão móvel (4G/3G)
                putExtra("comExterna", 0)
                putExtra("enderecoSitef", MainController.global_application.global_sitef_enderecoSitef)
            }

            putExtra("cnpj_automacao", MainController.global_application.global_sitef_cnpj_automacao)     // CNPJ da automação
        }

        // Request code 1; the reply arrives in onActivityResult, which checks neither requestCode
        // nor resultCode.
        startActivityForResult(intent, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val receiptEstab: String
        val customerData: String
        val resultCodeInt: Int
        // When data is null or carries no extras, the code falls back to empty receipts and code
        // 101.
        val extras = data?.extras

        if (extras != null) {

            // Each key is read with !!, so a reply whose extras lack VIA_ESTABELECIMENTO,
            // VIA_CLIENTE or CODRESP throws, and a non-numeric CODRESP throws on toInt.
            receiptEstab = extras.getString("VIA_ESTABELECIMENTO")!!

            customerData = extras.getString("VIA_CLIENTE")!!

            resultCodeInt = extras.getString("CODRESP")!!.toInt()

        } else { // Sem dados de retorno
            receiptEstab = ""
            customerData = ""
            resultCodeInt = 101
        }

        Log.e("SICREDI", receiptEstab)

        val resultCode = CliSiTefResult.fromCode(resultCodeInt)

        // The views are looked up again by the same ids that were bound in onCreate.
        paymentStatusText = findViewById(R.id.text_status_sicredi)
        textLinearPaymentCancel = findViewById(R.id.text_cancel_payment_si)
        // The status shows the code's description in upper case; only the integer code decides the
        // branch below.
        paymentStatusText.text = resultCode.getDescription().uppercase()

        // Código 0: transação aprovada
        if (resultCodeInt == 0) {
            textLinearPaymentCancel.visibility = View.GONE
            // The establishment copy prints before the dialog, so it is printed whatever the
            // answer about the customer copy.
            printer?.printReceipt(receiptEstab)
            // Both buttons end in success(), so an approved transaction is recorded whether or not
            // the customer copy is printed.
            AlertDialog.Builder(this)
                .setTitle("IMPRIMIR RECIBO")
                .setMessage("DESEJA IMPRIMIR A VIA DO CLIENTE?")
                .setPositiveButton("SIM") { _, _ ->
                    printer?.printReceipt(customerData)
                    success()
                }
                .setNegativeButton("NÃO") { dialog, _ ->
                    dialog.dismiss()
                    success()
                }
                .show()
        } else {
            // The label becomes VOLTAR, and the same listener still calls cancelPaymentEvent, so a
            // tap returns at once instead of waiting.
            textLinearPaymentCancel.text = "VOLTAR"
            // After 5000 ms the screen returns to PaymentActivity on its own.
            retryHandler.postDelayed({
                cancelPaymentEvent()
            }, 5000)
        }
    }

    override fun onResume() {
        super.onResume()

        paymentSuccess = false
    }

    override fun onDestroy() {
        // Drops any pending delayed return so it does not run against a destroyed activity.
        retryHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns cancelPaymentEvent's value, always true, so up navigation counts as handled.
        return cancelPaymentEvent()
    }

    private fun cancelPaymentEvent(transactionObjectToCancel: TransactionObject? = null): Boolean {
        // Clears the delayed return first, so a manual tap followed by the timer cannot start
        // PaymentActivity twice.
        retryHandler.removeCallbacksAndMessages(null)
        if ((paymentController != null)) {
            // Return to the payment screen
            val newIntent = Intent(selfContext, PaymentActivity::class.java)
            // Passes back the same account and controller objects this screen received, under
            // "conta" and "payment".
            newIntent.putExtra("conta", order as Serializable)
            newIntent.putExtra("payment", paymentController as Serializable)
            // The new intent is both set as this activity's result and launched directly before
            // finish().
            setResult(RESULT_OK, newIntent)
            startActivityForResult(newIntent,1)
            finish()
        } else {
            // Reached only when no controller was loaded; the screen then stays open and shows the
            // error.
            Log.e("PAYMENT", "conta ou paymentController é nulo")
            paymentStatusText.text = "ERRO: INFORMAÇÕES DE CONTA OU PAGAMENTO NÃO ESTÃO DISPONÍVEIS"
        }
        return true
    }

    /**
     * Builds one payment record from the current controller and either queues it locally or posts
     * it, depending on the terminal's IN_TIPO_OPERACAO. Both paths end by reopening
     * PaymentActivity and finishing.
     */
    private fun success() {
        // Novo Endpoint
        val url = MainController.global_application.global_url + "%22fprg_InserePagamentoDm008JSON%22"+"/"+MainController.global_application.global_empresa!!.ID_DM000
        // Json que será enviado
        val jsonPostObj1 = JSONObject()
        jsonPostObj1.put("ID_DM006", paymentController!!.idDm006)
        jsonPostObj1.put("ID_DM010", paymentController!!.paymentIdDm010)

        // Formatar o número com duas casas decimais e substituir a vírgula por ponto
        val formattedPaymentValue = String.format("%.2f", paymentController!!.paymentValue)
        // String.format uses the default locale, which may write a decimal comma; replacing it
        // with a dot lets toFloat parse the text, e.g. 10.5 gives "10,50", then "10.50", then
        // 10.5.
        val formattedPaymentValue2 = formattedPaymentValue.replace(",", ".").toFloat()
        jsonPostObj1.put("VL_VENDA_PAGAMENTO", formattedPaymentValue2)

        val formattedTotalReceived = String.format("%.2f", paymentController!!.paymentValue)
        val formattedTotalReceived2 = formattedTotalReceived.replace(",", ".").toFloat()
        // VL_RECEBIDO is formatted the same way from the same paymentValue, and VL_TROCO is fixed
        // at 0.
        jsonPostObj1.put("VL_RECEBIDO", formattedTotalReceived2)

        jsonPostObj1.put("VL_TROCO", 0)
        jsonPostObj1.put("CD_TRANSACAO_PAGBANK", "")
        jsonPostObj1.put("ID_TRANSACAO_PAGBANK", "transactionId")
        jsonPostObj1.put("CD_TRANSACAO_PAGAMENTO", "")
        jsonPostObj1.put("ID_TRANSACAO_PAGAMENTO", "")
        jsonPostObj1.put("ID_DM011", MainController.global_application.global_atendente?.ID_DM011)
        jsonPostObj1.put("ID_DM071", MainController.global_application.global_terminal_id_071)
        jsonPostObj1.put("DS_IDENTIFICADOR_DM071", MainController.global_application.global_imei)
        jsonPostObj1.put("DS_FORMA_PAGAMENTO", paymentController!!.paymentDescStr)

        jsonPostObj1.put("transacoesHabilitadas", "7;8;3919")
        // Fora do modo de edição, informa se este é o pagamento final da conta
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO != "E") {
            Log.e("IN_PAGAMENTO_FINAL 1", paymentController!!.paymentValue.toString())
            Log.e("IN_PAGAMENTO_FINAL 2", paymentController!!.currentValue.toString())
            // A currentValue above paymentValue means a balance remains: current 100.00 with
            // payment 40.00 gives "N", while 40.00 with 40.00 gives "S". The flag is set only
            // outside mode "E".
            if (paymentController!!.currentValue > paymentController!!.paymentValue) {
                jsonPostObj1.put("IN_PAGAMENTO_FINAL", "N")
            } else {
                jsonPostObj1.put("IN_PAGAMENTO_FINAL", "S")
            }
        }

        // Adiciona o JSON a uma lista ou array para ser enviado pela API
        val jsonPostArray = JSONArray()
        jsonPostArray.put(jsonPostObj1)

        // The string body is taken here, so the merging done below in mode "E" does not change it.
        val jsonObj = jsonPostArray.toString()

        paymentStatusText.text = "SALVANDO DADOS DA TRANSAÇÃO"

        //Modo de edição apenas adiciona o item a lista de pagamentos, sem enviá-lo
        // para o backend
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            // Verifica se existe arquivo de pagamento
            if (MainController.global_application.global_payment_list.length() > 0) {
                    // Appends every object of each stored array after the new record, then
                    // replaces the list with one array holding them all, so [[a],[b]] becomes
                    // [[new, a, b]]. The account total is then reduced by paymentValue, e.g.
                    // 100.00 minus 40.00 leaves 60.00.
                    for (indice in 0 until MainController.global_application.global_payment_list.length()) {
                        val p = MainController.global_application.global_payment_list.getJSONArray(indice)
                        for (conteudo in 0 until p.length()) {
                            val item = p.getJSONObject(conteudo)
                            jsonPostArray.put(item)
                        }
                    }

                // Limpa a lista de pagamentos
                MainController.global_application.global_payment_list = JSONArray()

                // Adiciona o arquivo recem preenchido
                MainController.global_application.global_payment_list.put(jsonPostArray)
            } else {
                // Adiciona o arquivo de pagamento
                MainController.global_application.global_payment_list.put(jsonPostArray)
            }
            // Modo de edição apenas retorna para a tela de pagamento e não envia para o backend

            // Decrementa valor total da mesa pelo valor do pagamento
            MainController.global_application.global_vl_conta =
                (MainController.global_application.global_vl_conta!!.minus(paymentController!!.paymentValue))

            // Edit mode reopens PaymentActivity at once with the same account and controller, and
            // makes no backend call.
            val newIntent = Intent(selfContext, PaymentActivity::class.java)
            newIntent.putExtra("conta", order as Serializable?)
            newIntent.putExtra("payment", paymentController as Serializable?)
            setResult(RESULT_OK, intent)
            startActivityForResult(newIntent,1)
            finish()

        } else {
            // Aqui enviará o json para o backend para confirmar o pagamento
            GlobalScope.launch {
                // Runs in GlobalScope on a background dispatcher. The post's response is not read,
                // and the navigation below follows once the call returns.
                WebServer().post(url, jsonObj)

                val newIntent = Intent(selfContext, PaymentActivity::class.java)
                newIntent.putExtra("conta", order as Serializable?)
                newIntent.putExtra("payment", paymentController as Serializable?)
                setResult(RESULT_OK, intent)
                startActivityForResult(newIntent,1)
                finish()
            }

        }
    }
}
