package br.com.telsalix.sgbr3.model

import java.io.Serializable

/**
 * Configuracao local do terminal: runAndroidEMV leva o login a RunAndroidEMVSelect em vez da
 * MainActivity.
 */
data class TerminalConf(
    var runAndroidEMV: Boolean = false
) : Serializable
