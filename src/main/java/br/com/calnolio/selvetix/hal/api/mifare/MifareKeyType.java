/*
 * Chooses key A or key B when authenticateSector is called.
 */
package br.com.calnolio.selvetix.hal.api.mifare;

public enum MifareKeyType {
    TypeA, TypeB
}
