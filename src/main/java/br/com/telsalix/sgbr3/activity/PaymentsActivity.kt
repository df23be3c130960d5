/*
 * Shows the payments recorded for one bill and lets the operator start a refund of a chosen
 * payment. onCreate reads the PaymentController passed under the "payment" extra and loads the
 * terminal parameters. Each onResume reloads the list, either from the in-memory global list or
 * from a web request keyed by idDm006. setPayments turns the rows into PaymentMade items bound to
 * the adapter. Tapping a row leads through onClickPayment to a confirmation and then to the
 * acquirer screen. The activity also observes the process lifecycle, so sending the whole app to
 * the background raises an alert whose dismissal returns to ConfigActivity.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.PaymentsAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.WebServer
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PaymentsActivity : BaseActivity(), LifecycleObserver {

    private var listPaymentsMade: ArrayList<PaymentMade>? = null
    internal var paymentController: PaymentController? = null
    private var terminalData: TerminalParameters? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payments)

        if (intent.extras!!.getSerializable("payment") != null) {
            paymentController = intent.extras!!.getSerializable("payment") as PaymentController
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE

        supportActionBar?.title = "Pagamentos da conta " + paymentController!!.billNumber
        // Observing ProcessLifecycleOwner delivers ON_START and ON_STOP for the app as a whole,
        // not for this activity alone. The observer is removed again in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Lifts strict-mode checks on this thread, so the blocking request in getPaymentId is not
        // flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        this.terminalData = MainController.getTerminalParameters(this.selfContext)

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also refreshes the list when the user returns from the refund
        // screen.
        this.updatePaymentsMade()
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    internal fun setPayments(data: JSONArray) {
        // Only the first inner array is read, so the payload is expected as an array of arrays,
        // e.g. [[{...},{...}]]. An empty outer array leaves the list and adapter untouched.
        if (data.length() > 0) {
            listPaymentsMade = this.setPaymentsMade(data.getJSONArray(0))
            findViewById<RecyclerView>(R.id.recyclerview_payments).layoutManager = LinearLayoutManager(selfContext, RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recyclerview_payments).adapter = PaymentsAdapter(listPaymentsMade!!) { payment: PaymentMade -> onClickPayment(payment) }
        }
    }

    private fun updatePaymentsMade() {
        // Terminals of type "E" use the global list with no network call. Every other type asks
        // the web server.
        if (this.terminalData!!.IN_TIPO_OPERACAO == "E") {
            Log.d("PAYMENTS", MainController.global_application.global_payment_list.toString())
            setPayments(MainController.global_application.global_payment_list)
        }
        else {
            // The request runs on a background coroutine, and its result is handed to the main
            // dispatcher before any view is touched. A failed request shows msg_erro instead of
            // changing the list.
            runBlocking {
                GlobalScope.launch {
                    val request = getPaymentId(paymentController!!.idDm006)
                    GlobalScope.launch(Dispatchers.Main) {
                        if (!request.result) {
                            AndroidUtils().alertDialog(selfContext,"Erro",request.msg_erro,"")
                        }
                        else {
                            var data = JSONObject(request.body)
                            var array = data.getJSONArray("result")
                            setPayments(array)
                        }
                    }
                }
            }
        }
    }


    private fun onClickPayment(payment: PaymentMade) {

        var hasReversal: Boolean = this.paymentController?.paymentList?.find { payDm010 ->  payment.ID_DM010 == payDm010.id } != null
        var isReversalPayment: Boolean = this.paymentController?.paymentList?.find { payDm010 ->  payment.ID_DM010 == payDm010.id } != null

        // When the controller has a payment list, only payments whose ID_DM010 matches an id in
        // that list may be refunded. If the controller or its list is null, this check is skipped.
        if ((this.paymentController != null && this.paymentController?.paymentList != null) &&
            (!isReversalPayment)) {
            AlertDialog.Builder(this)
                .setTitle("Alerta")
                .setMessage("Não é possível realizar o estorno neste terminal!")
                .setPositiveButton("OK") { di, _ ->
                    di?.dismiss()
                }
                .show()

            return
        }
        // Handler() binds to the main looper here, so the delayed block runs on the UI thread.
        var handler = Handler()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Estorno de pagamento")
        builder.setMessage("Estornar pagamento ${payment.DS_FORMA_PAGAMENTO} no valor de ${Mask.currency(payment.VL_RECEBIDO)}")
        builder.setPositiveButton("Estornar") { di, _ ->
            //tempo de estorno de 1 segundo
            handler.postDelayed({
                Log.d("ESTORNO", "estorno")
                // The refund flag, paymentIdDm010 and updateCdOperation change the same controller
                // instance that is then serialized into the intent. Their order before putExtra
                // matters.
                paymentController!!.refund = true
                paymentController!!.paymentIdDm010 = payment.ID_DM010
                paymentController!!.updateCdOperation()
                // The refund runs on the acquirer's screen, as PaymentActivity picks it by IN_MODELO:
                // 4 is Stone, any other model stays with PagBank.
                val activityIntent = Intent(this, if (terminalData!!.IN_MODELO == 4) PaymentStoneActivity::class.java else PaymentPagBankActivity::class.java)
                activityIntent.putExtra("payment", paymentController as Serializable)
                activityIntent.putExtra("payment_refund", payment as Serializable)
                startActivityForResult(activityIntent, 2)

            }, 1000)
            di.dismiss()
        }
        // Cancelling only shows a toast; the controller is left unchanged.
        builder.setNeutralButton("Cancelar") { dialog, which -> Toast.makeText(this,"Operação cancelada.", Toast.LENGTH_SHORT).show() }
        val dialog = builder.create()
        dialog.show()
    }


    internal fun getPaymentId(idDm006: Int) : ResultWebServer {
        // With idDm006 = 123 the URL is global_url followed by "fprg_GetPagamentosContaJSON/123".
        // The get call blocks its thread, which is why updatePaymentsMade calls it from a
        // coroutine.
        var api : String = "${MainController.global_application.global_url}fprg_GetPagamentosContaJSON/${idDm006}"
        return WebServer().get(api)
    }

    private fun setPaymentsMade( json: JSONArray): ArrayList<PaymentMade> {
        val row = json
        var paymentsMadeList = ArrayList<PaymentMade>()
        try {
            if(row.length() > 0) {
                for (i in 0 until row.length()) {
                    var data = row.getJSONObject(i)
                    // Missing keys fall back to the opt defaults: 0 for ints, "" for strings and
                    // NaN for doubles, which stays NaN as a float. The ninth field is always "".
                    val paymentMade = PaymentMade(
                        data.optInt("ID_DM008"),
                        data.optInt("ID_DM010"),
                        data.optString("DS_FORMA_PAGAMENTO"),
                        data.optDouble("VL_VENDA_PAGAMENTO").toFloat(),
                        data.optDouble("VL_RECEBIDO").toFloat(),
                        data.optString("IN_PAGO"),
                        data.optString("CD_TRANSACAO_PAGBANK"),
                        data.optString("ID_TRANSACAO_PAGBANK"),
                        ""
                    )
                    paymentsMadeList.add(paymentMade)
                }
            }
        }
        catch (ex: Exception) {
            Log.e("PAYMENT_ACTIVITY", ex.toString())
            // An element that is not an object is logged and rethrown as a plain Exception
            // carrying only the message.
            throw Exception(ex.message.toString())
        }
        return  paymentsMadeList
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        this.runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Alerta")
                .setMessage("O aplicativo detectou uma violação de segurança!\n" + "\n" + "A aplicação será encerrada e será necessário logar novamente.")
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    val goBackIntent = Intent(this, ConfigActivity::class.java)
                    startActivity(goBackIntent)
                    finish()
                }
                .show()
        }
    }

}
