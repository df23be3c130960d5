/*
 * Covers the TLV reading and the tag rules of the contactless driver. The tests look up values in
 * a raw TLV buffer, set the kernel opcode from each application's DF14 data, convert decimal
 * amounts to fixed-size hex, and hand a CAPK list to the applications whose AID starts with the
 * key's RID. All inputs are hex strings built in the tests.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** TLV reading and the tag rules of the contactless driver. */
public class HclessTagRulesTest {

    @Test
    public void findValueReadsMultiByteTagsLongLengthsAndRejectsTruncatedLists() {
        // 9F27 = 80; DF817F (3-byte tag) = 00 90 00; 50 with a long length (81 82) of 130 bytes
        StringBuilder hex = new StringBuilder("9F270180" + "DF817F03009000" + "508182");
        for (int i = 0; i < 130; i++) hex.append("41");
        byte[] tlv = HCLESS_Util.hexStr2Bytes(hex.toString());
        int len = tlv.length;

        byte[] out = new byte[10];
        assertEquals(1, HCLESS_Tag.findValue(tlv, len, 0x9F27, out));
        assertEquals((byte) 0x80, out[0]);
        assertEquals(3, HCLESS_Tag.findValue(tlv, len, 0xDF817F, out));
        assertArrayEquals(new byte[]{0x00, (byte) 0x90, 0x00}, Arrays.copyOf(out, 3));
        byte[] big = new byte[200];
        // findValue returns the number of bytes it copies. The whole 130-byte value fits in a
        // 200-byte buffer, but into the 10-byte buffer only 10 are copied.
        assertEquals(130, HCLESS_Tag.findValue(tlv, len, 0x50, big));
        assertEquals(10, HCLESS_Tag.findValue(tlv, len, 0x50, out));
        // A complete list that lacks the tag gives 0.
        assertEquals(0, HCLESS_Tag.findValue(tlv, len, 0x9F34, out));
        // Passing one byte less than the buffer makes the last value run past the given length, so
        // the search fails with -1 before it can report the tag as absent.
        assertEquals(-1, HCLESS_Tag.findValue(tlv, len - 1, 0x9F34, out));
    }

    @Test
    public void kernelOpCodeComesFromDF14AndAmountsConvertToHex() {
        HCLESS_App master = new HCLESS_App(1, "A0000000041010", 1);
        master.addDataAid(0xDF14, "32");
        // A DF14 value of "32" sets opcode 1, and "10" sets opcode 0. The test then expects the
        // DF14 stored for the second application to read "34", not the "10" passed in.
        assertEquals(1, master.getOpCode());
        HCLESS_App amex = new HCLESS_App(2, "A00000002501", 2);
        amex.addDataAid(0xDF14, "10");
        assertEquals(0, amex.getOpCode());
        assertEquals("34", amex.getDataAid().get(0xDF14));
        // Decimal 1000 is 0x3E8, zero-padded to 4 bytes, which is 8 hex digits.
        assertEquals("000003E8", HCLESS_Util.numStrToHexStrArray("1000", 4));
        assertEquals(4, HCLESS_Util.getTagType(0x9F02));
        assertEquals(1, HCLESS_Util.getTagType(0x9F33));
        assertEquals(2, HCLESS_Util.getTagType(0x9F09));
    }

    @Test
    public void capkListGoesToTheAppsOfItsRid() {
        HCLESS_App master = new HCLESS_App(1, "A0000000041010", 1);
        HCLESS_App visa = new HCLESS_App(2, "A0000000031010", 2);
        List<HCLESS_App> apps = new ArrayList<>(Arrays.asList(master, visa));
        // The list is TLV text: 9F06 holds the RID, 9F22 the key index, DF02 the modulus, DF04 the
        // exponent and DF03 the checksum.
        String capk = "9F0605A000000004" + "9F2201F1" + "DF0203C1C2C3" + "DF040103" + "DF0302AABB";
        HCLESS_Util.addCAPKList(capk, apps);
        // The RID A000000004 begins the first application's AID but not the second's, so only the
        // first receives the key.
        assertEquals(1, master.getCapk().size());
        assertEquals(0, visa.getCapk().size());
        HCLESS_CAPK key = master.getCapk().get(0);
        assertEquals("F1", key.getIndex());
        assertEquals("C1C2C3", key.getMod());
        assertEquals("03", key.getExp());
        assertEquals("AABB", key.getCheckSun());
    }
}
