package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu que o pinpad pede para mostrar; a opção escolhida volta pelo MenuCallback.
 */
public class Menu {
    private List<String> opcoes = new ArrayList<>();
    private String titulo;
    private int timeout;
    private MenuCallback menuCallback;

    public interface MenuCallback {
        /** Índice (a partir de 1) da opção escolhida, ou -1 se cancelado. */
        void informaOpcaoSelecionada(int opcao);
    }

    public void informaOpcoesMenu(ArrayList<String> opcoes) {
        this.opcoes = opcoes;
    }

    public void informaTituloMenu(String titulo) {
        this.titulo = titulo;
    }

    public void informaTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void informaMenuCallback(MenuCallback menuCallback) {
        this.menuCallback = menuCallback;
    }

    public List<String> obtemOpcoesMenu() {
        return opcoes;
    }

    public String obtemTituloMenu() {
        return titulo;
    }

    public int obtemTimeout() {
        return timeout;
    }

    public MenuCallback obtemMenuCallback() {
        return menuCallback;
    }
}
