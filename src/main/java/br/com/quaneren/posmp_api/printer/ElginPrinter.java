/*
 * Printer for one terminal model; all printing comes from ServicePrinter.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class ElginPrinter extends ServicePrinter {
    ElginPrinter(Context context) {
        super(context);
    }
}
