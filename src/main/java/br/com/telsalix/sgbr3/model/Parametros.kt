/*
 * Holds a flat set of settings, mostly strings plus one integer count, as a single serializable
 * value object with only the behaviour a Kotlin data class generates.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * Every property has a default, so Parametros() gives empty strings and QTD_ALL_COMP of zero;
 * equals and hashCode cover all nineteen mutable properties, so changing one changes the hash.
 */
data class Parametros(
        var IN_INFORMA_CODIGO_TOUCH: String = "",
        var IN_OBRIGA_INFORMAR_LOCAL_TOUCH: String = "",
        var IN_ACUMULA_PEDIDO_IMPRESSAO: String = "",
        var IN_FAVORITO_TOUCH: String = "",
        var HR_LOCAL_SEM_ATENDIMENTO: String = "",
        var IN_VERIFICA_CLIENTE_VENDA: String = "",
        var IN_TEMPO_PERMANENCIA: String = "",
        var QT_TEMPO_AVISO_PERMANENCIA: String = "",
        var QT_TEMPO_VERIFICAR_PERMANENCIA: String = "",
        var IN_AVISO_TEMPO_PERMANENCIA: String = "",
        var IN_PEDE_SENHA_CLIENTE: String = "",
        var IN_UTILIZA_CREDITO: String = "",
        var IN_QTD_CLICK: String = "",
        var IN_UTILIZA_COMP_LIVRE: String = "",
        var IN_UTILIZA_FRACAO: String = "",
        var IN_EXIBE_CAMERA_APP: String = "",
        var IN_DEPTO_NO_APP: String = "",
        var QTD_ALL_COMP: Int = 0,
        var IN_TIPO_CODIGO_BARRA: String = "" ) : Serializable
{

}
