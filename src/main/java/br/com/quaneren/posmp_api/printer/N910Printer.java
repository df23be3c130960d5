/*
 * Printer for one terminal model, using ServicePrinter for all printing.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class N910Printer extends ServicePrinter {
    N910Printer(Context context) {
        super(context);
    }
}
