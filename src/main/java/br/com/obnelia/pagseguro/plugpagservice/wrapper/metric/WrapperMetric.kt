package br.com.obnelia.pagseguro.plugpagservice.wrapper.metric

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand

/**
 * One service call as the metric listener sees it: the command, whether it ran async and how
 * long the binding took.
 */
data class WrapperMetric(val command: PlugPagCommand, val isAsync: Boolean, val elapsedMillis: Long)
