/*
 * Runs a StartGetCommand off the main thread by calling StartGetCmd once and, if that returns 0,
 * calling GetCommand every 100 ms until it returns something other than 1. Each step is reported
 * as a progress phase, sometimes with the current code. The final code and the whole buffer,
 * decoded as ISO-8859-1, go to the command's onPostExecute.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.comum.tasks;

import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

public class StartGetTask extends AsyncTask<StartGetCommand, Integer, String>
{
    public static final int TASK_BEFORE_START = 0;
    public static final int TASK_AFTER_START = 1;
    public static final int TASK_BEFORE_CMD = 2;
    public static final int TASK_AFTER_CMD = 3;
    public static final int TASK_BEFORE_FINISH = 4;
    public static final int TASK_AFTER_FINISH = 5;

    private StartGetCommand sgCmd;
    private Integer errorCode;

    @Override
    protected void onPreExecute() {
        errorCode = 0;
    }

    @Override
    protected void onProgressUpdate(Integer ...values) {
        sgCmd.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(StartGetCommand ...params) {
        // Only the first parameter is used; sgCmd is set here and later read by the main-thread
        // callbacks.
        sgCmd = params[0];
        // The buffer is decoded whole, so the string is always 1000 characters, with any unwritten
        // bytes becoming NUL characters.
        byte[] resposta = new byte[1000];
        publishProgress(TASK_BEFORE_START);
        errorCode = sgCmd.StartGetCmd();
        publishProgress(TASK_AFTER_START, errorCode);
        // When the start fails, the result is null, so onPostExecute receives the nonzero code
        // with a null response.
        if(errorCode != 0)
            return (null);
        // Poll the command while it reports "still waiting" (1)
        for(;;) {
            // On cancellation AsyncTask calls onCancelled instead of onPostExecute, so the command
            // gets no final callback.
            if(isCancelled()) {
                publishProgress(TASK_AFTER_FINISH, errorCode);
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            publishProgress(TASK_BEFORE_CMD);
            errorCode = sgCmd.GetCommand(resposta);
            publishProgress(TASK_AFTER_CMD, errorCode);
            // For example, 0 or an error code ends the loop and goes to TASK_BEFORE_FINISH.
            if(errorCode != 1)
                break;
        }
        publishProgress(TASK_BEFORE_FINISH, errorCode);
        String res = new String(resposta, StandardCharsets.ISO_8859_1);
        return (res);
    }

    @Override
    protected void onPostExecute(String result)
    {
        sgCmd.onPostExecute(errorCode, result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }
}
