/*
 * Mutable result holder passed to abecsGetResp: return code and raw response bytes.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output;

public class AbecsGetRespOutput {
    public int returnCode;
    public byte[] respData;
}
