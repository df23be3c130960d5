/*
 * Logging helpers for the HCLESS layer: a static tab string that tracks nesting depth, format
 * entry points whose bodies are empty, a tag-type name lookup, and debug dumps bracketed by
 * opening and closing markers.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;

import java.util.Map;

public class HCLESS_Log {
    private static String logTag = "HCLESS-JAVA";

    private static StringBuilder logLevel = new StringBuilder();

    static void setLevel(char command) {
        if (command == '+')
            logLevel.append('\t');
        // Each '+' must be paired with a '-', because deleteCharAt(0) on an empty builder throws
        // StringIndexOutOfBoundsException; any other character is ignored.
        if (command == '-')
            logLevel.deleteCharAt(0);
    }

    protected static void show(String format, Object... objects) {
    }

    protected static void showHex(String title, byte[] data, int dataLen) {
    }

    protected static String tagTypeToString(int tagType) {
        String resp;
        switch (tagType) {
            case 1:
                resp = "HCLESS_TAG_TERMINAL";
                break;
            case 3:
                resp = "HCLESS_TAG_CAPK";
                break;
            case 4:
                resp = "HCLESS_TAG_COMMON";
                break;
            default:
                // Any type other than 1, 3 or 4, including 2 and negatives, is reported as an AID
                // tag.
                resp = "HCLESS_TAG_AID";
                break;

        }
        return resp;
    }

    protected static void debugDataTerm(Map<Integer, String> dataTerm) {
        show("<debugDataTerm>");

        // The '+' and '-' pair leaves the depth where it started.
        setLevel('+');

        setLevel('-');

        show("</debugDataTerm>");
    }

    protected static void debugEmvTermParam(EmvTermParamV2 termParam) {
        show("<debugEmvTermParam>");

        setLevel('+');

        setLevel('-');

        show("</debugEmvTermParam>");
    }

    protected static void debugAidV2(AidV2 aid) {
        show("<debugAidV2>");

        setLevel('+');

        setLevel('-');

        show("</debugAidV2>");
    }
}
