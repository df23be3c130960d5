/*
 * Maps a numeric pinpad return code to its CodigosRetorno constant by linear search; unlisted
 * codes, such as 3, become ERRO_DESCONHECIDO.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.helper;

import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.CodigosRetorno;

/**
 * Traduz o código numérico devolvido pelo pinpad.
 */
public class RetornoPinpad {
    public static CodigosRetorno parseCodigoRetorno(int codigo) {
        for (CodigosRetorno retorno : CodigosRetorno.values()) {
            if (retorno.obtemCodigo() == codigo)
                return retorno;
        }
        return CodigosRetorno.ERRO_DESCONHECIDO;
    }
}
