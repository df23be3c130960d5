/*
 * Adds nothing to ServicePrinter; the constructor passes the Context straight to it.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;

class VelohPrinter extends ServicePrinter {
    VelohPrinter(Context context) {
        super(context);
    }
}
