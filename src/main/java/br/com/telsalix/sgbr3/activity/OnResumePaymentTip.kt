/*
 * Applies a web-server result on resume: a failure shows an error dialog, and a success records
 * the payment count on the activity and refreshes the tip text.
 */
package br.com.telsalix.sgbr3.activity

import android.widget.TextView

import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils

import org.json.JSONObject

suspend fun onResumePaymentTip(result: ResultWebServer, activity: PaymentActivity,
								textPaymentTipInfo: TextView,
) {
	if (!result.result) {
		AndroidUtils().alertDialog(activity.selfContext,
			"Erro nos pagamentos", result.msg_erro, "" )
	} else {
		// Counts the elements of the first inner array under "result"; e.g. {"result":[[a,b,c]]}
		// gives 3, and a body without that shape makes JSONObject throw.
		activity.numberOfPayments = JSONObject(result.body).getJSONArray("result").getJSONArray(0).length()
		textPaymentTipInfo.text = activity.getTipStr(true, activity.conta!!.VL_VENDA)
	}
}
