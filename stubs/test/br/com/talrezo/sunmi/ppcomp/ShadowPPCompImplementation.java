// Stand-in for the terminal's native pinpad library PPCompp2-v1.43 (loaded by PPCompImplementation
// with System.loadLibrary, and not to be had): a Robolectric shadow that implements
// PPCompImplementation's native methods. Registered in src/test/resources/robolectric.properties
// (shadows=, instrumentedPackages=), so the project's code runs unchanged.
// The pinpad it plays: commands other than OPN fail with 15 (not open) until it is opened; GIN
// and the ABECS GIX ids answer from SysInfo (the device's info); table loads keep each acquirer's
// table timestamp, which GTS and the GIX EMV table ids (0x9300 + acquirer) give back; no keys are
// loaded (ENB/GDU 40); no chip card is inserted (GOC/CHP/FNC 43, RMC at once 0); GCR, GPN and CKE
// prompt on the display and wait for a card/keys that never come until aborted (13) or 60 s (12).
package br.com.talrezo.sunmi.ppcomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Implements(PPCompImplementation.class)
public class ShadowPPCompImplementation {
    private static final long TIMEOUT_MS = 60000;
    private static boolean open;
    private static volatile boolean aborted;
    private static long waitStart;
    private static String loadingAcquirer;
    private static String loadingTimestamp;
    private static final Map<String, String> tableTimestamps = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
        // the library is there: it is this class
        ReflectionHelpers.setStaticField(PPCompImplementation.class, "gfLoadLibrary", true);
    }

    @Implementation
    protected void initBC() {
        open = false;
    }

    private static String text(byte[] in) {
        return in == null ? "" : new String(in, StandardCharsets.ISO_8859_1);
    }

    private static void out(byte[] out, String value) {
        if (out == null) return;
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        if (b.length < out.length) out[b.length] = 0;
    }

    private static int startWait(String prompt) {
        aborted = false;
        waitStart = System.currentTimeMillis();
        if (prompt != null) UI.displayText(prompt.getBytes(StandardCharsets.ISO_8859_1));
        return 0;
    }

    private static int pollWait() {
        if (aborted) return 13;
        return System.currentTimeMillis() - waitStart > TIMEOUT_MS ? 12 : 1;
    }

    @Implementation
    protected synchronized int ppcompMsgFunc(int msg, byte[] in, byte[] out) {
        if (msg == 0) { open = true; return 0; }
        if (msg == 2) { aborted = true; return 0; }
        if (!open) return 15;
        String input = text(in);
        switch (msg) {
            case 1: open = false; return 0;                                   // CLO
            case 3:                                                            // INF (GIN)
                if (!input.startsWith("00")) return 11;
                out(out, String.format("%-20.20s%-19.19s%s%-20.20s%-4.4s%-16.16s%-16.16s",
                        SysInfo.getInfo(0x8004, null), SysInfo.getInfo(0x8003, null), "C",
                        SysInfo.getInfo(0x8006, null), SysInfo.getInfo(0x8007, null),
                        SysInfo.getInfo(0x8008, null), SysInfo.getInfo(0x8001, null)));
                return 0;
            case 4: {                                                          // TMS (GTS)
                String ts = tableTimestamps.get(input.length() >= 2 ? input.substring(0, 2) : "00");
                out(out, ts == null ? "0000000000" : ts);
                return 0;
            }
            case 5: case 22: return 40;                                        // DKT, ENC: no keys
            case 11:                                                           // TLI
                if (input.length() < 12) return 11;
                loadingAcquirer = input.substring(0, 2);
                loadingTimestamp = input.substring(2, 12);
                return 0;
            case 12: return loadingAcquirer == null ? 10 : 0;                 // TLR
            case 13:                                                           // TLE
                if (loadingAcquirer == null) return 10;
                tableTimestamps.put(loadingAcquirer, loadingTimestamp);
                loadingAcquirer = null;
                return 0;
            case 6: return startWait("APROXIME, INSIRA OU PASSE O CARTAO");   // SGC
            case 14: return startWait("SENHA:");                               // SGP
            case 16: return startWait(null);                                   // SCE
            case 7: case 15: case 17: return pollWait();                       // GC, GP, CE
            case 8: case 18: case 20: case 23: return 0;                      // SGO, SCD, SRC, SGM
            case 9: case 19: case 10: return 43;                               // GO, CD, FCH: no card
            case 21: return 0;                                                 // RC: no card to remove
            case 24: return 18;                                                // GCM
            case 25: case 27: case 28: return 0;                               // ASC, AEN, ASE
            case 29: return 0;                                                 // AFE
            default: return 18;
        }
    }

    @Implementation
    protected int checkSerialization(byte[] dataOut) {
        return 18;
    }

    @Implementation
    protected int execSerialization(byte[] dataInOut) {
        return 18;
    }

    @Implementation
    protected int abortSerializedCmd() {
        aborted = true;
        return 0;
    }

    @Implementation
    protected static boolean testCancel() {
        return aborted;
    }

    @Implementation
    protected int abecsSetParam(int param, int len, byte[] data) {
        return open ? 0 : 15;
    }

    @Implementation
    protected int abecsLookResponse(int cmid, int len, int[] respId, int[] respLen, byte[] rspData) {
        respId[0] = 0;
        respLen[0] = 0;
        return open ? 0 : 15;
    }

    @Implementation
    protected int abecsGetResponse(int cmid, int len, int[] respLen, byte[] rspData) {
        if (!open) return 15;
        String value;
        if (cmid >= 0x9300 && cmid < 0x9300 + 100)
            value = tableTimestamps.get(String.format("%02d", cmid - 0x9300));
        else
            value = SysInfo.getInfo(cmid, null);
        if (value == null) value = "";
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        int n = Math.min(b.length, len);
        System.arraycopy(b, 0, rspData, 0, n);
        respLen[0] = n;
        return 0;
    }
}
