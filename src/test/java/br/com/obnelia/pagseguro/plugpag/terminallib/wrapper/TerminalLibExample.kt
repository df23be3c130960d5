/*
 * Holds Robolectric tests that install PagBankHost and create a TerminalLib on the application
 * before each test, then check each TerminalLib job both by its return value and by what
 * host.terminalServices recorded. NATIVE graphics mode makes Bitmap compression and decoding use
 * real graphics code, so the printed image's size can be checked. The jobs covered are NFC write,
 * read and authentication, beep and LED, printing a file, and reading user data.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper

import android.app.Application
import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions.TerminalLibException
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.Beep
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.BeepFrequency
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCAuthDirectly
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCKeyType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The caller of TerminalLib: the host's part (PagBankHost.install) and each of its jobs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class TerminalLibExample {

    private val application: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: PagBankHost.Installed
    private lateinit var terminalLib: TerminalLib

    /**
     * Runs before every test, so each test starts with a newly installed host and a new
     * TerminalLib.
     */
    @Before
    fun hostPart() {
        host = PagBankHost.install(application)
        terminalLib = TerminalLib(application)
    }

    @Test
    fun nfcWritesReadsAndAuthenticatesTheCard() {
        // Two 16-byte blocks, one filled with 1s and one with 2s.
        val blocks = listOf(ByteArray(16) { 1 }, ByteArray(16) { 2 })
        // A successful write reports result 1 here, not 0.
        assertEquals(1, terminalLib.writeToNFCCard(NFCData(4, 5, 10, blocks)).result)
        val read = terminalLib.readFromNFCCard(NFCData(4, 5, 10, listOf()))
        // A read with an empty slot list still returns the written blocks, so slot 1 holds the
        // second block.
        assertArrayEquals(blocks[1], read.slots[1])
        // getNFCCardInfo(1) gives the serial that authentication needs; !! fails the test if it is
        // null.
        val serial = terminalLib.getNFCCardInfo(1).serialNumber!!
        // Authenticating with the host's cardKey returns 1, and the next line's other key returns
        // -1.
        assertEquals(1, terminalLib.authNFCCardDirectly(NFCAuthDirectly(4, host.terminalServices.cardKey, NFCKeyType.TYPE_A, serial)))
        assertEquals(-1, terminalLib.authNFCCardDirectly(NFCAuthDirectly(4, ByteArray(6), NFCKeyType.TYPE_A, serial)))
    }

    @Test
    fun beepAndLedReachTheTerminal() {
        // beep and setLed return 0. The host records each beep as a (frequency id, duration) pair
        // and each LED value as a byte, so the assertions show that the values reached the
        // terminal unchanged.
        assertEquals(0, terminalLib.beep(Beep(BeepFrequency.HIGH, 300)))
        assertEquals(0, terminalLib.setLed(2))
        assertEquals(listOf(BeepFrequency.HIGH.id to 300), host.terminalServices.beeps)
        assertEquals(listOf<Byte>(2), host.terminalServices.leds)
    }

    @Test
    fun printerPrintsTheFileOrThrows() {
        // A 30 by 60 PNG; the printed height of 60 shows the image was decoded at full size.
        val file = File(application.cacheDir, "report.png")
        FileOutputStream(file).use { Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(0, terminalLib.doPrint(file.absolutePath).result)
        assertEquals(60, host.terminalServices.printed.single().height)
        try {
            // A text file instead of an image makes doPrint throw TerminalLibException with code
            // P0001. fail() throws AssertionError, which this catch does not take, so a normal
            // return still fails the test.
            terminalLib.doPrint(File(application.cacheDir, "nota.txt").apply { writeText("MESA 5") }.absolutePath)
            fail()
        } catch (e: TerminalLibException) {
            assertEquals("P0001", e.errorCode)
        }
    }

    @Test
    fun userDataComesFromTheTerminal() {
        // getUserData reads the company name the host holds at the moment of the call.
        host.terminalServices.companyName = "Bar do Porto"
        assertEquals("Bar do Porto", terminalLib.getUserData().companyName)
    }
}
