package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * A biblioteca do pinpad (PPComp) não pôde ser carregada neste terminal.
 */
public class BibliotecaPinpadNaoEncontradaExcecao extends Exception {
    public BibliotecaPinpadNaoEncontradaExcecao(String mensagem) {
        super(mensagem);
    }
}
