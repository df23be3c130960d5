package br.com.obnelia.pagseguro.plugpagservice.wrapper.exception

/**
 * Error of a PlugPag call: the service's message and its error code.
 */
class PlugPagException(message: String, val errorCode: String) : Exception(message)
