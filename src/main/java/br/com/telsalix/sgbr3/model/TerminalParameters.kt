/*
 * Holds one terminal's settings as a serializable value whose properties are all read-only and all
 * have defaults, so callers can name only the values they need.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * Every IN_ property is a plain String, and nothing here restricts it to the one-letter defaults
 * such as "S", "N", "T" or "P", so any text is accepted. As a data class, it compares by all
 * properties, and copy() gives a changed instance.
 */
data class TerminalParameters(
    val ID_DM071: Int = 0,
    val NM_TERMINAL: String = "",
    val IP_SERVIDOR: String = "",
    val NR_PORTA_SERVIDOR: Int = 0,
    val IN_MODELO: Int = 0,
    val DS_IDENTIFICADOR: String = "",
    val CD_ATIVACAO_POS: String = "",
    val IN_PEDIDO_COMANDA: String = "T",
    val IN_SOLICITA_ATENDENTE: String = "S",
    val IN_ABRE_CONTA_AUTOMATICO: String = "S",
    val IN_ATENDENTE_PERMANECE_LOGADO: String = "S",
    val IN_AUTENTICA_POR: String = "S",
    val IN_CONTA_ATENDENTE: String = "N",
    val IN_IMPRIME_VALOR: String = "S",
    val IN_TIPO_OPERACAO: String = "P",
    val IN_PERMITE_ABRIR_CONTA: String = "S",
    val IN_IMPRIME_VALOR_ITEM: String = "S",
    val IN_EXIBE_VALOR_TOTAL: String = "S",
    val IN_REIMPRIME_ITENS_CONTA: String = "N",
    val IN_SUGERE_QTD_UM: String = "N",
    val IN_INFORMA_QT_PESSOAS: String = "N",
    val IN_CONFERENCIA_FECHAMENTO: String = "N"
) : Serializable {}
