package br.com.obnelia.pagseguro.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part for the PagBank wrapper: registers the stand-ins of the payment-service app and
 * of the terminal-library app as the services bound for their components. Bindings connect at once,
 * so the wrapper's synchronous calls work from any thread.
 */
object PagBankHost {

    class Installed(val paymentService: PlugPagServiceStandIn, val terminalServices: TerminalServicesStandIn)

    @JvmStatic
    fun install(application: Application): Installed {
        val host = shadowOf(application)
        host.setBindServiceCallsOnServiceConnectedDirectly(true)
        val payment = Robolectric.setupService(PlugPagServiceStandIn::class.java)
        val paymentBinder = payment.onBind(null)
        for (service in listOf(PlugPagServiceStandIn.PAYMENT_SERVICE, PlugPagServiceStandIn.PERMISSION_SERVICE)) {
            bindFor(host, ComponentName(PlugPagServiceStandIn.PACKAGE, service), null, paymentBinder)
        }
        val terminal = Robolectric.setupService(TerminalServicesStandIn::class.java)
        val terminalBinder = terminal.onBind(null)
        for ((service, action) in TerminalServicesStandIn.SERVICES) {
            bindFor(host, ComponentName(TerminalServicesStandIn.PACKAGE, service), action, terminalBinder)
        }
        return Installed(payment, terminal)
    }

    /** Bindings are matched on component and action (extras don't count), as the wrapper builds its intents. */
    private fun bindFor(host: ShadowApplication, component: ComponentName, action: String?, binder: IBinder) {
        host.setComponentNameAndServiceForBindServiceForIntent(Intent(action).setComponent(component), component, binder)
    }
}
