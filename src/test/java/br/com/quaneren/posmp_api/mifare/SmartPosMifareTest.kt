/*
 * Covers two card paths. The first binds the Mifare service through SmartPOSService, with
 * SmartPosHost holding a card ATR. It checks that detectCard delivers that ATR both to a local
 * callback and to one reached through a binder proxy, and that transceiveAPDU answers. The second
 * uses MifareReader on the GPOS700 model with ContactlessReader holding a card and its key. Inside
 * the listener it authenticates, writes and reads a block, and then it times out once the card is
 * gone. Each run ends in one listener method that counts down a latch the test waits on.
 */
package br.com.quaneren.posmp_api.mifare

import android.app.Application
import android.os.IInterface
import android.os.Looper
import br.com.gertec.gedi.ContactlessReader
import br.com.quaneren.posmp_api.printer.Printer
import br.com.quaneren.posmp_api.smartposservice.SmartPOSService
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.quaneren.smartPOSService.mifare.IMifareService
import br.com.quaneren.smartPOSService.mifare.IOnMifareDetected
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmartPosMifareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mifareServiceDetectsTheCardAndExchangesApdus() {
        SmartPosHost.install(app)
        SmartPosHost.mifareCard = byteArrayOf(0x3B, 0x8F.toByte())
        var service: IMifareService? = null
        val listener = SmartPOSService.OnMifareStatusListener { s -> service = s }
        // The service reaches the listener only when the looper idles, so service is null until
        // the following line.
        SmartPOSService.registerMifareService(app, listener)
        shadowOf(Looper.getMainLooper()).idle()
        val seen = ArrayList<Any>()
        val callback = object : IOnMifareDetected.Stub() {
            override fun onDetect(atr: ByteArray) { seen.add(atr.toList()) }
            override fun onFail(errorMessage: String) { seen.add(errorMessage) }
        }
        assertTrue(service!!.detectCard(callback, 1000))
        assertEquals(listOf<Any>(listOf<Byte>(0x3B, 0x8F.toByte())), seen)
        // from another process the service holds the callback's proxy, and the ATR travels in the call
        val remote = object : IOnMifareDetected.Stub() {
            override fun onDetect(atr: ByteArray) { seen.add(atr.toList()) }
            override fun onFail(errorMessage: String) { seen.add(errorMessage) }
            // With queryLocalInterface returning null, asInterface wraps the stub in a proxy
            // instead of returning it, so detectCard's callback goes through a binder transaction
            // with the ATR marshalled.
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        }
        seen.clear()
        assertTrue(service!!.detectCard(IOnMifareDetected.Stub.asInterface(remote), 1000))
        assertEquals(listOf<Any>(listOf<Byte>(0x3B, 0x8F.toByte())), seen)
        // The host's answer is the command followed by the bytes 0x90 0x00.
        assertArrayEquals(byteArrayOf(0x00, 0xA4.toByte(), 0x90.toByte(), 0x00), service!!.transceiveAPDU(byteArrayOf(0x00, 0xA4.toByte())))
        SmartPOSService.unregisterMifareService(app, listener)
    }

    @Test
    fun gertecReaderReadsAuthenticatesWritesAndTimesOut() {
        ShadowBuild.setModel(Printer.MODELO_GERTEC_700)
        // Clears the cached reader so getInstance builds one for the model just set.
        MifareReader.instance = null
        val reader = MifareReader.getInstance(app)
        val uid = byteArrayOf(1, 2, 3, 4)
        // The card is placed with this key, and authentication with any other key fails.
        val key = ByteArray(6) { 0xFF.toByte() }
        ContactlessReader.placeCard(uid, key)
        val events = ArrayList<Any>()
        // A var, so the second run can use a fresh latch that the listener reads at call time.
        var done = CountDownLatch(1)
        val listener = object : MifareReader.ReaderInterface {
            override fun onCardRead(mifareReader: MifareReader, uid: ByteArray) {
                events.add(uid.toList())
                events.add(mifareReader.authenticate(4, ByteArray(6), true))
                events.add(mifareReader.authenticate(4, key, false))
                events.add(mifareReader.write(4, byteArrayOf(9, 8, 7)))
                events.add(mifareReader.read(4)!!.take(4))
                done.countDown()
            }
            override fun onTimeout(mifareReader: MifareReader) { events.add("timeout"); done.countDown() }
            override fun onReadError(mifareReader: MifareReader, errorCode: Int) { events.add(errorCode); done.countDown() }
        }
        assertTrue(reader.startReading(200, listener))
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Expected order: the UID, a failed authentication with a key other than the card's, a
        // successful one with the card's key, a successful three-byte write, and then the block's
        // first 4 bytes, where the written bytes are followed by 0.
        assertEquals(listOf<Any>(uid.toList(), false, true, true, listOf<Byte>(9, 8, 7, 0)), events)

        Thread.sleep(300) // the reader's thread powers the field off after the listener returns
        events.clear()
        done = CountDownLatch(1)
        // With no card, the 50 ms limit passes and only onTimeout fires.
        ContactlessReader.placeCard(null, null)
        assertTrue(reader.startReading(50, listener))
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf<Any>("timeout"), events)
    }
}
