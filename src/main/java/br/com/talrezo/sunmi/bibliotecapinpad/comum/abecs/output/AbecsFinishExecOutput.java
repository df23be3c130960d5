/*
 * Mutable result holder passed to abecsFinishExec, which returns void.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output;

public class AbecsFinishExecOutput {
    public int returnCode;
    public String msgNotify;
}
