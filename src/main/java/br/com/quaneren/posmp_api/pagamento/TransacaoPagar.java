/*
 * Activity that forwards a payment amount to an external payment app by intent action. It turns
 * that app's result into the callback and into the fields of the shared Transacao instance.
 * onCreate launches the external app, onActivityResult reads its extras, and the activity finishes
 * on every handled path.
 */
package br.com.quaneren.posmp_api.pagamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.quaneren.posmp_api.R;

public class TransacaoPagar extends Transacao {

    private void mensagem(String mensagem) {
        Log.e("Erro = ", mensagem);
    }

    private static final int PAGTOCAR_REQUEST = 123;
    private static final String INTENT_PAGAR = "br.com.quaneren.PAGAR";
    private static final String INTENT_ESTORNAR = "br.com.quaneren.ESTORNAR";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes are ignored and the activity stays open.
        if (requestCode == PAGTOCAR_REQUEST) {

            if (resultCode == RESULT_OK) {
                if (data == null) {

                    this.mensagem("Transação rejeitada");

                    if (callBackTransacao != null)
                        callBackTransacao.execute(false);
                    // Writes to the shared instance, so getInstance must have run before this
                    // activity. On this path and on cancel the callback runs before comprovante is
                    // set, whereas on success every field is set before the callback.
                    instance.comprovante = "\n\n\n\n\n\n\n\n\n\n\n\nAQUI2";
                    finish();
                    return;

                }
                // Extras are copied as strings; VALOR comes back as a string although it was sent
                // as an int.
                instance.autorizacao = data.getStringExtra("AUTORIZACAO");
                instance.bandeira = data.getStringExtra("BANDEIRA");
                instance.comprovante = data.getStringExtra("COMPROVANTE");
                instance.adquirente = data.getStringExtra("CNPJ_ADQUIRENTE");
                instance.nsu = data.getStringExtra("NSU");
                instance.valorTransacionado = data.getStringExtra("VALOR");

                if (callBackTransacao != null)
                    callBackTransacao.execute(true);

                setResult(RESULT_OK, data);
                finish();

            } else if (resultCode == RESULT_CANCELED) {

                if (callBackTransacao != null)
                    callBackTransacao.execute(false);

                mensagem("Transação cancelada");
                instance.comprovante = "\n\n\n\n\n\n\n\n\n\n\n\nAQUI";

                setResult(RESULT_CANCELED);
                finish();

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transacao_pagar);

        Bundle extras = getIntent().getExtras();

        try {

            Intent i = new Intent(INTENT_PAGAR);

            i.putExtra("VALOR", extras.getInt("VALOR"));

            // Throws ActivityNotFoundException when no installed app handles the action, and a
            // missing extras bundle also throws; the catch reports false and finishes.
            startActivityForResult(i, PAGTOCAR_REQUEST);

        } catch (Exception e) {

            if (callBackTransacao != null)
                callBackTransacao.execute(false);
            mensagem("Não localizamos aplicativo de pagamento neste terminal.");
            finish();

        }
    }
}
