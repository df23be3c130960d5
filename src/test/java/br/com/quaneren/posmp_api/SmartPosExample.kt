/*
 * Runs the smart-POS API end to end under Robolectric and mostly prints each outcome rather than
 * asserting it. SmartPosHost.install runs before any component is created, and later steps call
 * SmartPosHost.answerStore and SmartPosHost.pay and read SmartPosHost.printed. The main looper is
 * idled after the calls that bind to a service or broadcast, because the work they post stays
 * queued until then. The only assertion is that the printed receipt has dark pixels, which relies
 * on NATIVE graphics mode drawing real pixels into the rendered bitmap.
 */
package br.com.quaneren.posmp_api

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import br.com.gertec.gedi.ContactlessReader
import br.com.quaneren.posmp_api.connection.Connectivity
import br.com.quaneren.posmp_api.mifare.MifareReader
import br.com.quaneren.posmp_api.pagamento.Transacao
import br.com.quaneren.posmp_api.pagamento.TransacaoPagar
import br.com.quaneren.posmp_api.printer.Printer
import br.com.quaneren.posmp_api.printer.PrinterListener
import br.com.quaneren.posmp_api.store.ActivationStatusReceiver
import br.com.quaneren.posmp_api.store.StoreUtils
import br.com.quaneren.smartPOSService.SmartPosHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/**
 * Example of the smart-POS API's jobs the app does not call, on a GPOS700 terminal: the host's part
 * (SmartPosHost), then a receipt rendered and printed, a MIFARE card read, the network state,
 * the store activation and a payment. Run by name: mvn -B -q test -Dtest=SmartPosExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class SmartPosExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        SmartPosHost.install(app)
        // Printer.getInstance picks its implementation from the Build model, as
        // SmartPosPrinterTest shows, so the model must be set before the printer and reader are
        // created.
        ShadowBuild.setModel(Printer.MODELO_GERTEC_700)
        // Runs the tasks queued on the paused main looper, such as service connections and
        // broadcast deliveries.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        val renderer = ReceiptRenderer.getInstance(app)
        val receipt = renderer.DocumentImpl()
        receipt.addRow().addText("BAR DO ZE", 24)
        receipt.addRow().addText("1 x Chopp", 20).addText("9,90", 20)
        val printer = Printer.getInstance(app)
        // The idle lets the printer's service connection finish; SmartPosPrinterTest shows that a
        // print made before it fails with ERRO_DESCONHECIDO.
        idle()
        // The receipt is rendered 384 wide, which ReceiptRendererTest shows becomes the bitmap's
        // width.
        printer.print(renderer.renderToBitmap(receipt, 384), object : PrinterListener.Stub() {
            override fun onFinish() { println("impresso: ${SmartPosHost.printed}") }
            override fun onError(error: Int) { println("erro de impressao $error") }
        })
        // single() throws unless exactly one item reached the host.
        val recibo = SmartPosHost.printed.single() as Bitmap
        val pixels = IntArray(recibo.width * recibo.height).also { recibo.getPixels(it, 0, recibo.width, 0, 0, recibo.width, recibo.height) }
        // A pixel counts as dark when its alpha is above 128 and its red is below 128, so
        // transparent and white pixels are left out.
        val escuros = pixels.count { Color.alpha(it) > 128 && Color.red(it) < 128 }
        println("recibo ${recibo.width}x${recibo.height}, $escuros pixels escuros")
        assertTrue(escuros > 0)

        // The card is placed before startReading so the reader can find it within its 500 ms
        // limit; the arguments are the UID and the key, as in SmartPosMifareTest.
        ContactlessReader.placeCard(byteArrayOf(0x04, 0x1A, 0x2B, 0x3C), ByteArray(6) { 0xFF.toByte() })
        MifareReader.getInstance(app).startReading(500, object : MifareReader.ReaderInterface {
            override fun onCardRead(mifareReader: MifareReader, uid: ByteArray) {
                println("cartao ${uid.joinToString("") { "%02X".format(it) }}")
            }
            override fun onTimeout(mifareReader: MifareReader) { println("sem cartao") }
            override fun onReadError(mifareReader: MifareReader, errorCode: Int) { println("erro $errorCode") }
        })
        // The reader reports on its own thread, so the sleep gives it time to call the listener;
        // nothing checks which method was called.
        Thread.sleep(200)

        val connectivity = Connectivity(app)
        connectivity.enable()
        // Lets the work posted by enable run before the network type and proxy choice are read.
        idle()
        println("rede: ${connectivity.connectionTypeName}, proxy: ${connectivity.shouldUseProxy()}")
        connectivity.disable()

        // The request stays pending until SmartPosHost.answerStore replies, and the started and
        // completed callbacks arrive after the looper idles, as StoreUtilsTest checks.
        StoreUtils.activate(app, "11222333000181", "PRODUCAO", "12345678", "SN0001", "Bar do Ze", "Porto Alegre", false,
            object : ActivationStatusReceiver.OnActivationStatusReceivedListener {
                override fun onActivationInterruptedReceived(reason: String?) { println("ativacao interrompida: $reason") }
                override fun onActivationStatusCompletedReceived() { println("ativacao concluida") }
                override fun onActivationStatusStartedReceived() { println("ativacao iniciada") }
            })
        SmartPosHost.answerStore(app)
        idle()

        val main = Robolectric.buildActivity(Activity::class.java).setup().get()
        // pagar starts TransacaoPagar from main, so that activity is built from main's next
        // started intent; SmartPosHost.pay then completes the payment and the lambda prints the
        // result.
        Transacao.getInstance(main, main).pagar(1990) { pago -> println("pagamento: $pago") }
        val pagar = Robolectric.buildActivity(TransacaoPagar::class.java, shadowOf(main).nextStartedActivity).setup().get()
        SmartPosHost.pay(pagar)
        println("comprovante: ${pagar.comprovante}")
    }
}
