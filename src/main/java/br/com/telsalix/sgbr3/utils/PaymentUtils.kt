/*
 * Builds payment records for a bill, then either posts them to the server or queues them in global
 * application state, and can remove them again. sendPaymentData puts PaymentController values, the
 * transaction identifiers and global terminal data into one JSON object inside a one-element
 * array. When a Context is given, it also caches the transaction object in SharedPreferences. It
 * then branches on the terminal parameter IN_TIPO_OPERACAO: "E" merges the record into
 * global_payment_list and lowers global_vl_conta, while any other value posts it in the
 * background. removePayment asks the server to delete a record, and removePaymentLocal drops a
 * queued one matching both transaction identifiers.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.util.Log
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application
import br.com.telsalix.sgbr3.application.PaymentController
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PaymentUtils {
    companion object {
        /**
         * The preferences file and key hold only the latest transaction object, because each save
         * overwrites the previous value under the same key.
         */
        const val SHARED_PREFS_FILE = "PaymentDataCache"
        const val TRANSACTION_OBJECT_KEY = "TransactionObject"
    }

    /**
     * Returns true only when the payment was queued locally in "E" mode. False means it was handed
     * to a background post whose outcome is never checked, so false does not signal failure.
     */
    fun sendPaymentData(
        transactionId: String,
        transactionCode: String,
        paymentController: PaymentController,
        transactionObject: Any?,
        context: Context? = null
    ): Boolean {
        val global_url = global_application.global_url
        // The !! throws a NullPointerException when no company is set, before any request is
        // built.
        val global_empresa = global_application.global_empresa!!
        val endpoint = "%22fprg_InserePagamentoDm008JSON%22/"

        // No separator is inserted between global_url and the endpoint segment.
        val url = global_url + endpoint + global_empresa.ID_DM000

        //Montar objeto para envio para a api
        val requestObject = JSONObject()

        //Tabela DM006 CONTA
        requestObject.put("ID_DM006", paymentController.idDm006)
        requestObject.put("ID_DM010", paymentController.paymentIdDm010)
        requestObject.put("VL_VENDA_PAGAMENTO", paymentController.paymentValue)
        // The received amount always equals the payment value, and change is fixed at zero.
        requestObject.put("VL_RECEBIDO", paymentController.paymentValue)

        requestObject.put("VL_TROCO", 0)

        //Tabela DM008 CONTA FORMA PAGAMENTO
        requestObject.put("CD_TRANSACAO_PAGAMENTO", transactionCode)
        requestObject.put("ID_TRANSACAO_PAGAMENTO", transactionId)

        // With no attendant, the safe call yields null, and JSONObject.put with null removes the
        // key, so ID_DM011 is left out rather than sent as null.
        requestObject.put("ID_DM011", global_application.global_atendente?.ID_DM011)
        requestObject.put("ID_DM071", global_application.global_terminal_id_071)

        requestObject.put("DS_FORMA_PAGAMENTO", paymentController.paymentDescStr)

        // A null transactionObject becomes the text "null" here, since Kotlin's toString on a null
        // reference returns that.
        requestObject.put("JS_TRANSACAO", transactionObject.toString())

        if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO != "E") {
            //Determinar se este pagamento será o final ou haverá outra forma de pagamento
            Log.e("IN_PAGAMENTO_FINAL 1", paymentController.paymentValue.toString())
            Log.e("IN_PAGAMENTO_FINAL 2", paymentController.currentValue.toString())
            // If currentValue is 100 and paymentValue is 60, the result is "N" because an amount
            // remains. A paymentValue of 100 gives "S", so an equal amount counts as final.
            val finalPayment: String = if (paymentController.currentValue > paymentController.paymentValue)
                "N"
            else
                "S"
            requestObject.put("IN_PAGAMENTO_FINAL", finalPayment)
        }

        val paramList = JSONArray()
        paramList.put(requestObject)

        val params = paramList.toString()

        // Kept in either mode: a Stone refund cancels the transaction cached here.
        if (context != null) {
            saveTransactionObjectToCache(context, transactionObject)
        }

        return if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            Log.e("SALVANDO PAGAMENTO LISTA", global_application.global_payment_list.toString())
            Log.e("SALVANDO PAGAMENTO LISTA", global_application.global_payment_list.length().toString())

            //Caso já existam pagamentos anteriores, eles são agrupados junto ao novo pagamento
            if(global_application.global_payment_list.length() > 0){
                for (i in 0 until global_application.global_payment_list.length()) {
                    Log.e("SALVANDO PAGAMENTO LISTA i", i.toString())
                    val paymentRequest = global_application.global_payment_list.getJSONArray(i)
                    for (j in 0 until paymentRequest.length()) {
                        Log.e("SALVANDO PAGAMENTO LISTA j", j.toString())
                        paramList.put(paymentRequest.getJSONObject(j))
                    }
                }

                global_application.global_payment_list = JSONArray()
                global_application.global_payment_list.put(paramList)
            }
            else {
                global_application.global_payment_list.put(paramList)
            }
            Log.e("SALVANDO PAGAMENTO - LISTA", global_application.global_payment_list.toString())
            // The outstanding total drops as soon as the payment is queued, before anything
            // reaches the server.
            global_application.global_vl_conta =
                global_application.global_vl_conta - paymentController.paymentValue

            true
        }
        else {
            // This is fire-and-forget on GlobalScope: the method returns before the request
            // completes, and the post's result is discarded.
            GlobalScope.launch {
                WebServer().post(url, params)
            }
            false
        }
    }

    /**
     * Salva o transactionObject no cache de forma que possamos recuperá-lo mais tarde.
     * @param context Context necessário para acessar o SharedPreferences
     * @param transactionObject O objeto que será salvo no cache
     */
    fun saveTransactionObjectToCache(context: Context?, transactionObject: Any?) {
        if (context == null) {
            Log.e("PaymentUtils", "Contexto \u00e9 nulo. N\u00e3o \u00e9 poss\u00edvel salvar o objeto de transa\u00e7\u00e3o no cache.")
            return
        }

        try {
            // Converte o transactionObject para JSON
            val transactionObjectJson = Gson().toJson(transactionObject)

            // Salva o JSON no SharedPreferences
            val sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE)
            val editor = sharedPrefs.edit()
            editor.putString(TRANSACTION_OBJECT_KEY, transactionObjectJson)
            // apply() writes to disk asynchronously, so a failed disk write never reaches the
            // catch block below.
            editor.apply()

            Log.d("PaymentUtils", "Transa\u00e7\u00e3o salva no cache: $transactionObjectJson")
        } catch (e: Exception) {
            Log.e("PaymentUtils", "Erro ao salvar transactionObject no cache: ${e.message}")
        }
    }


    /*Remove o pagamento no caso de erro ao tentar alguma nova forma de pagamento
    * quando a conta já foi incluida anteriormente*/
    fun removePayment(idDm006: Int, idDm008: Int) {
        val global_url = global_application.global_url
        val global_empresa = global_application.global_empresa!!
        val endpoint = "%22fprg_ExcluirPagamentoDm008JSON%22/"

        val url = global_url + endpoint + global_empresa.ID_DM000

        val jsonRequest = JSONObject()
        val jsonParamsArray = JSONArray()

        val jsonParams = JSONObject()
        jsonParams.put("ID_DM006", idDm006)
        jsonParams.put("ID_DM008", idDm008)

        jsonParamsArray.put(jsonParams)

        // Unlike sendPaymentData, which posts a bare array, this body wraps the parameter array in
        // an object under "_parameters".
        jsonRequest.put("_parameters", jsonParamsArray)

        val params = jsonRequest.toString()

        GlobalScope.launch {
            WebServer().post(url, params)
        }
    }

    /**
     * Scans every queued array and removes at most one matching object per array, leaving
     * global_vl_conta unchanged. getString throws JSONException for an entry that lacks either
     * key.
     */
    fun removePaymentLocal(transactionId: String, transactionCode: String){
        val paymentListLength = global_application.global_payment_list.length()
        for (i in 0 until paymentListLength) {
            val paymentRequest = global_application.global_payment_list.getJSONArray(i)
            for (j in 0 until paymentRequest.length()) {
                val paymentRequestObj = paymentRequest.getJSONObject(j)
                if(paymentRequestObj.getString("ID_TRANSACAO_PAGAMENTO") == transactionId &&
                    paymentRequestObj.getString("CD_TRANSACAO_PAGAMENTO") == transactionCode) {
                    paymentRequest.remove(j)
                    // break ends the scan of this array right after the removal.
                    break
                }
            }
        }
    }
}
