/*
 * Tracks the payment of one account, identified by idDm006, and reports its open or closed status
 * to the web server. The public getPaymentValueWebServer() is the entry point. It reads the
 * balance from global_vl_conta for operation type "E", or else fetches it through the private
 * overload. It then derives paymentValue, currentValue, soldValue and endOfPayment, and calls
 * updateAccountStatus, which posts "CO" or "AB". paymentDesc and updateCdOperation only find data
 * after paymentList holds an entry whose id equals paymentIdDm010. global_empresa and
 * global_atendente must be set first, because both are dereferenced with !!.
 */
package br.com.telsalix.sgbr3.application

import android.util.Log

import br.com.telsalix.sgbr3.model.Atendente
import br.com.telsalix.sgbr3.model.Payment
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.WebServer

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class PaymentController(var idDm006: Int) : Serializable {
    val paymentList: ArrayList<Payment> = ArrayList()
    var paymentDescStr: String = ""
    var paymentIdDm010: Int = 0
    var cdOperation: Int = 0
    var paymentValueStatus: Boolean = false

    var paymentValue: Float = 0.toFloat()
    var currentValue: Float = 0.toFloat()

    var endOfPayment: Boolean = false

    var soldValue: Float = 0.toFloat()

    var refund: Boolean = false

    var billNumber: String = ""

    init {
        Log.d("PaymentController", idDm006.toString())
    }

    private fun getPaymentValueWebServer(id: Int): ResultWebServer {
        val url = MainController.global_application.global_url
        val zEmpresa = MainController.global_application.global_empresa
        // The path carries the company ID_DM000 and the account id, and the ResultWebServer is
        // returned as is for the caller to parse.
        val webServer = WebServer().get("${url}fprg_ConferenciaID_DM006JSON/${zEmpresa!!.ID_DM000}/$id/")
        return webServer
    }

    fun updateStatusWebServer(status: String) {
        Log.e("PAYMENT C", status)
        val url = MainController.global_application.global_url
        val zEmpresa = MainController.global_application.global_empresa
        // %22 is a percent-encoded double quote, so the method name reaches the server wrapped in
        // quotes.
        val urlMount = "${url}%22fprg_AlteraSituacaoDm006JSON%22/${zEmpresa!!.ID_DM000}"
        Log.e("PAYMENT C", urlMount)

        val parameters = JSONObject()

        var paramArray = JSONArray()
        val items = JSONObject()
            items.put("ID_DM006", idDm006)
            val atendente: Atendente? = MainController.global_application.global_atendente

            // Throws NullPointerException when no attendant is set in global_application.
            items.put("ID_DM011", atendente!!.ID_DM011)
            items.put("IN_SITUACAO", status)


        paramArray.put(items)
        Log.e("PAYMENT C", idDm006.toString())
        Log.e("PAYMENT C", items.toString())
            // The posted body has the shape
            // {"_parameters":[{"ID_DM006":…,"ID_DM011":…,"IN_SITUACAO":…}]}.
            parameters.put("_parameters", paramArray)

        val _paramArray = parameters.toString()

        // post to the server in the background
        GlobalScope.launch { WebServer().post(urlMount, _paramArray) }

    }

    /**
     * This is a linear scan that returns the first payment with a matching id, or null when none
     * matches.
     */
    private fun searchPaymentById(idToFind: Int): Payment? {
        for (payment in paymentList) {
            if (payment.id == idToFind) {
                return payment
            }
        }

        return null
    }

    /**
     * Returns an empty string when paymentIdDm010 matches no entry in paymentList.
     */
    val paymentDesc: String get() {
        var payment = searchPaymentById(paymentIdDm010)
        if (payment != null) {
            return payment.desc
        }

        return ""
    }

    /**
     * cdOperation keeps its previous value when no payment matches.
     */
    fun updateCdOperation() {
        var payment = searchPaymentById(paymentIdDm010)
        if (payment != null) {
            cdOperation = payment.cdOperation
        }
    }

    private fun updateAccountStatus() {
        paymentValueStatus = true
        // Follows endOfPayment, so the posted status matches the local end of payment.
        if (endOfPayment) { // nothing left to pay; account closed
            updateStatusWebServer("CO")
        } else { // balance still open
            updateStatusWebServer("AB")
        }
    }

    /**
     * Only operation type "E" skips the server and takes the value from global_vl_conta. Either
     * path ends by posting the account status, unless the server lookup fails.
     */
    fun getPaymentValueWebServer() {
        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
            paymentValue = MainController.global_application.global_vl_conta
            currentValue = MainController.global_application.global_vl_conta
            // Only an exact 0F marks the end of payment, and nothing in this class sets
            // endOfPayment back to false.
            if (MainController.global_application.global_vl_conta == 0F) {
                endOfPayment = true
            }
         } else {
            try {
                val result = getPaymentValueWebServer(idDm006)
                if (!result.result) {
                    paymentValue = 0F
                }

                val jso = JSONObject(result.body)
                val jsa = jso.getJSONArray("result")

                // "result" holds an array of rows, and only the first object of the first row is
                // read.
                val arr = jsa.getJSONArray(0)
                if (arr.length() == 0) {
                    paymentValue = 0F
                }

                val obj = arr.getJSONObject(0)

                val empresa = MainController.global_application.global_empresa
                // With IN_TAXA_SERVICO "S" and flagPaymentTip false, 10% is added, so a VL_VENDA
                // of 50.00 becomes 55.00.
                val vl_venda = if (empresa!!.IN_TAXA_SERVICO == "S") {
                    var tmp_vl_venda: Float = obj.optDouble("VL_VENDA").toFloat()
                    // is there tip calculation?
                    if (!MainController.global_application.flagPaymentTip) {
                        tmp_vl_venda = 0.1F * tmp_vl_venda + tmp_vl_venda
                    }
                    tmp_vl_venda
                } else {
                    obj.optDouble("VL_VENDA").toFloat()
                }
                val vl_pago = obj.optDouble("VL_PAGO").toFloat()

                // This is the remaining balance: for example, 55.00 sold minus 20.00 paid leaves
                // 35.00.
                paymentValue = vl_venda - vl_pago

                currentValue = paymentValue

                // Rounds via the float's string form to two decimals with HALF_EVEN, so 36.663
                // becomes 36.66. Only an exact zero difference from vl_pago then closes the
                // payment.
                val value = BigDecimal(vl_venda.toString()).setScale(2, RoundingMode.HALF_EVEN).toFloat()

                if ((value - vl_pago) == 0F) {
                    endOfPayment = true
                }
                // Unlike vl_venda, soldValue is the raw VL_VENDA without the added 10%.
                soldValue = obj.optDouble("VL_VENDA").toFloat()

            } catch (ex: Exception) {
                Log.e("PAYMENT CONTROLLER", ex.toString())
                // Returning here skips updateAccountStatus, so no status is posted and
                // paymentValueStatus is left unchanged.
                return
            }
        }
        // Both the "E" path and a successful server lookup reach this point.
        updateAccountStatus()
    }


}
