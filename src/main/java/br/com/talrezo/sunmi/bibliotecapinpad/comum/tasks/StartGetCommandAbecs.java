package br.com.talrezo.sunmi.bibliotecapinpad.comum.tasks;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsFinishExecOutput;

/**
 * Contrato de um comando ABECS executado em etapas: StartGetCmd uma vez, GetCommand enquanto
 * devolver 1, e onPostExecute com o resultado.
 */
public abstract class StartGetCommandAbecs {
    private final PPCompAndroid ppCompAndroid;

    public StartGetCommandAbecs(PPCompAndroid ppCompAndroid) {
        this.ppCompAndroid = ppCompAndroid;
    }

    public PPCompAndroid getPPComp() {
        return ppCompAndroid;
    }

    public abstract int StartGetCmd();
    public abstract int GetCommand(AbecsFinishExecOutput output);
    public abstract void onPostExecute(Integer errorCode);
    public abstract void onProgressUpdate(Integer... values);
}
