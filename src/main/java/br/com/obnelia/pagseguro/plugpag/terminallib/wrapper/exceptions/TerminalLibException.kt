package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions

/** Error answered by a terminal service, or a failure to reach it. */
class TerminalLibException(message: String, val errorCode: String? = null) : Exception(message)
