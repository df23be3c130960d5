package br.com.talrezo.sunmi.bibliotecapinpad.comum.helper;

/**
 * Partes da entrada do GO ON CHIP: os campos posicionais e a lista de tags EMV.
 */
public enum Inputs {
    INPUT, TAGS_EMV
}
