/*
 * Helpers for pinpad byte traffic: building an outbound frame from a command string and formatting
 * bytes as hex for logging.
 */
package br.com.calnolio.selvetix.hal.sunmi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Utils {

    /**
     * Frame layout is 0x16, the string as ISO-8859-1 bytes, 0x17, then two CRC bytes in reverse
     * array order; the CRC covers only the string, not the markers.
     */
    public static byte[] montaInput(String dados) {
        ByteArrayOutputStream mensagem = new ByteArrayOutputStream();

        mensagem.write(0x16);
        // The catch exists only because the inherited write(byte[]) declares IOException.
        try {
            mensagem.write(dados.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        mensagem.write(0x17);

        byte[] crc = CRC16.calculateCRC(dados);
        mensagem.write(crc[1]);
        mensagem.write(crc[0]);

        return mensagem.toByteArray();
    }
    public static String byte2HexStr(byte [] array) {
        String ret = "";
        if (array ==  null) return ret;
        StringBuilder stringBuilder = new StringBuilder("");
        for (byte aByteArray : array) {
            // Masking maps negative bytes to 0–255, so (byte)0xAB, which is -85, becomes 171 and
            // then "ab". Single hex digits get a leading 0, so 0x06 becomes "06".
            int v = aByteArray & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }

        ret = stringBuilder.toString().toUpperCase(Locale.getDefault()).trim();

        return ret;
    }
}
