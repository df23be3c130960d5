/*
 * Shared payment entry point: getInstance keeps one PagarTransacao, and pagar starts the payment
 * activity. The outcome lands in the public result fields of that instance and in the static
 * callback.
 */
package br.com.quaneren.posmp_api.pagamento;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class Transacao extends Activity {

    public static Transacao instance = null;
    Context context;
    Activity mainActivity;
    /**
     * Static so the launched TransacaoPagar activity, a separate object, can reach the callback.
     */
    public static CallBackTransacao callBackTransacao;

    public String autorizacao;
    public String bandeira;
    public String comprovante;
    public String adquirente;
    public String nsu;
    public String valorTransacionado;

    public static synchronized Transacao getInstance(Context context, Activity mainActivity) {

        if (instance == null)
            instance = new PagarTransacao(context,mainActivity);

        return instance;

    }

    public void pagar (int valor , CallBackTransacao callback ){
        callBackTransacao = callback;
        Intent intent = new Intent(mainActivity, TransacaoPagar.class);
        intent.putExtra("VALOR",valor);
        mainActivity.startActivity(intent);
    }
}
