/*
 * Immutable GIX output: the requested TipoInfo, a content list and the result code. The element
 * type of the list depends on tipoInfo, so readers cast each element according to obtemTipoInfo.
 * The list is stored and returned as the same object, without copying.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.saidas;

import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoGetInfoEx;

import java.util.List;

/**
 * Saída do comando GIX: o tipo pedido, o conteúdo (SaidaComandoGetInfo, versões de tabela em texto
 * ou InformacaoChave) e o resultado.
 */
public class SaidaComandoGetInfoEx {
    /**
     * Describes one key slot. Status and KSN are null until their setters run, and the KSN array
     * is stored and returned as given.
     */
    public static class InformacaoChave {
        public enum StatusChave { CHAVE_PRESENTE, CHAVE_AUSENTE }

        private StatusChave statusChave;
        private byte[] ksn;

        public void informaStatusChave(StatusChave statusChave) { this.statusChave = statusChave; }
        public void informaKSN(byte[] ksn) { this.ksn = ksn; }
        public StatusChave obtemStatusChave() { return statusChave; }
        public byte[] obtemKSN() { return ksn; }
    }

    private final EntradaComandoGetInfoEx.TipoInfo tipoInfo;
    private final List<Object> conteudo;
    private final CodigosRetorno resultado;

    /**
     * Null arguments are accepted as is; no check ties the content list to tipoInfo.
     */
    public SaidaComandoGetInfoEx(EntradaComandoGetInfoEx.TipoInfo tipoInfo, List<Object> conteudo, CodigosRetorno resultado) {
        this.tipoInfo = tipoInfo;
        this.conteudo = conteudo;
        this.resultado = resultado;
    }

    public EntradaComandoGetInfoEx.TipoInfo obtemTipoInfo() { return tipoInfo; }
    public List<Object> obtemConteudo() { return conteudo; }
    public CodigosRetorno obtemResultadoOperacao() { return resultado; }
}
