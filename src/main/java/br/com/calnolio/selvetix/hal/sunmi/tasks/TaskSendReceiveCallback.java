/*
 * Per-request callback that stores what the worker thread delivers in a Response object (response
 * bytes and status, notification text, ack flag) and wakes a thread blocked in getResponse(). The
 * delivery methods and getResponse() share the instance monitor, so notify() reaches that waiter.
 */
package br.com.calnolio.selvetix.hal.sunmi.tasks;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskSendReceiveCallback implements TaskSendReceive.ITaskSendReceiveCallback{
    private static final Logger logger = LoggerFactory.getLogger(TaskSendReceiveCallback.class);

    private Response mResponse;
    private byte[] mData;

    public class Response{
        private byte[] mResponse=null;
        private String mNotification=null;
        private int mStatus;
        private boolean mAckReceived = false;

        public void setResponse(byte[] message){mResponse = message;}
        public void setNotification(String message){
            // Reads a three-digit length at chars 6–8 and keeps that many chars starting at index
            // 9; a length field of "005" keeps chars 9–13.
            mNotification = message.substring(9, Integer.parseInt(message.substring(6,9)) + 9);
        }
        public void setStatus(int i){mStatus = i;}
        public void setAckReceived(){mAckReceived = true;}

        public byte[] getResponse(){return mResponse;}
        public String getNotification(){ return mNotification; }
        public int getStatus(){return mStatus;}
        public boolean getmAckReceived(){return mAckReceived;}
    }

    public TaskSendReceiveCallback(byte[] data){
        mData =data;
        mResponse = new Response();
    }

    /**
     * Returns after a notify or 100 ms, whichever comes first, so the Response may still be empty.
     */
    public synchronized Response getResponse(){
        try {
            this.wait(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait() cleared.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return mResponse;
    }

    public void callback(byte[] data, int returnMessageId) {
        synchronized (this) {
            // copyOf pads to six bytes, so an empty abort payload logs as six NUL characters.
            logger.debug("Response: {}[{}]", returnMessageId, new String(Arrays.copyOf(data,6), StandardCharsets.ISO_8859_1));
            mResponse.setResponse(data);
            mResponse.setStatus(returnMessageId);
            this.notify();
        }
    };
    public void notification(String msg) {
        synchronized (this) {
            mResponse.setNotification(msg);
            this.notify();
        }
    }

    @Override
    public byte[] getData() {
        return mData;
    }

    @Override
    public void ack() {
        synchronized (this) {
            mResponse.setAckReceived();
            this.notify();
        }
    }
}
