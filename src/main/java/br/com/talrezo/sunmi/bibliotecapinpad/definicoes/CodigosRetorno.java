/*
 * Names the numeric return codes. AcessoDiretoPinpad itself produces 13 on abort and 18 for
 * unknown commands, and RetornoPinpad turns numbers back into these constants.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * Códigos de retorno ABECS das funções do pinpad.
 */
public enum CodigosRetorno {
    OK(0),
    PROCESSANDO(1),
    NOTIFICACAO(2),
    CHAMADA_INVALIDA(10),
    PARAMETRO_INVALIDO(11),
    TIMEOUT(12),
    OPERACAO_CANCELADA(13),
    PINPAD_JA_ABERTO(14),
    PINPAD_NAO_ABERTO(15),
    ERRO_EXECUCAO(16),
    MODELO_INVALIDO(17),
    FUNCAO_NAO_SUPORTADA(18),
    TABELAS_EXPIRADAS(20),
    ERRO_GRAVACAO_TABELAS(21),
    APLICACAO_NAO_SUPORTADA(22),
    ERRO_COMUNICACAO(31),
    SEM_DADOS(35),
    ERRO_INTERNO(40),
    /**
     * -1 is not a pinpad code: it marks any number absent from this list.
     */
    ERRO_DESCONHECIDO(-1);

    private final int codigo;

    CodigosRetorno(int codigo) {
        this.codigo = codigo;
    }

    public int obtemCodigo() {
        return codigo;
    }
}
