/*
 * Printer for one terminal model, printing entirely through ServicePrinter.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class Gpos700Printer extends ServicePrinter {
    Gpos700Printer(Context context) {
        super(context);
    }
}
