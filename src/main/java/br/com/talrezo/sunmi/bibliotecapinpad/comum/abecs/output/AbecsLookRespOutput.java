/*
 * Mutable result holder passed to abecsLookResp: return code, response id and text.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output;

public class AbecsLookRespOutput {
    public int returnCode;
    public int respId;
    public String respData;
}
