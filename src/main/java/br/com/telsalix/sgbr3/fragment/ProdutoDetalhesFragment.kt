package br.com.telsalix.sgbr3.fragment

/**
 * File-private, so only code in this file can read this key.
 */
private const val HAS_SABOR = "HAS_SABOR"
