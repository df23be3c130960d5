/*
 * Input values for the terminal library calls. Data classes holding a ByteArray compare those
 * arrays by identity in equals and hashCode, so two instances with equal key bytes are not equal.
 * DetectRemoveCardType and BeepFrequency carry one Int per constant: DETECT is 0 and REMOVE is 1,
 * and LOW, MEDIUM and HIGH are 0 to 2.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters

/** Parameters of the terminal library's calls. */
data class NFCData(val startSlot: Int, val endSlot: Int, val timeOutReadInSeconds: Int, val slots: List<ByteArray>)

enum class NFCKeyType { TYPE_A, TYPE_B }

data class NFCAuth(val type: Int, val slotNumber: Int, val password: ByteArray, val cardKeyType: NFCKeyType)

data class NFCAuthDirectly(val slotNumber: Int, val password: ByteArray, val cardKeyType: NFCKeyType, val serialNumber: ByteArray)

data class NFCSimpleData(val startSlot: Int, val value: ByteArray, val timeOutReadInSeconds: Int)

enum class DetectRemoveCardType(val value: Int) { DETECT(0), REMOVE(1) }

data class NFCDetectRemoveCardData(val detectRemoveCardType: DetectRemoveCardType, val cardId: ByteArray?)

enum class BeepFrequency(val id: Int) { LOW(0), MEDIUM(1), HIGH(2) }

data class Beep(val frequency: BeepFrequency, val duration: Int)
