/*
 * Immutable PIN entry update passed to notificacaoCapturaPin, carrying a message and a count of
 * PIN digits, both fixed at construction.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

public class NotificacaoCapturaPin {
    private final String mensagem;
    private final int quantidadeDigitos;

    public NotificacaoCapturaPin(String mensagem, int quantidadeDigitos) {
        this.mensagem = mensagem;
        this.quantidadeDigitos = quantidadeDigitos;
    }

    public String obtemMensagemCapturaPin() {
        return mensagem;
    }

    public int obtemQuantidadeDigitosPin() {
        return quantidadeDigitos;
    }
}
