/*
 * Drives a pinpad by turning each Pinpad operation into a text command frame: a three-letter
 * command name, then each argument prefixed by its three-digit decimal length. Each frame is
 * encoded with Utils.montaInput and handed to the shared TaskSendReceive queue. Synchronous
 * operations poll their TaskSendReceiveCallback until a response arrives and cut the payload out
 * of it. Callback-based operations return once the pinpad acknowledges, and a CommandRunnable
 * thread delivers their result later. Notifications that arrive while waiting go to
 * getCallbacks().onEvent with code 0, and on devices whose model name does not start with "E" each
 * getInstance call also applies a keyboard layout and stores a keymap file.
 */
package br.com.calnolio.selvetix.hal.sunmi.pinpad;

import android.content.Context;
import android.os.Build;

import br.com.talrezo.sunmi.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.sunmi.ppcomp.PINplug;
import br.com.calnolio.selvetix.hal.api.bc.Pinpad;
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks;
import br.com.calnolio.selvetix.hal.api.bc.PinpadResult;
import br.com.calnolio.selvetix.hal.api.bc.PinpadResultCallback;
import br.com.calnolio.selvetix.hal.sunmi.tasks.TaskSendReceive;
import br.com.calnolio.selvetix.hal.sunmi.tasks.TaskSendReceiveCallback;
import br.com.calnolio.selvetix.hal.sunmi.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunMiPinpad extends Pinpad {

    private static final Logger logger = LoggerFactory.getLogger(SunMiPinpad.class);

    private AcessoDiretoPinpad mAcessoDireto;
    private TaskSendReceive mTask;
    /**
     * Callback of the last getCard call, kept so resumeGetCard can re-send GCR with it; null until
     * getCard has run.
     */
    private PinpadResultCallback mResult;

    /**
     * Read from the "layout" key of LAYOUT_INFO; stays 0 until applyRuntimeProperties parses one.
     */
    private static int pinpadLayoutID;
    /**
     * Computed once at class load; when true, getInstance skips the layout step, so pinpadLayoutID
     * and mContext keep their defaults.
     */
    private static boolean mExternalPinpad = Build.MODEL != null && Build.MODEL.startsWith("E");

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile SunMiPinpad INSTANCE;
    private static Context mContext;

    /**
     * Scans only the top level of the app's files directory for an exact name match, returning
     * null when nothing matches or the directory cannot be listed.
     */
    public static File getFile(Context context, String fileName) {

        File[] files = context.getFilesDir().listFiles();

        if ( files != null ) {
            for ( File f : files ) {
                if ( f.getName().compareTo(fileName) == 0 ) {
                    return f;
                }
            }
        }

        return null;
    }


    /**
     * Writes only when no keymap.dat exists yet, so an existing file is never replaced by a newer
     * keymap.
     */
    private static void saveKeymap(Context context, String sunmiKeymap) {
        File keymap = getFile(context, "keymap.dat");

        if ( keymap == null) {
            String path = context.getFilesDir().getAbsolutePath();
            File file = new File(path, "keymap.dat" );

            try {
                if (file.createNewFile()) {
                    try (FileOutputStream stream = new FileOutputStream(file);
                         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream, "UTF-8")) {
                        outputStreamWriter.write(sunmiKeymap);
                    } catch (IOException | RuntimeException e) {
                        file.delete();
                        throw e;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the instance only on the first call; arguments given later do not rebuild it but
     * still drive the layout step below.
     */
    public static SunMiPinpad getInstance(Map<String, ?> properties, Map<String, Object> settings, PinpadCallbacks callbacks) {
        if (null == INSTANCE) {
            synchronized (SunMiPinpad.class) {
                if (null == INSTANCE) {
                    INSTANCE = new SunMiPinpad(properties, settings, callbacks);
                }
            }
        }

        // Runs on every call, so a later LAYOUT_INFO can change the layout.
        if (!mExternalPinpad) {
            applyRuntimeProperties(properties, settings);
        }

        return INSTANCE;
    }

    public static int getPinpadLayoutID() {
        return pinpadLayoutID;
    }

    public static Context getContext() {
        return mContext;
    }

    private static void applyRuntimeProperties(Map<String, ?> properties, Map<String, Object> settings) {
        logger.debug("Personalização de teclado");

        // LAYOUT_INFO must be JSON text with an integer "layout" key; for example {"layout":2}
        // sets pinpadLayoutID to 2.
        String layout = (String) settings.get("LAYOUT_INFO");

        if ( null != layout && !layout.equals("") && layout.length() > 0) {
            logger.debug("layout: [{}]", layout);

            // Any failure is only printed, and the steps after it are skipped, so an exception
            // from the keymap save leaves the pinpad type unset.
            try{
                JSONObject request = new JSONObject(layout);
                pinpadLayoutID = request.getInt("layout");
                mContext = (Context) properties.get("KEY_CONTEXT");

                String sunmiKeymap = (String) properties.get("KEY_SUNMI_KEYMAP");
                saveKeymap(mContext, sunmiKeymap);

                // The whole layout JSON text, not just the parsed number, is passed on with type
                // 1.
                PINplug.setPinpadType(1, layout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Private so instances come only from getInstance; registers itself with InterfaceUsuario and
     * shares the TaskSendReceive singleton used by every command.
     */
    private SunMiPinpad(Map<String, ?> properties, Map<String, Object> settings, PinpadCallbacks callbacks) {
        super(properties, settings, callbacks);
        InterfaceUsuario.getInstance().setCallback(this);
        mTask = TaskSendReceive.getInstance();
    }

    @Override
    public void abort() {
        logger.debug("Abort");
        // raw CAN byte (0x18)
        exec("", new byte[]{24});
        logger.debug("Abort - exit");
    }

    @Override
    public int changeParameter(String entrada) {
        return execCMDBlocante(entrada, "CNG").getResultCode();
    }

    @Override
    public int checkEvent(String entrada, PinpadResultCallback callback) {
        logger.debug("checkEvent");
        int ret = execCMDBlocante(entrada, "CKE", callback);
        logger.debug("checkEvent {}", ret);
        return ret;
    }

    @Override
    public int chipDirect(String entrada, PinpadResultCallback callback) {
        return execCMDBlocante(entrada, "CHP", callback);
    }

    @Override
    public int close() {
        byte[] cmd;
        TaskSendReceiveCallback tsrCallback;
        TaskSendReceiveCallback.Response tsrResponse;

        // Fixed frame of the CLO name, a length of 32 and 32 spaces, which is why close(String)
        // can ignore its argument.
        cmd = Utils.montaInput("CLO032                                ");
        tsrCallback = new TaskSendReceiveCallback(cmd);

        if (!mTask.send(tsrCallback))
            return 10;

        // Polls until a response arrives, forwarding each notification met on the way; there is no
        // timeout.
        do {
            tsrResponse = tsrCallback.getResponse();

            if (tsrResponse.getNotification() != null) {
                getCallbacks().onEvent(0, tsrResponse.getNotification());
            }
        } while (tsrResponse.getResponse() == null);

        return tsrResponse.getStatus();
    }

    @Override
    public int close(String entrada) {
        return close();
    }

    @Override
    public PinpadResult defineWKPAN(String entrada) {
        return execCMDBlocante(entrada, "DWK");
    }

    @Override
    public PinpadResult encryptBuffer(String entrada) {
        return execCMDBlocante(entrada, "ENB");
    }

    @Override
    public PinpadResult finishChip(String entrada) {
        // The "000" second script is framed as its own field, so entrada "AB" gives
        // FNC002AB003000.
        return finishChip(entrada, "000");
    }

    @Override
    public PinpadResult finishChip(String script71, String script72) {
        return execCMDBlocante(script71, script72, "FNC");
    }

    @Override
    public int genericCmd(String entrada, PinpadResultCallback callback) {
        logger.debug("genericCmd");
        int ret = execCMDBlocante(entrada, "GEN", callback);
        logger.debug("genericCmd {}", ret);
        return ret;
    }

    @Override
    public int getCard(String entrada, PinpadResultCallback callback) {
        logger.debug("getCard");
        mResult = callback;
        int ret = execCMDBlocante(entrada, "GCR", callback);
        logger.debug("getCard {}", ret);
        return ret;
    }

    @Override
    public PinpadResult getDUKPT(String entrada) {
        return execCMDBlocante(entrada, "GDU");
    }

    @Override
    public PinpadResult getInfo(String entrada) {
        return execCMDBlocante(entrada, "GIN");
    }

    @Override
    public int getKey(PinpadResultCallback callback) {
        return execCMDBlocante("", "GKY", callback);
    }

    @Override
    public int getPIN(String entrada, PinpadResultCallback callback) {
        return execCMDBlocante(entrada, "GPN", callback);
    }

    @Override
    public PinpadResult getTimeStamp(String entrada) {
        return execCMDBlocante(entrada, "GTS");
    }

    @Override
    public int goOnChip(String entrada, PinpadResultCallback callback) {
        return goOnChip(entrada, "", "", callback);
    }

    @Override
    public int goOnChip(String entrada, String socketChip, String socketSAM, PinpadResultCallback callback) {
        return execCMDBlocante(entrada, socketChip, socketSAM, "GOC", callback);
    }

    @Override
    public int open(String entrada) {
        return open();
    }

    @Override
    public int open() {
        logger.debug("open");

        byte[] cmd;
        TaskSendReceiveCallback tsrCallback;
        TaskSendReceiveCallback.Response tsrResponse;

        cmd = Utils.montaInput("OPN");
        tsrCallback = new TaskSendReceiveCallback(cmd);

        if (!mTask.send(tsrCallback))
            return 10;

        do {
            tsrResponse = tsrCallback.getResponse();

            if (tsrResponse.getNotification() != null) {
                getCallbacks().onEvent(0, tsrResponse.getNotification());
            }
        } while (tsrResponse.getResponse() == null);

        return tsrResponse.getStatus();
    }

    @Override
    public int removeCard(String entrada, PinpadResultCallback callback) {
        logger.debug("removeCard");
        // Short inputs are left-justified and padded with spaces to 32 characters, so "ABC"
        // becomes "ABC" plus 29 spaces and the frame starts RMC032; longer inputs pass unchanged.
        if (entrada.length() < 32)
            entrada = String.format("%1$-32s", entrada);
        int ret = execCMDBlocante(entrada, "RMC", callback);
        logger.debug("removeCard {}", ret);
        return ret;
    }

    @Override
    public int resumeGetCard() {
        // Re-sends a bare GCR with no length or data; 10 when getCard has never been called.
        if (mResult != null)
            return execCMDBlocante("", "GCR", mResult);
        else
            return 10;
    }

    @Override
    public int tableLoadEnd() {
        // The two-argument builder always adds a length, so an empty entrada still sends TLE000.
        return execCMDBlocante("", "TLE").getResultCode();
    }

    @Override
    public int tableLoadInit(String entrada) {
        return execCMDBlocante(entrada, "TLI").getResultCode();
    }

    @Override
    public int tableLoadRec(String aid) {
        return execCMDBlocante(aid, "TLR").getResultCode();
    }

    private static int getIndexByte(byte[] array, byte item) {
        int result = 0;

        for (byte b : array) {
            if (b == item)
                break;
            result++;
        }

        return result;
    }

    /**
     * An empty entrada sends only the command name, such as GKY for getKey, while "AB" with GCR
     * gives GCR002AB.
     */
    private int execCMDBlocante(String entrada, String comando, PinpadResultCallback callback) {
        String input = comando;
        if(!entrada.equals(""))
            input = comando + String.format(Locale.US,"%03d", entrada.length()) + entrada;
        byte[] cmd = Utils.montaInput(input);
        return exec(comando, cmd, callback);
    }

    private int execCMDBlocante(String entrada, String entrada2, String entrada3, String comando, PinpadResultCallback callback) {
        // Missing sockets default to "000" but are framed only when entrada has text; otherwise
        // only the command name is sent.
        if (entrada3 == null || entrada3.equals("") || entrada3.isEmpty()) entrada3 = "000";
        if (entrada2 == null || entrada2.equals("") || entrada2.isEmpty()) entrada2 = "000";
        String input = comando;
        if(!entrada.equals(""))
            input = comando + String.format(Locale.US,"%03d", entrada.length()) + entrada +
                    String.format(Locale.US,"%03d", entrada2.length()) + entrada2 +
                    String.format(Locale.US,"%03d", entrada3.length()) + entrada3;
        byte[] cmd = Utils.montaInput(input);
        return exec(comando, cmd, callback);
    }

    /**
     * Returns 0 as soon as the command is acknowledged; the command's own outcome, including
     * failures, reaches the caller later through callback.onPinpadResult on the worker thread.
     */
    private int exec(String comando, byte[] cmd, PinpadResultCallback callback) {

        TaskSendReceiveCallback tsrCallback = new TaskSendReceiveCallback(cmd);

        if (!mTask.send(tsrCallback))
            return 10;

        // From here the worker thread polls tsrCallback; this thread only watches its
        // acknowledgement flag.
        CommandRunnable runnable = new CommandRunnable(comando, tsrCallback, callback);
        new Thread(runnable).start();

        // wait until the pinpad acknowledges the command
        while(true) {
            if (runnable.getmAckReceived()) break;
            // An interrupt is printed and the wait continues, so interrupting the caller does not
            // end it.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    private PinpadResult execCMDBlocante(String entrada, String entrada2, String comando) {
        String input;
        // The second field is added only when entrada2 has text; entrada is always framed with its
        // length, even when empty.
        if(entrada2 != null && !entrada2.equals("") && !entrada2.isEmpty()){
            input = comando + String.format(Locale.US,"%03d", entrada.length()) + entrada +
                    String.format(Locale.US,"%03d", entrada2.length()) + entrada2;
        }else{
            input = comando + String.format(Locale.US,"%03d", entrada.length()) + entrada;
        }
        byte[] cmd = Utils.montaInput(input);
        return exec(comando, cmd);
    }

    private PinpadResult execCMDBlocante(String aid, String comando) {
        String input = comando + String.format(Locale.US,"%03d", aid.length()) + aid;
        byte[] cmd = Utils.montaInput(input);
        return exec(comando, cmd);
    }

    /**
     * Blocks the calling thread until a full response arrives; a nonzero status is passed back
     * unchanged as the result code.
     */
    private PinpadResult exec(String comando, byte[] cmd) {
        TaskSendReceiveCallback tsrCallback = new TaskSendReceiveCallback(cmd);
        PinpadResult pinpadResult;
        String pin;
        TaskSendReceiveCallback.Response tsrResponse;

        if (!mTask.send(tsrCallback)) {
            return new PinpadResult(comando, 10);
        }

        do {
            tsrResponse = tsrCallback.getResponse();

            if (tsrResponse.getNotification() != null) {
                getCallbacks().onEvent(0, tsrResponse.getNotification());
            }
        } while (tsrResponse.getResponse() == null);

        if (tsrResponse.getStatus() == 0) {
            try {
                if (tsrResponse.getResponse() != null && tsrResponse.getResponse().length != 0) {
                    // ISO-8859-1 maps each byte to one char, so the offsets below count bytes.
                    pin = new String(tsrResponse.getResponse(), StandardCharsets.ISO_8859_1);
                    logger.debug("resposta: [{}]", pin);

                    // positions 6..9 hold the payload length
                    pin = pin.substring(9, 9 + Integer.parseInt(pin.substring(6, 9)));

                    // If characters 6..8 read "004", the payload is characters 9 to 12, returned
                    // with code 0.
                    pinpadResult = new PinpadResult(comando, pin, 0);
                } else {
                    pinpadResult = new PinpadResult(comando, 40);
                }
            } catch (java.lang.StringIndexOutOfBoundsException ex) {
                pinpadResult = new PinpadResult(comando, 0);
            }
        } else {
            pinpadResult = new PinpadResult(comando, tsrResponse.getStatus());
        }

        return pinpadResult;
    }

    private int execCMD(String entrada, String comando) {
        if(!entrada.equals(""))
            comando = comando + String.format(Locale.US, "%03d", entrada.length()) + entrada;

        byte[] cmd = Utils.montaInput(comando);
        TaskSendReceiveCallback tsrCallback = new TaskSendReceiveCallback(cmd);
        TaskSendReceiveCallback.Response tsrResponse;

        if (!mTask.send(tsrCallback))
            return 10;

        do {
            tsrResponse = tsrCallback.getResponse();

            if (tsrResponse.getNotification() != null) {
                getCallbacks().onEvent(0, tsrResponse.getNotification());
            }
        } while (tsrResponse.getResponse() == null);

        return tsrResponse.getStatus();
    }

    @Override
    public int display(String text) {
        // Nothing is sent to the pinpad; both display methods answer 17 at once.
        return 17;
    }

    @Override
    public int displayEx(String data) {
        return 17;
    }

    /**
     * Non-static so it can reach getCallbacks() of the enclosing pinpad; one instance serves one
     * command.
     */
    class CommandRunnable implements Runnable {

        private PinpadResultCallback mCallback;
        private TaskSendReceiveCallback mCmdCallback;
        private volatile boolean mAckReceived = false;
        private String mCmd;

        public CommandRunnable(String comando, TaskSendReceiveCallback tsrCallback, PinpadResultCallback callback) {
            mCmd = comando;
            mCmdCallback = tsrCallback;
            mCallback = callback;
        }

        public boolean getmAckReceived() {
            return mAckReceived;
        }

        @Override
        public void run() {

            TaskSendReceiveCallback.Response tsrResponse;
            String pin;

            do {
                tsrResponse = mCmdCallback.getResponse();

                // The flag only ever turns true; once set, exec's caller is released while this
                // loop keeps waiting for the final response.
                if (tsrResponse.getmAckReceived()){
                    mAckReceived = true;
                }

                if (tsrResponse.getNotification() != null) {
                    getCallbacks().onEvent(0, tsrResponse.getNotification());
                }
            } while (tsrResponse.getResponse() == null);

            // Each command gets exactly one onPinpadResult call, made on this worker thread.
            if (tsrResponse.getStatus() == 0) {
                if (tsrResponse.getResponse() == null || tsrResponse.getResponse().length == 0) {
                    mCallback.onPinpadResult(new PinpadResult(mCmd, 40));
                } else {
                    pin = new String(tsrResponse.getResponse(), StandardCharsets.ISO_8859_1);

                    try {
                        // Nine or more characters: cut the payload using the length at 6..8. Six
                        // to eight: success with an empty payload, as for "XXX000". Fewer: code
                        // 40.
                        if (pin.length() >= 9) {
                            pin = pin.substring(9, 9 + Integer.parseInt(pin.substring(6, 9)));
                            mCallback.onPinpadResult(new PinpadResult(mCmd, pin, 0));
                        } else if (pin.length() >= 6) {
                            mCallback.onPinpadResult(new PinpadResult(mCmd, "", 0));
                        } else {
                            mCallback.onPinpadResult(new PinpadResult(mCmd, 40));
                        }
                    } catch (java.lang.StringIndexOutOfBoundsException ex) {
                        mCallback.onPinpadResult(new PinpadResult(mCmd, 40));
                    }
                }
            } else {
                mCallback.onPinpadResult(new PinpadResult(mCmd, tsrResponse.getStatus()));
            }
        }
    }
}
