/*
 * Declares package-level string constants, most of them keys named SAVED_ plus a log URL, and a
 * numeric limit named MAX_QTD_COMPLEMENTO.
 */
package br.com.telsalix.sgbr3.application

const val URL_SAVE_LOG = "http://logs.example/logs/save_log.php"
const val SAVED_PARAMS = "params"
const val SAVED_EMPRESA = "empresa"
const val SAVED_ATENDENTE = "atendente"
const val SAVED_DEPARTAMENTOS = "departamentos"
const val SAVED_GRUPOS = "grupos"
/**
 * The key value is "produtos", which differs from the constant's name.
 */
const val SAVED_ITENS = "produtos"
const val SAVED_CARRINHO = "carrinho"
const val SAVED_CURRENT_CONTA = "current_conta"
const val SAVED_SABORES_IN_ADD = "add_sabores"
const val MAX_QTD_COMPLEMENTO = 10000
