/*
 * Holds Robolectric tests that each get one device service from SunmiDeviceProvider, drive it, and
 * check the return codes and the state left in the Sunmi SDK objects (SunmiPrinterService.printout
 * and the SunmiPayKernel managers). The printer, the pinpad card wait and Mifare detection answer
 * through callbacks. The tests turn each callback into a CompletableFuture and read it with a
 * five-second limit, so a callback that never comes fails with a timeout instead of hanging. The
 * pinpad tests open before any other call and close at the end, and NoScreen answers pinpad
 * prompts without any UI.
 */
package br.com.calnolio.selvetix.hal.sunmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import br.com.calnolio.selvetix.hal.api.bc.Pinpad;
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks;
import br.com.calnolio.selvetix.hal.api.bc.PinpadResult;
import br.com.calnolio.selvetix.hal.api.mifare.Mifare;
import br.com.calnolio.selvetix.hal.api.mifare.MifareCardCallback;
import br.com.calnolio.selvetix.hal.api.mifare.MifareKeyType;
import br.com.calnolio.selvetix.hal.api.network.ApnInfo;
import br.com.calnolio.selvetix.hal.api.printer.PrintCallback;
import br.com.calnolio.selvetix.hal.api.printer.PrinterBuffer;
import br.com.calnolio.selvetix.hal.api.printer.customize.Alignment;
import br.com.calnolio.selvetix.hal.api.printer.customize.CustomizedTextSize;
import br.com.calnolio.selvetix.hal.api.printer.customize.PrinterCustomizedText;
import br.com.calnolio.selvetix.hal.sunmi.printer.StonePrinter;
import br.com.calnolio.selvetix.hal.sunmi.provider.SunmiDeviceProvider;

import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sunmi.paylib.SunmiPayKernel;

/** Each job of the Sunmi device layer through SunmiDeviceProvider, against the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SunmiDeviceProviderTest {
    /**
     * JUnit 4 makes a new test-class instance per test method, so each test gets its own provider.
     */
    private final SunmiDeviceProvider provider = new SunmiDeviceProvider();

    /**
     * Builds a new map on every call, so no getter can see a map changed by another.
     */
    private Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>();
        config.put("KEY_CONTEXT", RuntimeEnvironment.getApplication());
        return config;
    }

    @Test
    public void printerPrintsTextBitmapAndCustomizedText() throws Exception {
        StonePrinter printer = provider.getPrinter(config());
        Bitmap bitmap = Bitmap.createBitmap(384, 80, Bitmap.Config.ARGB_8888);
        final CompletableFuture<Integer> result = new CompletableFuture<>();
        // printout is shared and grows with every print. Recording its size first lets the check
        // below look only at the entries this job adds.
        int before = SunmiPrinterService.printout().size();
        // The buffer holds a string, a bitmap and a customized text, plus 3. The check below shows
        // how that becomes five entries: each text gets its own "\n", the bitmap is followed by a
        // separate "\n", and the trailing 3 becomes "\n\n\n".
        printer.print(new PrinterBuffer(Arrays.asList((Object) "MESA 12", bitmap,
                new PrinterCustomizedText("TOTAL", Alignment.RIGHT, CustomizedTextSize.BIG_16_COLUMNS)), 3),
                new PrintCallback() {
                    @Override public void onError(int error) { result.complete(error); }
                    @Override public void onSuccess() { result.complete(0); }
                });
        // onSuccess completes with 0 and onError with its code; get throws TimeoutException if
        // neither runs within five seconds.
        assertEquals(0, (int) result.get(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("MESA 12\n", bitmap, "\n", "TOTAL\n", "\n\n\n"),
                new ArrayList<>(SunmiPrinterService.printout().subList(before, before + 5)));
        // The printer's millimetre counter must reach at least 10 after this single job.
        assertTrue(printer.getTotalMillimetersPrinted() >= 10);
    }

    @Test
    public void pinpadOpensLoadsTablesAndAnswersInfoAndTimestamp() {
        Pinpad pinpad = provider.getPinpad(config(), new HashMap<String, Object>(), new NoScreen());
        // Before open, getInfo returns 15 rather than 0, which shows that open is required first.
        assertEquals(15, pinpad.getInfo("00").getResultCode());
        assertEquals(0, pinpad.open());
        PinpadResult info = pinpad.getInfo("00");
        assertEquals(0, info.getResultCode());
        // The output is also the assertion message, so a failure shows what the pinpad returned.
        assertTrue(info.getOutput(), info.getOutput().startsWith("SUNMI"));
        // Table loading runs init, one record, then end. The timestamp read back under "03" is the
        // init argument without its leading "03".
        assertEquals(0, pinpad.tableLoadInit("032024061701"));
        assertEquals(0, pinpad.tableLoadRec("01A0000000041010"));
        assertEquals(0, pinpad.tableLoadEnd());
        assertEquals("2024061701", pinpad.getTimeStamp("03").getOutput());
        assertEquals(0, pinpad.close());
    }

    @Test
    public void pinpadGetCardWaitsForCardUntilAborted() throws Exception {
        Pinpad pinpad = provider.getPinpad(config(), new HashMap<String, Object>(), new NoScreen());
        assertEquals(0, pinpad.open());
        final CompletableFuture<PinpadResult> result = new CompletableFuture<>();
        // getCard returns 0 at once; the card result arrives later through the lambda.
        assertEquals(0, pinpad.getCard("0001000000001000240617120000000000000", r -> result.complete(r)));
        // After 300 ms with no card the future is still open, which shows getCard keeps waiting.
        // abort then completes it with code 13.
        Thread.sleep(300);
        assertTrue(!result.isDone());
        pinpad.abort();
        assertEquals(13, result.get(5, TimeUnit.SECONDS).getResultCode());
        assertEquals(0, pinpad.close());
    }

    @Test
    public void mifareReadsWhatWasWrittenAfterAuthentication() throws Exception {
        Mifare mifare = provider.getMifare(config());
        final CompletableFuture<byte[]> uid = new CompletableFuture<>();
        mifare.detectCards(new MifareCardCallback() {
            @Override public void onSuccess(byte[] id) { uid.complete(id); }
            @Override public void onError(int error) { uid.completeExceptionally(new AssertionError(error)); }
        });
        // detectCards reports this fixed four-byte UID through onSuccess; onError would fail the
        // future with the error code.
        assertArrayEquals(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, uid.get(5, TimeUnit.SECONDS));
        byte[] key = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Authentication is checked per sector: a key of bytes 1 to 6 returns nonzero, and six
        // 0xFF bytes return 0.
        assertTrue(mifare.authenticateSector(MifareKeyType.TypeA, new byte[]{1, 2, 3, 4, 5, 6}, (byte) 2) != 0);
        assertEquals(0, mifare.authenticateSector(MifareKeyType.TypeA, key, (byte) 2));
        // The text is exactly 16 ASCII bytes, one full block.
        byte[] data = "COMANDA 0042 OK!".getBytes();
        assertEquals(0, mifare.writeBlock((byte) 2, (byte) 1, data));
        byte[] read = new byte[16];
        assertEquals(0, mifare.readBlock((byte) 2, (byte) 1, read));
        // Reading sector 2 block 1 after the write returns the same 16 bytes.
        assertArrayEquals(data, read);
        mifare.powerOff();
    }

    @Test
    public void networkSetsApnMobileDataAndProxy() {
        // Each call takes a new network object from the provider. The settings land in the
        // SunmiPayKernel singleton, which the assertions below read.
        assertTrue(provider.getNetwork(config()).configureApn(new ApnInfo("zap.vivo.com.br", "VIVO", "vivo", "vivo")));
        assertTrue(provider.getNetwork(config()).enableMobileNetwork(true));
        assertTrue(provider.getNetwork(config()).configureGlobalProxy(new InetSocketAddress("127.0.0.1", 3128)));
        SunmiPayKernel kernel = SunmiPayKernel.getInstance();
        assertEquals("zap.vivo.com.br", kernel.mINetworkManager.currentApn.getApn());
        assertEquals(Boolean.TRUE, kernel.mINetworkManager.mobileData.get(0));
        // The global proxy is stored as host:port text.
        assertEquals("127.0.0.1:3128", kernel.mBasicOptV2.globalProxy);
    }

    @Test
    public void settingsSetTimeZoneAndReadDeviceInfo() {
        assertTrue(provider.getSettings(config()).setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")));
        // setTimeZone stores the zone id in the kernel's device manager.
        assertEquals("America/Sao_Paulo", SunmiPayKernel.getInstance().mIDeviceManager.timeZone);
        // The serial number reported by the device info builder equals the kernel's "SN" system
        // parameter.
        assertEquals(SunmiPayKernel.getInstance().mBasicOptV2.sysParams.get("SN"),
                provider.getSettings(config()).getDeviceInfoBuilder().getSerialNumber());
    }

    @Test
    public void installerInstallsAndUninstallsAnApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getFilesDir(), "br.com.exemplo.apk");
        // createNewFile must return true here, so the file must not exist beforehand.
        assertTrue(apk.createNewFile());
        assertEquals(0, provider.getInstaller(config()).install(apk.getPath()));
        // Installing the file br.com.exemplo.apk records the package name br.com.exemplo, which
        // uninstallApk then takes.
        assertTrue(SunmiPayKernel.getInstance().mISoftwareManager.installed.contains("br.com.exemplo"));
        assertEquals(0, provider.getInstaller(config()).uninstallApk("br.com.exemplo"));
        // A path with no file behind it makes install return -2.
        assertEquals(-2, provider.getInstaller(config()).install(new File(context.getFilesDir(), "falta.apk").getPath()));
    }

    /**
     * Ignores events and PIN prompts and answers any menu at once with setResult(1, 0), so pinpad
     * calls can finish without a screen.
     */
    static class NoScreen implements PinpadCallbacks {
        @Override public void onEvent(int type, String message) { }
        @Override public void onShowPinEntry(String message, long amount, int digits) { }
        @Override public void onShowMenu(int eventId, String title, MenuItem[] items, MenuResult result) {
            result.setResult(1, 0);
        }
    }
}
