package br.com.talrezo.sunmi.bibliotecapinpad.entradas;

/**
 * Aviso de que o comando CLOSE terminou.
 */
public interface EntradaComandoClose {
    void comandoCloseEncerrado();
}
