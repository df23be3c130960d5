/*
 * Runs one card sale or refund on the payment terminal through the PlugPag SDK, then records or
 * removes that payment, either in an in-memory list or on the server. onCreate reads the
 * PaymentController, the optional PaymentMade refund and the Conta from the intent. startPayment
 * then asks the SDK to initialize and activate the pinpad, and this activity is the listener for
 * every callback. After activation succeeds, onSuccess(PlugPagInitializationResult) starts either
 * a void or a payment, and onSuccess(PlugPagTransactionResult) then calls sendPaymentData or one
 * of the removal methods. onPaymentProgress keeps the latest event code in paymentState and
 * paymentSuccess, which cancelPaymentEvent checks before aborting. A terminal IN_TIPO_OPERACAO of
 * "E" keeps payments in MainController's global_payment_list and global_vl_conta instead of
 * posting them.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.NumberUtils
import br.com.telsalix.sgbr3.utils.RemoteLog
import br.com.telsalix.sgbr3.utils.WebServer
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagActivationData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPaymentData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagVoidData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAbortListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagActivationListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener

import java.text.DecimalFormat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the three PlugPag listener interfaces and LifecycleObserver itself, so each SDK call
 * passes this, and the callbacks arrive as overloads of onError and onSuccess told apart only by
 * parameter type.
 */
class PaymentPagBankActivity : BaseActivity()  , PlugPagActivationListener,
    PlugPagPaymentListener,  PlugPagPrinterListener ,LifecycleObserver{
    private val log = RemoteLog("PaymentPagBankActivity",this)
    /**
     * Built only for a sale in startPayment; a refund leaves it null and never reads it.
     */
    private var paymentData : PlugPagPaymentData? = null
    /**
     * Taken from the "payment" extra and dereferenced with !! on every path, so the screen needs
     * that extra; it is passed on unchanged to the next screen.
     */
    var paymentController : PaymentController? = null
    /**
     * Set only for a refund whose "payment_refund" extra exists; it supplies the code and id for
     * the void, the amount added back in mode "E" and ID_DM008 for removal on the server.
     */
    private var paymentRefund : PaymentMade? = null
    var conta : Conta? = null
    /**
     * Holds the last eventCode from onPaymentProgress other than -2 and 5; it starts at 0 and is
     * reset to 0 after a sale is recorded, and cancelPaymentEvent allows an abort only for 0, 4,
     * 5, 8, 19 and 23.
     */
    var paymentState : Int = 0
    /**
     * Set when eventCode 18 arrives and cleared in onResume; while it is true, cancelPaymentEvent
     * refuses to abort.
     */
    private var paymentSuccess : Boolean = false

    private lateinit var mPlugPag: PlugPag

    private lateinit var paymentStatusText: TextView
    private lateinit var textLinearPaymentDetails: TextView
    private lateinit var txtPayDesc:TextView
    private lateinit var txtValue:TextView

    /**
     * Loaded in onCreate and again in onResume; it supplies CD_ATIVACAO_POS, ID_DM071 and
     * IN_TIPO_OPERACAO and is dereferenced with !!.
     */
    private var terminalData: TerminalParameters? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_pagbank)
        supportActionBar?.hide()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Esconde a barra de navegação do sistema inclusive após sair do onCreate
        window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE

        // Observes the whole process, not this activity, so onEnterBackground runs when the app as
        // a whole stops; onDestroy removes the observer again.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Lifts StrictMode thread checks for the main thread, so blocking calls made on it are not
        // flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        terminalData = MainController.getTerminalParameters(selfContext)

        textLinearPaymentDetails = findViewById(R.id.text_cancel_payment_st);

        val context : Context = this

        mPlugPag = PlugPag(context)

        // The extra is read twice, once to test it and once to cast it; the cast throws
        // ClassCastException if the value is not a PaymentController.
        if(intent.extras?.getSerializable("payment") != null){
            paymentController = intent.extras?.getSerializable("payment") as PaymentController
        }

        // With no "payment" extra, paymentController is still null here and !! throws, so the
        // screen cannot open without it.
        if(paymentController!!.refund){
            if (intent.extras?.getSerializable("payment_refund") != null) {
                paymentRefund = intent.extras?.getSerializable("payment_refund") as PaymentMade
            }
        }

        // Read from the "account" key, while the next screens receive it under "conta".
        if(intent.extras?.getSerializable("account") != null){
            conta = intent.extras?.getSerializable("account") as Conta
        }

        txtValue = findViewById(R.id.text_valor_estorno)
        txtPayDesc = findViewById(R.id.text_modo_cartao)

        txtPayDesc.text = paymentController!!.paymentDesc
        // A refund shows neither amount nor description, because the void is identified only by
        // the transaction code and id.
        if(paymentController!!.refund){
            txtValue.visibility = View.GONE
            txtPayDesc.visibility = View.GONE
        }else{
            txtValue.text = Mask.currency(paymentController!!.paymentValue)
            txtValue.visibility = View.VISIBLE
            txtPayDesc.visibility = View.VISIBLE
        }
        log.sendLog("onCreate::startPayment")

        paymentStatusText = findViewById(R.id.text_status_cartao)
        paymentStatusText.text = "INICIANDO TRANSAÇÃO..."

        // Only starts activation; the sale or void itself begins in
        // onSuccess(PlugPagInitializationResult).
        startPayment(context);

        // With onBackPressed blocked, this text is the user's way out, and cancelPaymentEvent
        // decides whether a tap does anything.
        textLinearPaymentDetails.setOnClickListener{
            log.sendLog("textLinearPaymentDetails::cancelPaymentEvent")
            cancelPaymentEvent()
        }
    }

    /**
     * Reapplies the full-screen flags whenever the window regains focus, using sticky immersive
     * mode so that system bars the user swipes in hide again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView: View = window.decorView
        if (hasFocus) {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Runs on the first show and on every return; clearing paymentSuccess here means a later
     * cancel is judged by paymentState alone.
     */
    override fun onResume() {
        super.onResume()
        paymentSuccess = false
        // When the global login flag is false, dismissing the dialog, by OK or otherwise, opens
        // LoginActivity and closes this screen.
        if(!MainController.global_login_success){
            val builder : AlertDialog.Builder = AlertDialog.Builder(this)

            val loginActivity = Intent(this, LoginActivity::class.java);
            builder.setTitle("Alerta")
                .setMessage("Erro ao iniciar o pagamento, informe novamente sua senha")
                .setPositiveButton("OK", null)
                .setOnDismissListener{ dialog ->
                    startActivity(loginActivity)
                    finish();
                }
                .show()
        }
        terminalData = MainController.getTerminalParameters(selfContext)

    }
    override fun onDestroy() {
        // Removed before super, so process stops after this point no longer show the dialog for
        // this activity.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }
    /**
     * Does not call super, so back never leaves the screen; it only shows a toast and logs.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Aguarde finalizar a operação!", Toast.LENGTH_SHORT).show()
        log.sendLog("onBackPressed: action bar")
    }
    /**
     * For a sale, prepares paymentData; for either kind, starts pinpad activation with the
     * terminal's CD_ATIVACAO_POS and this as the activation listener.
     */
    private fun startPayment(context : Context) {
        if(!paymentController!!.refund){
            // Values below 1 format with no leading digit, e.g. 0.5 gives ",50" or ".50", which
            // still strips to 50 cents; both separators are removed, so the default locale does
            // not matter.
            val paymentValor = paymentController!!.paymentValue

            // 12.5 formats as "12,50" (or "12.50") and becomes 1250, the amount in cents that
            // PlugPagPaymentData expects.
            val paymentValorFormated      = DecimalFormat("#.00").format(paymentValor)
            //Capture do Pagamento

            paymentData  = PlugPagPaymentData(paymentController!!.cdOperation!!,
                Integer.parseInt(paymentValorFormated.replace(",","").replace(".","")), //Número inteiro para valor (Ex: R$1,00 = 100)
                1,
                1, //Número inteiro para parcelamento (parcela única = 1)
                paymentController!!.idDm006.toString(), //Identificação do pedido
                true //Define se imprime o recibo do cliente via API
            )
        }
        // Throws here if terminal parameters were not loaded, before anything is sent to the SDK.
        val cd_ativacao_pos = terminalData!!.CD_ATIVACAO_POS
        //Chamada que inicializa o uso do SDK
        mPlugPag.doAsyncInitializeAndActivatePinpad(PlugPagActivationData(cd_ativacao_pos), this)

    }

    /**
     * The action bar is hidden in onCreate, but navigate-up still goes through the same cancel
     * rules.
     */
    override fun onSupportNavigateUp(): Boolean {
        return cancelPaymentEvent()
    }

    /**
     * Returns false and does nothing when paymentState is outside the listed states or
     * paymentSuccess is set; otherwise it requests an abort and leaves for the next screen,
     * returning true. Example: after events 4 then 18, paymentState is 18, so the tap is ignored.
     */
    private fun cancelPaymentEvent() : Boolean{
        log.sendLog("cancelPaymentEvent: " + paymentState)
        // Estados em que o pagamento ainda pode ser cancelado
        when (paymentState) {
            0-> {}
            4-> {}
            5-> {}
            8-> {}
            19-> {}
            23-> {}
            else -> return false
        }
        if(paymentSuccess)
            return false
        // The abort is asynchronous and its outcome is only logged; the navigation below neither
        // waits for it nor depends on it.
        try{
            mPlugPag.asyncAbort(object : PlugPagAbortListener {
                override fun onAbortRequested(isPaymentAborted: Boolean) {
                    Log.e("PAYMENT onAbortRequested", isPaymentAborted.toString()    )
                }
                override fun onError(errorMessage: String) {
                    Log.e("PAYMENT onError", errorMessage )
                }
            });
        }catch (e:Exception){
            Log.e("PAYMENT BACK", e.toString()  )
        }
        log.sendLog("cancelPaymentEvent:" + paymentState + " -> PaymentActivity")

        val paymentActivity = Intent(selfContext, PaymentActivity::class.java);
        val paymentsActivity = Intent(selfContext, PaymentsActivity::class.java);

        // A refund goes to PaymentsActivity and this screen stays on the back stack, because
        // finish is not called, unlike the sale path below.
        if(paymentController!!.refund){
            paymentsActivity.putExtra("conta",this.conta)
            paymentsActivity.putExtra("payment",paymentController)
            setResult(RESULT_OK, intent)
            startActivityForResult(paymentsActivity,1);
            return true
        }

        // A sale returns to PaymentActivity with the same account and controller and closes this
        // screen.
        paymentActivity.putExtra("conta",this.conta)
        paymentActivity.putExtra("payment",paymentController)
        setResult(RESULT_OK, intent)
        startActivityForResult(paymentActivity,1);

        finish()
        return true
    }

    /**
     * Shows the SDK message in upper case; an empty message becomes "PROCESSANDO", and a null one
     * sets the text to null, so it shows empty.
     */
    override fun onActivationProgress(data: PlugPagEventData) {

        paymentStatusText.text = data.customMessage?.uppercase()
        if(data.customMessage == ""){
            paymentStatusText.text = "PROCESSANDO"
        }else{
            paymentStatusText.text = data.customMessage?.uppercase()
        }
    }

    /**
     * Activation failed: the message is shown, but, unlike the transaction error path, the cancel
     * text's visibility is left unchanged.
     */
    override fun onError(result: PlugPagInitializationResult) {
        Log.e("PAYMENT", result.errorMessage    )
        if(result.errorMessage == ""){
            paymentStatusText.text = "PROCESSANDO"
        }else{
            paymentStatusText.text = result.errorMessage.uppercase()
        }
    }

    /**
     * Second step of the flow: activation is done, so the void or payment is started with this as
     * the payment listener, and its result arrives in onSuccess or
     * onError(PlugPagTransactionResult).
     */
    override fun onSuccess(result: PlugPagInitializationResult) {
        if(result.errorMessage == ""){
            paymentStatusText.text = "PROCESSANDO"
        }else{
            paymentStatusText.text = result.errorMessage.uppercase()
        }
        if(paymentController!!.refund){
            Log.e("ESTORNO", paymentRefund!!.DS_FORMA_PAGAMENTO )
            Log.e("ESTORNO CD", paymentRefund!!.CD_TRANSACAO_PAGBANK )
            Log.e("ESTORNO ID", paymentRefund!!.ID_TRANSACAO_PAGBANK )

            //Fazer o processo de estorno do pagamento cancelado
            mPlugPag.doAsyncVoidPayment(PlugPagVoidData(
                paymentRefund!!.CD_TRANSACAO_PAGBANK,
                paymentRefund!!.ID_TRANSACAO_PAGBANK,
                true),this )

        }else{
            // paymentData was built in startPayment only for a sale, which is the only case that
            // reaches this branch.
            mPlugPag.doAsyncPayment(paymentData!!, this);//Chamada realizada para o processamento do pagamento

        }
        Log.d("onSuccess",result.errorMessage)

    }

    /**
     * A failed sale or void shows the SDK message and reveals the cancel text so the user can
     * leave.
     */
    override fun onError(transactionResult: PlugPagTransactionResult) {
        if(transactionResult.message == ""){
            paymentStatusText.text = "PROCESSANDO"
        }else{
            paymentStatusText.text = transactionResult.message?.uppercase()
        }
        textLinearPaymentDetails.visibility = View.VISIBLE
    }

    /**
     * Drives both the status text and the cancel rules. Example: events 4, -2 and 5 leave
     * paymentState at 4, while event 18 sets paymentSuccess and hides the cancel text.
     */
    override fun onPaymentProgress(eventData: PlugPagEventData) {

        paymentStatusText.text = eventData.customMessage?.uppercase()
        // An empty message is shown as "DIGITE A SENHA" and hides amount and description; any
        // other message shows them again, for a sale only.
        if(eventData.customMessage == ""){
            paymentStatusText.text = "DIGITE A SENHA"
            txtValue.visibility = View.GONE
            txtPayDesc.visibility = View.GONE

        }else{
            if(!paymentController!!.refund) {
                txtValue.visibility = View.VISIBLE
                txtPayDesc.visibility = View.VISIBLE
            }
        }

        if(eventData.eventCode != -2 && eventData.eventCode != 5) {
            paymentState = eventData.eventCode
        }
        if(eventData.eventCode == 18){
            paymentSuccess = true
            textLinearPaymentDetails.visibility = View.GONE
        }
        Log.d("onPaymentProgress",eventData.customMessage.toString())
        Log.d("onPaymentProgress",eventData.eventCode.toString())

    }

    /**
     * A printing error is shown and the cancel text appears, so the user can leave the screen.
     */
    override fun onPrinterError(printerResult: PlugPagPrintResult) {
        paymentStatusText.text = printerResult.message?.uppercase()
        log.sendLog("onPrinterError: " + printerResult.message)

        textLinearPaymentDetails.visibility = View.VISIBLE
    }

    override fun onPrinterSuccess(printerResult: PlugPagPrintResult) {
        paymentStatusText.text = "PROCESSANDO"
    }

    /**
     * Records a finished sale under the terminal's transaction id and code: locally in mode "E",
     * otherwise by posting one JSON array to the server, then returns to PaymentActivity.
     */
    private fun sendPaymentData(transaction_id:String,transaction_code:String){

        val global_url          = MainController.global_application.global_url;
        val global_empresa      = MainController.global_application.global_empresa!!

        // The procedure name sits in URL-encoded quotes and is followed by the company's ID_DM000.
        val url = global_url+"%22fprg_InserePagamentoDm008JSON%22/"+global_empresa.ID_DM000


        val data : JSONArray = JSONArray()
        val jsonParam = JSONObject();

        jsonParam.put("ID_DM006", paymentController!!.idDm006)
        jsonParam.put("ID_DM010", paymentController!!.paymentIdDm010)
        // "%.2f" follows the default locale, so 12.5 may give "12,50"; replacing the comma lets
        // toFloat parse 12.50.
        val vlRecebido = String.format("%.2f", paymentController!!.paymentValue)
        jsonParam.put(
            "VL_VENDA_PAGAMENTO",
            NumberUtils.roundToTwoDecimals(vlRecebido.replace(",", ".").toFloat())
        )
        // VL_RECEBIDO ends up equal to VL_VENDA_PAGAMENTO, and VL_TROCO is always 0 here.
        val vlRecebidoDois = String.format("%.2f", paymentController!!.paymentValue)
        jsonParam.put(
            "VL_RECEBIDO",
            NumberUtils.roundToTwoDecimals(vlRecebidoDois.replace(",", ".").toFloat())
        )
        val Troco = 0
        jsonParam.put("VL_TROCO", Troco)


        // The same id and code are written to both the PAGBANK and the PAGAMENTO fields.
        jsonParam.put("CD_TRANSACAO_PAGBANK",transaction_code)
        jsonParam.put("ID_TRANSACAO_PAGBANK",transaction_id)

        jsonParam.put("CD_TRANSACAO_PAGAMENTO",transaction_code)
        jsonParam.put("ID_TRANSACAO_PAGAMENTO",transaction_id)

        val atendente = MainController.global_application.global_atendente
        jsonParam.put("ID_DM011", atendente?.ID_DM011)

        jsonParam.put("ID_DM071", terminalData!!.ID_DM071)
        jsonParam.put("DS_IDENTIFICADOR_DM071", MainController.global_application.global_imei)

        jsonParam.put("DS_FORMA_PAGAMENTO", paymentController!!.paymentDescStr)

        // Only when the mode is not "E": currentValue 100 against paymentValue 40 gives "N", and
        // 40 against 40 gives "S".
        if(terminalData!!.IN_TIPO_OPERACAO != "E") {
            val acumulador = NumberUtils.roundToTwoDecimals(paymentController!!.currentValue)
            val currentValue = NumberUtils.roundToTwoDecimals( paymentController!!.paymentValue)

            if (acumulador > currentValue) {
                jsonParam.put("IN_PAGAMENTO_FINAL", "N")
            } else {
                jsonParam.put("IN_PAGAMENTO_FINAL", "S")
            }
        }

        data.put(jsonParam);
        val result : String =  data.toString();

        paymentStatusText.text = "TRANSAÇÃO REALIZADA COM SUCESSO"
        var tempLista : JSONArray
        // In mode "E" the list holds arrays of payment objects. A non-empty list is flattened into
        // this one array after the new payment, e.g. [[a,b],[c]] plus x becomes [[x,a,b,c]].
        if(terminalData!!.IN_TIPO_OPERACAO == "E"){
            tempLista = MainController.global_application.global_payment_list
            if (tempLista.length() > 0){
                val arraylen = tempLista.length()
                for (q in 0 until arraylen) {
                    val childJSONArray = tempLista.getJSONArray(q)
                    for (w in 0 until childJSONArray.length()) {
                        data.put(childJSONArray.getJSONObject(w))
                    }
                }
                MainController.global_application.global_payment_list = JSONArray()
                MainController.global_application.global_payment_list.put(data)
            }else{
                MainController.global_application.global_payment_list.put(data)
            }

            // The account total drops by this payment, e.g. 100 minus 40 leaves 60; a refund in
            // onSuccess adds VL_RECEBIDO back.
            val vl_conta = MainController.global_application.global_vl_conta
            MainController.global_application.global_vl_conta = vl_conta - paymentController!!.paymentValue
            val paymentActivity = Intent(selfContext, PaymentActivity::class.java);

            paymentActivity.putExtra("conta",this.conta)
            paymentActivity.putExtra("payment",paymentController)
            setResult(RESULT_OK, intent)
            startActivityForResult(paymentActivity,1);
            paymentState = 0
            finish()
        }else {

            // Runs off the main thread; the reply is only logged and never checked, so navigation
            // follows whatever post returns.
            GlobalScope.launch {
                val dados = WebServer().post(url, result).toString()

                Log.d("PAYMENT", dados)

                val paymentActivity = Intent(selfContext, PaymentActivity::class.java);

                paymentActivity.putExtra("conta", conta)
                paymentActivity.putExtra("payment", paymentController)
                setResult(RESULT_OK, intent)
                startActivityForResult(paymentActivity, 1);
                paymentState = 0
                finish()
            }
        }

    }
    /**
     * Deletes the payment line on the server by ID_DM006 and ID_DM008, then closes this screen
     * without opening another one, once post returns.
     */
    private fun removePayment(p_ID_DM006: Int, p_sequencial: Int) {

        val global_url      = MainController.global_application.global_url;
        val global_empresa = MainController.global_application.global_empresa!!
        val url = global_url+"%22fprg_ExcluirPagamentoDm008JSON%22/"+global_empresa.ID_DM000

        val json = JSONObject()
        val data  = JSONArray()
        val line  = JSONObject()

        line.put("ID_DM006",p_ID_DM006)
        line.put("ID_DM008",p_sequencial)
        data.put(line)
        // Unlike the insert, which posts a bare array, this body wraps the line in a "_parameters"
        // object.
        json.put("_parameters", data)
        val result : String =  json.toString()

        paymentStatusText.text = "TRANSAÇÃO REALIZADA COM SUCESSO"
        GlobalScope.launch {
            WebServer().post(url, result)
            finish()
        }

    }

    /**
     * Removes, from each inner array of the local list, at most one payment matching both id and
     * code; getString throws JSONException if a line lacks either key.
     */
    private fun removePaymentLocal(p_ID_TRANSACAO_PAGBANK: String, p_CD_TRANSACAO_PAGBANK: String) {
        val tempLista = MainController.global_application.global_payment_list
        val len = tempLista.length()
        for (i in 0 until len) {
            val childJSONArray = tempLista.getJSONArray(i)
            val childLen = childJSONArray.length()
            for (r in 0 until childLen) {
                val line = childJSONArray.getJSONObject(r)
                val id = line.getString("ID_TRANSACAO_PAGBANK")
                val cd = line.getString("CD_TRANSACAO_PAGBANK")
                if(id == p_ID_TRANSACAO_PAGBANK &&  cd == p_CD_TRANSACAO_PAGBANK) {
                    // The break ends the inner loop right after the removal, so the shifted
                    // indices are never read.
                    childJSONArray.remove(r)
                    break;
                }
            }
        }

    }
    /**
     * A sale is recorded through sendPaymentData. A refund is removed locally in mode "E", where
     * its amount is added back to the account total, and otherwise on the server by ID_DM006 and
     * ID_DM008.
     */
    override fun onSuccess(transactionResult: PlugPagTransactionResult) {

        if(transactionResult.message == ""){
            paymentStatusText.text = "PROCESSANDO"
        }else {
            paymentStatusText.text = transactionResult.message?.uppercase()
        }
        if(!paymentController!!.refund) {
            // String templates turn a null id or code into the text "null" rather than failing.
            sendPaymentData("${transactionResult.transactionId}", "${transactionResult.transactionCode}")
        }else{

            if(terminalData!!.IN_TIPO_OPERACAO == "E"){
                removePaymentLocal("${transactionResult.transactionId}", "${transactionResult.transactionCode}")
                // The refunded amount is owed again, as sendPaymentData had taken it off.
                MainController.global_application.global_vl_conta += paymentRefund!!.VL_RECEBIDO
                // A local refund closes the screen without opening another one; the server path
                // closes it in removePayment after the post.
                finish()
            }else {
                removePayment(paymentController!!.idDm006, paymentRefund!!.ID_DM008)
            }
        }
    }

    /**
     * Print callbacks only log their result and do not change the screen.
     */
    override fun onError(data: PlugPagPrintResult) {
        Log.e("PAYMENT", data.toString())
    }

    override fun onSuccess(data: PlugPagPrintResult) {
        Log.d("PAYMENT", data.toString())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground(){
    }

    /**
     * Fires on the process ON_STOP; dismissing the dialog by any means opens ConfigActivity and
     * finishes this screen, whatever the payment state.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground(){

        this.runOnUiThread(java.lang.Runnable {

            val builder : AlertDialog.Builder = AlertDialog.Builder(this)

            val configActivity = Intent(this, ConfigActivity::class.java);
            builder.setTitle("Alerta")
                .setMessage("O aplicativo detectou uma violação de segurança!\n\nA aplicação será encerrada e será necessário logar novamente.")
                .setPositiveButton("OK", null)
                .setOnDismissListener{ dialog ->
                    startActivity(configActivity)
                    finish();
                }
                .show()
        })

    }
}
