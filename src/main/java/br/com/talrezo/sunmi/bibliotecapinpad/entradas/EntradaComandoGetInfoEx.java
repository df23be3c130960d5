/*
 * Carries the two inputs of a GIX request, both fixed by the constructor. It also declares the
 * callback through which the SaidaComandoGetInfoEx result comes back.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.entradas;

import br.com.talrezo.sunmi.bibliotecapinpad.saidas.SaidaComandoGetInfoEx;

/**
 * Entrada do comando GIX: o tipo de informação e o índice (negativo = todos).
 */
public class EntradaComandoGetInfoEx {
    public enum TipoInfo {
        INFO_GERAL, INFO_VERSAO_TABELAS_EMV, INFO_KEYMAP_DUKPT3DES_PIN, INFO_KEYMAP_DUKPT3DES_DATA,
        INFO_KEYMAP_MK3DES_PIN, INFO_KEYMAP_MK3DES_DATA
    }

    /**
     * Receives the output of the command, which holds the requested TipoInfo, the content list and
     * the result code.
     */
    public interface GetInfoExCallback {
        void comandoGetInfoExEncerrado(SaidaComandoGetInfoEx saida);
    }

    private final TipoInfo tipoInfo;
    private final int indiceInfo;

    /**
     * Neither value is checked: a null type or any index is stored as given.
     */
    public EntradaComandoGetInfoEx(TipoInfo tipoInfo, int indiceInfo) {
        this.tipoInfo = tipoInfo;
        this.indiceInfo = indiceInfo;
    }

    public TipoInfo obtemTipoInfo() {
        return tipoInfo;
    }

    public int obtemIndiceInfo() {
        return indiceInfo;
    }
}
