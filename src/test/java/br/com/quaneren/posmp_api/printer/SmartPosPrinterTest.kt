/*
 * Checks three printing paths. The first is the printer service bound through SmartPOSService,
 * printing an image and a text. The second is Printer.getInstance choosing Gpos700Printer or
 * BoundPrinter by Build model. The third is BitmapSplitter cutting a bitmap into bands. Before
 * each test SmartPosHost is installed and the Printer singleton is cleared, so the first
 * getInstance in a test follows the model set just before it. SmartPosHost.printed records, in
 * order, what reached the host.
 */
package br.com.quaneren.posmp_api.printer

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import br.com.quaneren.posmp_api.smartposservice.SmartPOSService
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.quaneren.smartPOSService.printer.IOnPrintFinished
import br.com.quaneren.smartPOSService.printer.IPrinterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmartPosPrinterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        SmartPosHost.install(app)
        Printer.instance = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's route (PrinterSicredi): register the printer service, print an image and a text. */
    @Test
    fun printerServicePrintsImageAndTextAndReportsSuccess() {
        var service: IPrinterService? = null
        val listener = SmartPOSService.OnPrinterStatusListener { s -> service = s }
        // The service is handed to the listener only after the looper idles.
        SmartPOSService.registerPrinterService(app, listener)
        idle()
        val bitmap = Bitmap.createBitmap(384, 90, Bitmap.Config.ARGB_8888)
        val results = ArrayList<String>()
        val finished = object : IOnPrintFinished.Stub() {
            override fun onSuccess() { results.add("ok") }
            override fun onFailed(error: Int, msg: String) { results.add("fail $error") }
        }
        // Both calls report through the same IOnPrintFinished, so results gets one entry per call,
        // in call order.
        service!!.printImage(bitmap, finished)
        service!!.printText("MESA 12", finished)
        assertSame(bitmap, SmartPosHost.printed[0])
        assertEquals("MESA 12", SmartPosHost.printed[1])
        assertEquals(listOf("ok", "ok"), results)
        SmartPOSService.unregisterPrinterService(app, listener)
    }

    @Test
    fun modelPrinterPrintsThroughTheServiceAndX990ThroughItsDeviceService() {
        val ends = ArrayList<String>()
        val listener = object : PrinterListener.Stub() {
            override fun onFinish() { ends.add("fim") }
            override fun onError(error: Int) { ends.add("erro $error") }
        }
        ShadowBuild.setModel(Printer.MODELO_GERTEC_700)
        val gpos = Printer.getInstance(app)
        // A print made before the looper idles fails with ERRO_DESCONHECIDO and records nothing,
        // while the same printer succeeds after the idle.
        gpos.print("antes da conexao", listener)
        idle()
        gpos.print("TOTAL 10,00", listener)
        assertTrue(gpos is Gpos700Printer)
        assertEquals(listOf("erro ${Printer.ERRO_DESCONHECIDO}", "fim"), ends)
        assertEquals(listOf<Any>("TOTAL 10,00"), SmartPosHost.printed)
        gpos.close()

        ShadowBuild.setModel(Printer.MODELO_X990)
        val x990 = Printer.getInstance(app)
        idle()
        // The 200-wide bitmap reaches the host 380 wide, and its height of 50 is kept.
        x990.print(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888), listener)
        assertTrue(x990 is BoundPrinter)
        assertEquals("fim", ends.last())
        val printed = SmartPosHost.printed.last() as Bitmap
        assertEquals(380, printed.width)
        assertEquals(50, printed.height)
    }

    @Test
    fun splitterCutsBandsOf256RowsAndRejectsNull() {
        // 600 rows at 256 per band need three slices.
        val slices = BitmapSplitter.toPngSlices(Bitmap.createBitmap(100, 600, Bitmap.Config.ARGB_8888))
        assertEquals(3, slices.size)
        // sliceBitmap is private, so it is reached by reflection; it is static, which is why
        // invoke gets a null receiver.
        val bands = BitmapSplitter::class.java.getDeclaredMethod("sliceBitmap", Bitmap::class.java, Int::class.java, Int::class.java)
        bands.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val cut = bands.invoke(null, Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888), 256, 0) as List<BitmapSlice>
        assertEquals(listOf(256, 256), cut.map { it.bitmap.height })
        // With 0 as the third argument, the slice indices come out as 1 and 2.
        assertEquals(listOf(1, 2), cut.map { it.index })
        // A null bitmap must throw with exactly this message; any Exception type passes.
        try {
            BitmapSplitter.toPngSlices(null)
            throw AssertionError("null accepted")
        } catch (e: Exception) {
            assertEquals("The printing bitmap is null", e.message)
        }
    }
}
