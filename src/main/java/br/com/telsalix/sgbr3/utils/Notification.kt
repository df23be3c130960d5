/*
 * Constants for a notification id, a channel id and two extra-key names.
 */
package br.com.telsalix.sgbr3.utils

const val notificationID = 1
const val channelID = "channel1"
const val titleExtra = "titleExtra"
const val messageExtra = "messageExtra"
