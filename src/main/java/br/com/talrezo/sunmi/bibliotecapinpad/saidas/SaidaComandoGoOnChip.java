/*
 * Output of GO ON CHIP, filled field by field through the informa setters. Each getter returns the
 * value last set. When a field was never set, the enums and byte arrays are null and the signature
 * flag is false. Byte arrays are stored and returned as the same objects, so changes made through
 * either side are shared.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.saidas;

/**
 * Saída do comando GO ON CHIP.
 */
public class SaidaComandoGoOnChip {
    public enum ModoCapturaPIN { PIN_DEVE_SER_VERIFICADO_ONLINE, PIN_NAO_CAPTURADO, PIN_VERIFICADO_OFFLINE }

    public enum ResultadoProcessamentoEMV {
        TRANSACAO_APROVADA_OFFLINE, TRANSACAO_NEGADA_OFFLINE, TRANSACAO_REQUER_APROVACAO_ONLINE
    }

    /**
     * Null until informaResultadoProcessamentoEMV runs, so a reader has to check it before acting
     * on the other fields.
     */
    private ResultadoProcessamentoEMV resultado;
    private boolean deveColetarAssinatura;
    private ModoCapturaPIN modoCapturaPIN;
    /**
     * Returned as the same array that was set, so callers share it with this object.
     */
    private byte[] pinCriptografado;
    private byte[] ksn;
    private byte[] dadosEMV;

    public void informaResultadoProcessamentoEMV(ResultadoProcessamentoEMV v) { resultado = v; }
    public void informaDeveColetarAssinatura(boolean v) { deveColetarAssinatura = v; }
    public void informaModoCapturaPIN(ModoCapturaPIN v) { modoCapturaPIN = v; }
    public void informaPinCriptografado(byte[] v) { pinCriptografado = v; }
    public void informaKsn(byte[] v) { ksn = v; }
    public void informaDadosEMV(byte[] v) { dadosEMV = v; }

    public ResultadoProcessamentoEMV obtemResultadoProcessamentoEMV() { return resultado; }
    public boolean deveColetarAssinatura() { return deveColetarAssinatura; }
    public ModoCapturaPIN obtemModoCapturaPIN() { return modoCapturaPIN; }
    public byte[] obtemPinCriptografado() { return pinCriptografado; }
    public byte[] obtemKsn() { return ksn; }
    public byte[] obtemDadosEMV() { return dadosEMV; }
}
