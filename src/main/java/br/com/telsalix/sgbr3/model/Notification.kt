/*
 * Serializable record of an id, date string, location and account number, all required.
 */
package br.com.telsalix.sgbr3.model

import java.io.Serializable

data class Notification(var ID_DM203: Int, var DT_CHAMADO: String, var DS_LOCAL:String, var NR_CONTA: Int) : Serializable
