/*
 * Printer for one terminal model, built wholly on ServicePrinter.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class Gpos760Printer extends ServicePrinter {
    Gpos760Printer(Context context) {
        super(context);
    }
}
