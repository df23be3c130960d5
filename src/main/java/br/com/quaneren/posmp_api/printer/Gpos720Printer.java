/*
 * Printer for one terminal model; ServicePrinter supplies every behaviour.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class Gpos720Printer extends ServicePrinter {
    Gpos720Printer(Context context) {
        super(context);
    }
}
