/*
 * Abstract pinpad command driven by StartGetTask: it is started once, polled into a response
 * buffer, and receives progress and final callbacks, holding only its PPCompAndroid.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.tasks;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;

public abstract class StartGetCommand
{
    private PPCompAndroid ppCompAndroid;

    public StartGetCommand(PPCompAndroid ppCompAndroid)
    {
        this.ppCompAndroid = ppCompAndroid;
    }

    public PPCompAndroid getPPComp()
    {
        return this.ppCompAndroid;
    }

    public abstract void onProgressUpdate(Integer... values);
    public abstract int StartGetCmd();
    /**
     * Fills resposta and returns 1 while still waiting, any other value ending the polling.
     */
    public abstract int GetCommand(byte[] resposta);
    public abstract void onPostExecute(Integer errorCode, String resposta);
}
