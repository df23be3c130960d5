/*
 * Closes the pinpad as a StartGetCommand. It has no start step, its polling call runs PP_Close,
 * and on completion it logs the code and notifies the callback.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.tasks;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Logs;
import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoClose;

public class TaskClose extends StartGetCommand
{
    private static final String TAG = "TaskCLO";
    private EntradaComandoClose callback;

    public TaskClose(PPCompAndroid ppCompAndroid, EntradaComandoClose callback)
    {
        super(ppCompAndroid);
        this.callback = callback;
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {

    }

    @Override
    public int StartGetCmd()
    {
        // Returning 0 makes StartGetTask go straight to polling GetCommand.
        return 0;
    }

    @Override
    public int GetCommand(byte[] resposta)
    {
        Logs.appendLog(TAG,"CLO");
        // If PP_Close returns 1, StartGetTask calls it again after 100 ms, and any other value
        // ends the task.
        return getPPComp().PP_Close();
    }

    @Override
    public void onPostExecute(Integer errorCode, String resposta)
    {
        Logs.appendLog(TAG,"CLO:" + errorCode);
        // The callback runs whatever errorCode is.
        callback.comandoCloseEncerrado();
    }
}
