/*
 * Groups a list of Sabor entries with selection counters and flags in one Serializable record.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * sabores defaults to null rather than an empty list.
 */
data class SaborData(
        var ID_DM004: Int = 0,
        var sabores: ArrayList<Sabor>? = null,
        var qtdSaborSelecionado: Int = 0,
        var posicaoSaborSelecionado: Int = 0,
        var proporcaoEspecial: Boolean = false,
        var maxSabores: Int = 0
) : Serializable
