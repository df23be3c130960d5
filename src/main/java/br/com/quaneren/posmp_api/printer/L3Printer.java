/*
 * Printer for one terminal model; printing runs through ServicePrinter.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class L3Printer extends ServicePrinter {
    L3Printer(Context context) {
        super(context);
    }
}
