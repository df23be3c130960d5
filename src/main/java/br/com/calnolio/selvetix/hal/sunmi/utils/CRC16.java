package br.com.calnolio.selvetix.hal.sunmi.utils;

import java.nio.charset.StandardCharsets;

/**
 * CRC of an ABECS frame: CRC-16 CCITT (polynomial 0x1021, initial 0) over the data and the ETB
 * (0x17) that closes it.
 */
public class CRC16 {
    /** The CRC of the data as ISO-8859-1: crc[0] is the low byte, crc[1] the high byte. */
    public static byte[] calculateCRC(String dados) {
        byte[] bytes = dados.getBytes(StandardCharsets.ISO_8859_1);
        int crc = 0;
        for (int i = 0; i <= bytes.length; i++) {
            int b = i < bytes.length ? bytes[i] & 0xFF : 0x17;
            crc ^= b << 8;
            for (int j = 0; j < 8; j++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }
}
