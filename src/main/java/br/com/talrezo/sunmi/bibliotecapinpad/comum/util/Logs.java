/*
 * Writes debug-level entries to the Android log under the given tag.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.util;

import android.util.Log;

public class Logs {
    public static void appendLog(String tag, String mensagem) {
        Log.d(tag, mensagem);
    }
}
