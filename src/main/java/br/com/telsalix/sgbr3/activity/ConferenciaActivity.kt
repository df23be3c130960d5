package br.com.telsalix.sgbr3.activity

/**
 * A top-level const, so the compiler inlines its value at each use.
 */
const val DADOS_CONTA:String = "conta"
