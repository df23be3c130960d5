/*
 * Printer for one terminal model; ServicePrinter handles every print.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class PaxPrinter extends ServicePrinter {
    PaxPrinter(Context context) {
        super(context);
    }
}
