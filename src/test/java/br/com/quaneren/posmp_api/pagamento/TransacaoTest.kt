/*
 * Checks that Transacao.pagar starts TransacaoPagar, which in turn starts the activity for the
 * action br.com.quaneren.PAGAR for a result. The caller's callback gets true when SmartPosHost.pay
 * answers that request and false when it is cancelled. Transacao.instance is cleared first so
 * getInstance builds a new instance for this test's activity.
 */
package br.com.quaneren.posmp_api.pagamento

import android.app.Activity
import android.app.Application
import android.content.Intent
import br.com.quaneren.smartPOSService.SmartPosHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransacaoTest {

    @Test
    fun paymentReportsPaidOrCancelledToTheCaller() {
        SmartPosHost.install(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = ArrayList<Boolean>()
        Transacao.instance = null
        val transacao = Transacao.getInstance(main, main)

        // 1500 is the amount; after the payment the caller reads it back from valorTransacionado
        // as the string "1500".
        transacao.pagar(1500) { pago -> results.add(pago) }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TransacaoPagar::class.java.name, started.component!!.className)
        val paying = Robolectric.buildActivity(TransacaoPagar::class.java, started).setup().get()
        assertEquals("br.com.quaneren.PAGAR", shadowOf(paying).peekNextStartedActivityForResult().intent.action)
        SmartPosHost.pay(paying)
        // the caller reads the result from the Transacao it holds
        assertEquals("1500", transacao.valorTransacionado)
        // TransacaoPagar finishes itself once the payment result is handled.
        assertTrue(paying.isFinishing)

        transacao.pagar(700) { pago -> results.add(pago) }
        val cancelling = Robolectric.buildActivity(TransacaoPagar::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val request = shadowOf(cancelling).nextStartedActivityForResult.intent
        // The cancellation is delivered as the result of the request TransacaoPagar started, so
        // pagar's callback gets false after the earlier true.
        shadowOf(cancelling).receiveResult(request, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf(true, false), results)
    }
}
