/*
 * Receives whether a payment finished with a successful result.
 */
package br.com.quaneren.posmp_api.pagamento;

public interface CallBackTransacao{

    public void execute(boolean pagamentoRealizado);

}
