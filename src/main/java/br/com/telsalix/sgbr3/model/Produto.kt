/*
 * Holds one product record as a mutable data class in which every constructor parameter has a
 * default, so an instance can be built empty and filled field by field. Implementing Serializable
 * lets whole instances, nested lists included, go through Java object serialization.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Serialization succeeds only if the Complementos and Sabor elements are themselves Serializable.
 * The two lists and ID_DM206 may hold null, while the other fields default to zero or empty
 * strings.
 */
data class Produto (
     var ID_DM003: Int = 0,
     var ID_DM004: Int = 0,
     var CD_ITEM: Long = 0,
     var DS_ITEM: String = "",
     var AGRUPAMENTO: String = "",
     var DS_ITEM_REDUZIDO: String = "",
     var DS_DESCRICAO_PRODUTO: String = "",
     var VL_VENDA: Float = 0.0F,
     var DS_COR:String = "",
     var ID_DM070: Int = 0,
     var CD_BARRA: String = "",
     var QT_SABOR: Int = 0,
     var IN_FAVORITO: String = "",
     var IN_PREPARO: String = "",
     var IN_GERAR_ITEM_SABOR: String = "",
     var IN_TIPO_CODIGO_BARRA: String = "",
     var qtdItem: Float = 0f,
     var ID_DM206: Int? = 0,
     var DT_PERIODO_DE: String = "",
     var DT_PERIODO_ATE: String = "",
     var HR_VALIDADE1_DE: String = "",
     var HR_VALIDADE1_ATE: String = "",
     var HR_VALIDADE2_DE: String = "",
     var HR_VALIDADE2_ATE: String = "",
     var PR_DESCONTO: String = "",
     var VL_DESCONTO: Float = 0.0F,
     var VL_UNITARIO_PROMOCAO: Float = 0.0F,
     var VL_MAXIMO_VENDA: Float = 0.0F,
     var VL_LIMITE_VENDA: Float = 0.0F,
     var QT_MINIMA: Float = 0.0F,
     var QT_MAXIMA: Float = 0.0F,
     var QT_DISPONIVEL: Float = 0.0F,
     var QT_CONSUMO: Float = 0.0F,
     var complementos: ArrayList<Complementos>? = null,
     var sabores: ArrayList<Sabor>? = null
): Serializable
