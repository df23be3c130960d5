/*
 * Implements the Mifare card API by sending framed text commands through the shared
 * TaskSendReceive queue, rather than through the read-card interface. Synchronous operations build
 * a command of prefix, three-digit payload length and fields, then block in sendCmd until that
 * command's response arrives. detectCards instead queues a CardInfo item, whose callback on the
 * task's thread decodes the card id and reports it. The same CardInfo then holds the authenticated
 * flag, so authenticateSector needs a finished detection with an id, and block and value
 * operations need that CardInfo to be authenticated. Any non-zero device status becomes -70.
 */
package br.com.calnolio.selvetix.hal.sunmi.mifare;

import android.content.Context;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.mifare.Mifare;
import br.com.calnolio.selvetix.hal.api.mifare.MifareCardCallback;
import br.com.calnolio.selvetix.hal.api.mifare.MifareKeyType;
import br.com.calnolio.selvetix.hal.sunmi.tasks.TaskSendReceive;
import br.com.calnolio.selvetix.hal.sunmi.tasks.TaskSendReceiveCallback;
import br.com.calnolio.selvetix.hal.sunmi.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunMiMifare extends Mifare {

    private static final Logger logger = LoggerFactory.getLogger(SunMiMifare.class);
    private TaskSendReceive mTask;
    /**
     * Holds the current detection. detectCards replaces it and cancelDetection clears it, so
     * either one drops the previous authentication.
     */
    private CardInfo mCardInfo;
    /**
     * volatile because getInstance uses double-checked locking.
     */
    private static volatile SunMiMifare instance;


    /**
     * Uses the same codes and order as the other implementation, but authentication comes from the
     * current CardInfo.
     */
    private int checkConditions(byte sector, byte block, byte backupBlock) {
        if (block > 3 || block < 0)
            return -65;
        if (backupBlock > 3 || backupBlock < 0)
            return -65;
        if (sector < 0)
            return -64;
        if (mCardInfo == null || mCardInfo.getAuthenticate() == false)
            return -63;
        return 0;
    }

    public static SunMiMifare getInstance(Map<String, ?> params) {
        if (instance == null) {
            synchronized (SunMiMifare.class) {
                if (instance == null) {
                    instance = new SunMiMifare(params);
                }
            }
        }
        return instance;
    }

    private SunMiMifare(Map<String, ?> params) {
        super(params);

        Context context = (Context) params.get("KEY_CONTEXT");
        SunmiKernel.getInstance().setContext(context);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(false);
        }

        mTask = TaskSendReceive.getInstance();
    }

    @Override
    public int activateCard() {

        TaskSendReceiveCallback.Response response = sendCmd("CHP00591000");
        if (response != null && response.getStatus() == 0 && response.getResponse() != null
                && response.getResponse().length != 0) {
            return 0;
        }
        return convertBC2StoneErrCode(response != null ? response.getStatus() : -1);
    }

    @Override
    public int authenticateSector(MifareKeyType keyType, byte[] key, byte sector) {

        if (mCardInfo == null || mCardInfo.isWaitingResponse() || mCardInfo.getId() == null) {
            return -63;
        }

        String cmd = String.format("pMA%03d%s%c%02d%02d%s",
                25, //tamanho
                Utils.byte2HexStr(key), //chave
                keyType == MifareKeyType.TypeA ? 'A' : 'B', //tipo chave
                sector, //setor
                mCardInfo.getId().length, //tamanho do serial
                Utils.byte2HexStr(mCardInfo.getId())); //serial
        TaskSendReceiveCallback.Response response = sendCmd(cmd);
        if (response == null || response.getStatus() != 0) {
            return -63;
        }
        // Marks the current CardInfo as authenticated until detectCards or cancelDetection
        // replaces or clears it.
        mCardInfo.setAuthenticate();

        return 0;

    }


    @Override
    public int backupBlock(byte sector, byte block, byte backupBlock) {
        byte[] buffer = new byte[16];
        int r = readBlock(sector, block, buffer);
        if (r != 0) {
            return r;
        }
        return writeBlock(sector, backupBlock, buffer);
    }

    @Override
    public void cancelDetection() {
        byte[] data = {0x18};
        if (mCardInfo != null && mCardInfo.isWaitingResponse()) {
            TaskSendReceiveCallback taskSendReceiveCallback = new TaskSendReceiveCallback(data);
            mTask.send(taskSendReceiveCallback);
            mCardInfo = null;
        }
    }

    @Override
    public int decrementValue(byte sector, byte block, byte value) {
        return operateValue(false, sector, block, value);
    }

    @Override
    public void detectCards(MifareCardCallback callback) {
        byte[] b = Utils.montaInput("pMC");
        if (mCardInfo != null && mCardInfo.isWaitingResponse()) {
            //already waiting card
            return;
        }

        mCardInfo = new CardInfo(b, callback);

        if (!mTask.send(mCardInfo)) {
            callback.onError(-70);
        }
    }

    @Override
    public int incrementValue(byte sector, byte block, byte value) {
        return operateValue(true, sector, block, value);
    }

    /**
     * The payload is 19 chars: op char, sector, block and destination block (two digits each),
     * nine zeros, then three value digits. The & 0xFF makes the byte unsigned, so increment 200
     * (byte -56) on sector 2, block 1 sends "pMO019I020101000000000200".
     */
    private int operateValue(boolean incrementOperation, byte sector, byte block, byte value) {

        int r = checkConditions(sector, block, block);
        if (r != 0)
            return r;

        String cmd = String.format("pMO%03d%c%02d%02d%02d000000000%03d",
                19,   //tamanho
                incrementOperation ? 'I' : 'D', //incremento ou decremento
                sector, //setor
                block, //bloco
                block,      //bloco destino
                value & 0xFF);     //incrementa ou decrementa

        TaskSendReceiveCallback.Response response = sendCmd(cmd);
        if (response != null && response.getStatus() == 0 && response.getResponse() != null
                && response.getResponse().length != 0) {
            return 0;
        }
        return convertBC2StoneErrCode(response != null ? response.getStatus() : -1);
    }

    @Override
    public void powerOff() {

        sendCmd("CHP00590000");

    }

    @Override
    public int readBlock(byte sector, byte block, byte[] buffer) {
        int r = checkConditions(sector, block, (byte) 0);
        if (r != 0)
            return r;

        String cmd = String.format("pMR%03d%02d%02d",
                4,      //tamanho
                sector, //setor
                block); //bloco

        TaskSendReceiveCallback.Response response = sendCmd(cmd);

        if (response == null || response.getStatus() != 0 || response.getResponse() == null || response.getResponse().length == 0 || response.getResponse().length < 10) {

            return convertBC2StoneErrCode(response != null && response.getResponse().length != 0 ? response.getStatus() : 10);
        }


        //checksum
        byte[] resp = response.getResponse();
        int checkSum = (resp[6] - 0x30) * 100 +
                (resp[7] - 0x30) * 10 +
                (resp[8] - 0x30);
        if (checkSum % 2 != 0) {
            //A API deve retornar um múltiplo de 2, ou seja, 32 ou 48. Se retornar algum outro valor,
            // pode ser que alguma coisa deu muito errado.
            return -70;
        }
        r = 0;
        // The decoded data must hold at least buffer.length bytes, because arraycopy copies
        // exactly that many.
        byte[] buff = Arrays.copyOfRange(resp, 9, resp.length);

        try {
            buff = br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.hexStringToByteArray(new String(buff, StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException e) {
            return -70;
        }
        System.arraycopy(buff, 0, buffer, 0, buffer.length);
        return r;

    }


    @Override
    public int restoreBlock(byte sector, byte block, byte restoreBlock) {
        return backupBlock(sector, block, restoreBlock);
    }

    @Override
    public int writeBlock(byte sector, byte block, byte[] buffer) {
        String cmd = "";
        int r = checkConditions(sector, block, (byte) 0);
        if (r != 0)
            return r;

        cmd = String.format("pMW%03d%02d%02d%02d%s",
                6 + (buffer.length*2),   //tamanho
                sector,             //setor
                block,              //bloco
                buffer.length,          //tamanho do buffer (em ascii)
                Utils.byte2HexStr(buffer));      //buffer
        TaskSendReceiveCallback.Response response = sendCmd(cmd);
        if (response != null && response.getStatus() == 0 && response.getResponse() != null
                && response.getResponse().length != 0) {
            return 0;
        }
        return convertBC2StoneErrCode(response != null ? response.getStatus() : -1);
    }

    /**
     * Only 0 maps to success; every other status becomes -70.
     */
    private static int convertBC2StoneErrCode(int bcReturn){
        switch (bcReturn) {
            case 0x00:
                return 0;
        }
        return -70;
    }

    /**
     * Frames the command and, if it was queued, polls this command's own callback object until a
     * payload arrives. It returns null only when the queue refused the send, and it blocks the
     * calling thread while waiting.
     */
    private TaskSendReceiveCallback.Response sendCmd(String cmd) {
        byte[] b = Utils.montaInput(cmd);
        TaskSendReceiveCallback taskSendReceiveCallback = new TaskSendReceiveCallback(b);

        if (mTask.send(taskSendReceiveCallback)) {
            while (true) {
                TaskSendReceiveCallback.Response response = taskSendReceiveCallback.getResponse();
                if (response.getResponse() != null) {
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * The queued detection request. mData is the framed "pMC" command, and callback runs on the
     * task's thread, so the shared fields are read through synchronized accessors.
     */
    private class CardInfo implements TaskSendReceive.ITaskSendReceiveCallback {
        private byte[] mData;
        private MifareCardCallback mMifareCardCallback;
        private boolean mWaitingResponse;
        private byte[] mId;
        private boolean mAuthenticate;

        public void setAuthenticate() {
            mAuthenticate = true;
        }

        public boolean getAuthenticate() {
            return mAuthenticate;
        }

        public CardInfo(byte[] data, MifareCardCallback callback) {
            mData = data;
            mMifareCardCallback = callback;
            mWaitingResponse = true;
            mAuthenticate = false;
        }

        public synchronized boolean isWaitingResponse() {
            return mWaitingResponse;
        }

        public synchronized byte[] getId() {
            return mId;
        }

        @Override
        public void callback(byte[] response, int result) {
            synchronized (this) {

                logger.debug("Detect result: [{}] size = {}",
                        result,
                        response != null ? response.length : 0);
                if (response != null && response.length > 0) {
                    logger.debug("Detect result data: [{}]", Utils.byte2HexStr(response));
                }
                if (result == 0) {
                    // The id is the hex text after byte 8. A response of 9 bytes or fewer, or text
                    // that is not hex, reports onSuccess(null), which also makes
                    // authenticateSector return -63.
                    if (response.length > 9) {
                        byte checkSum0 = response[6];
                        byte checkSum1 = response[7];
                        byte checkSum2 = response[8];
                        mId = Arrays.copyOfRange(response, 9, response.length);
                        try {
                            mId = br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.hexStringToByteArray(new String(mId, StandardCharsets.ISO_8859_1));
                        } catch (IllegalArgumentException e) {
                            mId = null;
                        }
                    } else {
                        mId = null;
                    }
                    mMifareCardCallback.onSuccess(mId);
                } else {
                    mId = null;
                    mMifareCardCallback.onError(convertBC2StoneErrCode(result));
                }
                // Cleared only after the caller's callback returns. Because the lock is reentrant,
                // authenticateSector called from inside onSuccess still sees a pending detection
                // and returns -63.
                mWaitingResponse = false;
            }
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public void ack() {

        }

        @Override
        public void notification(String s) {

        }
    }
}
