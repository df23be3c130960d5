package br.com.obnelia.pagseguro.host

import android.app.Application
import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
            host.setComponentNameAndServiceForBindService(ComponentName(PlugPagServiceStandIn.PACKAGE, service), paymentBinder)
        }
        val terminal = Robolectric.setupService(TerminalServicesStandIn::class.java)
        val terminalBinder = terminal.onBind(null)
        for (service in TerminalServicesStandIn.SERVICES) {
            host.setComponentNameAndServiceForBindService(ComponentName(TerminalServicesStandIn.PACKAGE, service), terminalBinder)
        }
        return Installed(payment, terminal)
    }
}
