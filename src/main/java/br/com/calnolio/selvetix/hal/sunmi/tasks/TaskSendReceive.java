/*
 * Runs one background thread that writes framed commands to the pinpad and parses the byte stream
 * coming back, handing each decoded frame to the callback that sent the command. Callers queue
 * work through send(), which stores the bytes, appends the callback and wakes the thread. Only one
 * request may be pending at a time, except the single abort byte 0x18, which is always accepted.
 * The worker loop runs entirely under the instance monitor. It transmits pending data, then walks
 * incoming bytes through a small state machine (ack byte, 0x16 start, payload, 0x17 end, two
 * trailing bytes) and dispatches either a response with a three-digit status or an NTM
 * notification.
 */
package br.com.calnolio.selvetix.hal.sunmi.tasks;

import android.os.Build;

import br.com.talrezo.sunmi.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.calnolio.selvetix.hal.sunmi.pinpad.InterfaceUsuario;
import br.com.calnolio.selvetix.hal.sunmi.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskSendReceive implements Runnable {
    /* AcessoDiretoPinPad */
    private AcessoDiretoPinpad mAcessoDireto;

    /* Singleton to avoid multiple instances running */
    private static volatile TaskSendReceive instance;
    /**
     * Set by send() and cleared by the worker after transmitting, both under the instance monitor.
     */
    private Boolean mNewData = false;
    /**
     * Bytes of the latest request; the worker reads them only while mNewData is set.
     */
    private byte[] mData;

    /**
     * True when the device model name starts with "E"; it turns off the extra flush polling after
     * an abort.
     */
    private static boolean mExternalPinpad = Build.MODEL != null && Build.MODEL.startsWith("E");

    /**
     * Requests awaiting a reply, oldest first; responses complete index 0, and an abort drains the
     * whole list.
     */
    private ArrayList<ITaskSendReceiveCallback> mResponseList = new ArrayList<>();

    /**
     * getData supplies the bytes to send, callback receives a finished response frame and its
     * status, notification receives NTM frames without ending the request, and ack fires on each
     * ack byte.
     */
    public interface ITaskSendReceiveCallback{
        byte[] getData();
        void callback(byte[] data, int returnMessageId);
        void notification(String msg);
        void ack();
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskSendReceive.class);

    /**
     * Double-checked locking on the volatile field creates one instance, and with it one worker
     * thread, even under concurrent first calls.
     */
    public static TaskSendReceive getInstance(){
        if (instance == null){
            synchronized (TaskSendReceive.class){
                if (instance == null){
                    instance = new TaskSendReceive();
                }
            }
        }

        return instance;
    }

    private TaskSendReceive(){
        try {
            mAcessoDireto =  GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad(InterfaceUsuario.getInstance());
        } catch (BibliotecaPinpadNaoEncontradaExcecao bibliotecaPinpadNaoEncontradaExcecao) {
            bibliotecaPinpadNaoEncontradaExcecao.printStackTrace();
        }
        // The thread starts inside the constructor, so run() begins as soon as the instance
        // exists.
        Thread thread = new Thread(this);
        thread.start();
    }

    /*
    Return true if data was sent
    Return false otherwise
    */
    public Boolean send(ITaskSendReceiveCallback taskSendReceiveResponse){
        if (mAcessoDireto == null) return false;
        synchronized (this) {
            // Refuses a new request while one is pending unless it is exactly the abort byte; with
            // one pending, data {0x18} passes, while any longer array returns false.
            if (!mResponseList.isEmpty() && (taskSendReceiveResponse.getData().length != 1 ||
                    (taskSendReceiveResponse.getData().length == 1 && taskSendReceiveResponse.getData()[0] != 0x18))){
                    return false;
            }

            mData = taskSendReceiveResponse.getData();
            mResponseList.add(taskSendReceiveResponse);
            mNewData = true;

            if (mData.length == 1 &&  mData[0] == 0x18) logger.debug("ABORT!!!");
            // Wakes the worker from wait() so it transmits without waiting for the next 10 ms
            // poll.
            notify();
        }
        return true;
    }

    public void run() {
        int index, tmpPos;
        int recebidos;
        byte[] dados = new byte[4096];

        Boolean fRespostaEncontrada = false;
        Boolean fEof = false;
        Boolean fFimCalcCrcOK = false;

        byte[] buf = new byte[4096];
        int bufPos = 0;

        Boolean dadoRecebido = false;

        int atrasoFimQuadro = 0;

        while (true) {
            synchronized (this){
                /* Send/Receive Data ?*/
                try {
                    // With nothing pending the worker sleeps until send() notifies; otherwise it
                    // wakes every 10 ms to poll. wait() releases the monitor, and that is the only
                    // window in which send() can enter.
                    if (mResponseList.isEmpty())
                        this.wait();
                    else
                        this.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                if (mNewData){
                    // Logs at most the first six bytes.
                    logger.debug("Send [{}]", Utils.byte2HexStr(Arrays.copyOf(mData, mData.length > 6 ? 6 : mData.length)));
                    mAcessoDireto.enviaComando(mData, mData.length);
                    mNewData = false;

                    // An abort drops whatever exchange was in progress instead of waiting for its
                    // reply.
                    if (mData.length == 1 &&  mData[0] == 0x18){
                        logger.debug("ABORT apagando!");

                        recebidos = mAcessoDireto.recebeResposta(dados, 50);
                        logger.debug("ABORT recebendo dados ({})[{}]", recebidos, recebidos > 0 ? Utils.byte2HexStr(Arrays.copyOf(dados, recebidos > 6 ? 6:recebidos)) : "");

                        // Only when the first read got nothing and the pinpad is internal: up to
                        // eight more reads, stopping at the first one that returns bytes.
                        if (!mExternalPinpad && recebidos <= 0) {
                            // Polls few times in order to flush any residual byte in comm buffer (internal pinpad only)
                            for (index = 0; index < 8; index++) {
                                recebidos = mAcessoDireto.recebeResposta(dados, 25);
                                logger.debug("ABORT recebendo dados ({})[{}]", recebidos, recebidos > 0 ? Utils.byte2HexStr(Arrays.copyOf(dados, recebidos)) : "");
                                if (recebidos > 0)
                                    break;
                            }
                        }

                        //! If there's any pending response... callback ABORT (CRC)
                        for (index = mResponseList.size() - 1; index >= 0; index--){
                            mResponseList.get(index).callback(new byte[0], 13);
                        }

                        mResponseList.clear();

                        // Resets the frame parser so the next request starts from a clean state.
                        fRespostaEncontrada = false;
                        dadoRecebido = false;
                        fEof = false;
                        fFimCalcCrcOK = false;
                        bufPos = 0;
                        atrasoFimQuadro = 0;

                        continue;
                    }
                }

                // With nothing pending there is nothing to read for, so the loop goes back to
                // waiting.
                if (mResponseList.isEmpty()) continue;

                /* Receive Data ? */
                recebidos = mAcessoDireto.recebeResposta(dados, 100);
                logger.debug( "recebendo dados ({})", recebidos);
                // A read of zero or fewer bytes ends this pass; reading resumes after the next
                // wait.
                if (recebidos <= 0) continue;

                // Parser state lives outside this loop, so a frame may span several reads.
                for (tmpPos = 0; tmpPos < recebidos; tmpPos++) {
                    //! Verificar se ja foi recebido o final do quadro e agora sao os bytes do CRC
                    if (fEof) {
                        // Counts the two bytes after the end marker and skips them; the frame is
                        // dispatched when the second one arrives.
                        atrasoFimQuadro++;
                        if (atrasoFimQuadro >= 2) {
                            //! Quando termina de receber o conteudo, 2 bytes do crc e chega aqui, um callback e chamado
                            if (!mResponseList.isEmpty()) {
                                if (!fRespostaEncontrada) {
                                    // For a response frame, the oldest request is removed and
                                    // completed with the payload and a status taken from payload
                                    // bytes 3–5 as ASCII digits; for example, '0','4','2' give
                                    // 0*100+4*10+2 = 42.
                                    ITaskSendReceiveCallback taskSendReceiveCallback = mResponseList.remove(0);
                                    int count;
                                    int[] statusCode = new int[3];
                                    for(count = 0; count < 3; count++)
                                        statusCode[count] = buf[count + 3] - '0';

                                    taskSendReceiveCallback.callback(Arrays.copyOf(buf, bufPos), statusCode[0]*100 + statusCode[1]*10 + statusCode[2]);

                                } else {
                                    // An NTM frame goes to the head request as text, but that
                                    // request stays pending until its real response.
                                    mResponseList.get(0).notification(new String(Arrays.copyOf(buf, bufPos), StandardCharsets.ISO_8859_1));
                                }
                            }

                            fFimCalcCrcOK = false;
                            fRespostaEncontrada = false;
                            dadoRecebido = false;
                            fEof = false;
                            atrasoFimQuadro = 0;
                            bufPos = 0;
                        }
                        //! Ignora os bytes de CRC
                        continue;
                    }

                    // An ack byte is handled anywhere in the stream, even inside a frame, and goes
                    // to the oldest pending request.
                    if (dados[tmpPos] == 0x06) {
                        mResponseList.get(0).ack();
                        continue;
                    }

                    //! Verifica o inicio de dado
                    if (dados[tmpPos] == 0x16) {
                        // A start marker discards any earlier partial payload.
                        dadoRecebido = true;
                        bufPos = 0;
                        continue;
                    }

                    //! Verifica o final de dado
                    if (dados[tmpPos] == 0x17) {
                        // An end marker counts only after a start marker.
                        if (dadoRecebido)
                            fEof = true;
                        continue;
                    }


                    //! Recebe o dado e no terceiro byte recebido testa para saber se e uma notificao ou uma resposta
                    if (dadoRecebido) {
                        // bufPos ends up as the payload length passed to the callbacks.
                        System.arraycopy(dados, tmpPos, buf, bufPos, 1);
                        bufPos++;

                        //! >= 3 bytes recebidos? (Ja podemos verificar se NTM )
                        if (bufPos >= 3 && !fFimCalcCrcOK) {
                            try {
                                //! Nao sendo NTM recebemos uma resposta
                                if (new String(Arrays.copyOf(buf, bufPos),"UTF-8").startsWith("NTM")) {
                                    fRespostaEncontrada = true;
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            fFimCalcCrcOK = true;
                        }

                    }
                } //! for
            }

        } //! while(true)
    }
}
