/*
 * Concrete Transacao that only stores the context and the activity later used to launch payment
 * screens.
 */
package br.com.quaneren.posmp_api.pagamento;

import android.app.Activity;
import android.content.Context;

public class PagarTransacao extends Transacao {

    public PagarTransacao(Context context, Activity activity) {
        this.context = context;
        this.mainActivity = activity;
    }

}
