/*
 * Bridges the pinpad interface to a native library, loaded once per class load, by turning each
 * call into one native request and returning its integer result unchanged. Most PP_ and abecs
 * methods send a message code, an enum ordinal, through ppcompMsg with an optional input buffer
 * encoded from a string and an optional caller-owned output buffer. Start-style methods send input
 * only, and their paired counterparts pass only an output buffer. Static flags are shared across
 * threads: gfAbortCmd is cleared before each ordinary command and set by the abort paths, while
 * gfExecCmd lets PP_AbortSerializedCmd wait until a running PP_ExecSerialization has finished.
 */
package br.com.talrezo.sunmi.ppcomp;

import android.content.Context;
import android.util.Log;

import br.com.talrezo.sunmi.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsFinishExecOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsGetRespOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.abecs.output.AbecsLookRespOutput;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PPCompImplementation implements PPCompAndroid {

    /**
     * Set true only if the static initializer loaded the native library; if it stays false, any
     * native method here fails with UnsatisfiedLinkError when called.
     */
    private static boolean gfLoadLibrary = false;
    /**
     * Raised by PP_Abort and PP_AbortSerializedCmd, cleared by ppcompMsg and
     * PP_CheckSerialization, and read through isGfAbortCmd.
     */
    private static boolean gfAbortCmd = false;
    /**
     * Volatile because PP_AbortSerializedCmd polls it in a loop while another thread inside
     * PP_ExecSerialization changes it.
     */
    private static volatile boolean gfExecCmd = false;

    /**
     * Static, so every new instance replaces it; getFile and connectPayService use whichever
     * context was stored last.
     */
    private static Context mContext;

    /**
     * Shared singleton, so every instance checks and reuses the same payment-service connection.
     */
    private SunmiKernel mSMPayKernel = SunmiKernel.getInstance();

    static {
        try {
            Log.d("BCSunMi v1.43", "PPCompImplementation->loadLibrary ( IN )");
            System.loadLibrary("PPCompp2-v1.43");
            Log.d("BCSunMi v1.43", "PPCompImplementation->loadLibrary ( OUT )");

            gfLoadLibrary = true;
        } catch (UnsatisfiedLinkError e) {
            gfLoadLibrary = false;
        }
    }

    PPCompImplementation(Context context) {
        mContext = context;

        Log.d("BCSunMi v1.43", "PPCompImplementation->init ( context IN )");
        // The context goes to PINplug before the native initBC runs, so the constructor keeps that
        // order.
        PINplug.setContext(mContext);
        Log.d("BCSunMi v1.43", "PPCompImplementation->init ( context OUT )");

        initBC();

        Log.d("BCSunMi v1.43", "PPCompImplementation->init ( init )");
    }

    public static boolean getLoadLibrary() {
        return gfLoadLibrary;
    }

    public void setListener(IPPCompListener listener) {
        UI.setListener(listener);
    }

    /**
     * Clears the abort flag first so an abort left over from an earlier command does not cancel
     * this one. PP_Abort calls ppcompMsgFunc directly so that its own flag stays set.
     */
    private int ppcompMsg(int iMsg, byte[] bufferIn, byte[] bufferOut) {
        gfAbortCmd = false;
        return ppcompMsgFunc(iMsg, bufferIn, bufferOut);
    }

    @Override
    public int PP_Open(InterfaceUsuarioPinpad IUPinpad) {
        PPCOMPLog.show("</PP_Open>");

        // The UI interface is set and the open message sent only after the service is connected; a
        // nonzero connect code is returned as is.
        int iRet = connectPayService();
        if (iRet != 0) {
            PPCOMPLog.show("</PP_Open - ret = [%d]>", iRet);
            return iRet;
        }

        UI.setInterface(IUPinpad);

        iRet = ppcompMsg(MSG.J_MSG_OPN.ordinal(), null, null);
        PPCOMPLog.show("</PP_Open - ret = [%d]>", iRet);

        return iRet;
    }

    @Override
    public int PP_EncryptBuffer(String data, byte[] dataOut) {
        // Input is encoded as ISO-8859-1, one byte per character, and characters outside that set
        // become '?'. A null string throws NullPointerException before the native call.
        int iRet = ppcompMsg(MSG.J_MSG_ENC.ordinal(), data.getBytes(StandardCharsets.ISO_8859_1), dataOut);
        PPCOMPLog.show("</PP_EncryptBuffer - input = [%s] - output = [%s] - ret = [%d]>", data, PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_TableLoadInit(String field) {
        int iRet = ppcompMsg(MSG.J_MSG_TLI.ordinal(), field.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_TableLoadInit - input = [%s] - ret = [%d]>", field, iRet);

        return iRet;
    }

    @Override
    public int PP_TableLoadRec(String field) {
        int iRet = ppcompMsg(MSG.J_MSG_TLR.ordinal(), field.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_TableLoadRec - input = [%s] - ret = [%d]>", field, iRet);

        return iRet;
    }

    @Override
    public int PP_TableLoadEnd() {
        int iRet = ppcompMsg(MSG.J_MSG_TLE.ordinal(), null, null);
        PPCOMPLog.show("</PP_TableLoadEnd - ret = [%d]>", iRet);

        return iRet;
    }

    @Override
    public int PP_StartGetCard(String field) {
        int iRet = ppcompMsg(MSG.J_MSG_SGC.ordinal(), field.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartGetCard - input = [%s] - ret = [%d]>", field, iRet);

        return iRet;
    }

    @Override
    public int PP_GetCard(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_GC.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_GetCard - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_StartGetPIN(String field) {
        int iRet = ppcompMsg(MSG.J_MSG_SGP.ordinal(), field.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartGetPIN - input = [%s] - ret = [%d]>", field, iRet);

        return iRet;
    }

    @Override
    public int PP_GetPIN(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_GP.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_GetPIN - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_StartCheckEvent(String lista) {
        int iRet = ppcompMsg(MSG.J_MSG_SCE.ordinal(), lista.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartCheckEvent - input = [%s] - ret = [%d]>", lista, iRet);

        return iRet;
    }

    @Override
    public int PP_CheckEvent(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_CE.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_CheckEvent - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_StartGoOnChip(String lista) {
        int iRet = ppcompMsg(MSG.J_MSG_SGO.ordinal(), lista.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartGoOnChip - input = [%s] - ret = [%d]>", lista, iRet);

        return iRet;
    }

    @Override
    public int PP_GoOnChip(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_GO.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_GoOnChip - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_StartCmdGen(String list) {
        int ret = ppcompMsg(MSG.J_MSG_SGM.ordinal(), list.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartCmdGen - input = [%s] - ret = [%d]>", list, ret);

        return ret;
    }

    @Override
    public int PP_CmdGen(byte[] dataOut) {
        int ret = ppcompMsg(MSG.J_MSG_GCM.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_CmdGen - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), ret);

        return ret;
    }

    @Override
    public int PP_Close() {
        // A fixed, space-filled string is sent as the close payload, encoded with the platform
        // default charset rather than ISO-8859-1.
        final String data = "                                ";

        int iRet = ppcompMsg(MSG.J_MSG_CLO.ordinal(), data.getBytes(), null);
        PPCOMPLog.show("</PP_Close ret = [%d]>", iRet);

        return iRet;
    }

    @Override
    public int PP_StartChipDirect(String lista) {
        int iRet = ppcompMsg(MSG.J_MSG_SCD.ordinal(), lista.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartChipDirect - input = [%s] - ret = [%d]>", lista, iRet);

        return iRet;
    }

    @Override
    public int PP_ChipDirect(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_CD.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_ChipDirect - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), iRet);

        return iRet;
    }

    @Override
    public int PP_StartRemoveCard(String lista) {
        int iRet = ppcompMsg(MSG.J_MSG_SRC.ordinal(), lista.getBytes(StandardCharsets.ISO_8859_1), null);
        PPCOMPLog.show("</PP_StartRemoveCard - input = [%s] - ret = [%d]>", lista, iRet);

        return iRet;
    }

    @Override
    public int PP_RemoveCard(byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_RC.ordinal(), null, dataOut);
        PPCOMPLog.show("</PP_RemoveCard - output = [%s]>", PPCOMPLog.bytes2HexStr(dataOut));

        return iRet;
    }

    @Override
    public int PP_GetInfo(String tag, byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_INF.ordinal(), tag.getBytes(StandardCharsets.ISO_8859_1), dataOut);
        PPCOMPLog.show("</PP_GetInfo - input = [%s] - output = [%s]>", tag, PPCOMPLog.bytes2HexStr(dataOut));

        return iRet;
    }

    @Override
    public int PP_GetTimestamp(String tag, byte[] dataOut) {
        int iRet = ppcompMsg(MSG.J_MSG_TMS.ordinal(), tag.getBytes(StandardCharsets.ISO_8859_1), dataOut);
        PPCOMPLog.show("</PP_GetTimestamp - input = [%s] - output = [%s]>", tag, PPCOMPLog.bytes2HexStr(dataOut));

        return iRet;
    }

    @Override
    public int PP_GetDUKPT(String data, byte[] dataOut) {
        int ret = ppcompMsg(MSG.J_MSG_DKT.ordinal(), data.getBytes(StandardCharsets.ISO_8859_1), dataOut);
        PPCOMPLog.show("</PP_GetDUKPT - input = [%s] - output = [%s]>", data, PPCOMPLog.bytes2HexStr(dataOut));

        return ret;
    }

    @Override
    public int PP_Abort() {
        // The flag is set before the native abort so that code checking isGfAbortCmd sees it at
        // once. Calling ppcompMsg here would reset it to false.
        gfAbortCmd = true;

        int iRet = ppcompMsgFunc(MSG.J_MSG_ABR.ordinal(), null, null);
        PPCOMPLog.show("</PP_Abort - ret = [%d]>", iRet);

        try {
            // After the abort is sent, the caller is held for 250 ms. An interrupt only prints its
            // stack trace, and the native result is still returned.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return iRet;
    }

    @Override
    public int PP_FinishChip(String param1, String param2, byte[] dataOut) {
        // Both strings are joined into one input buffer with no separator; for example, "AB" and
        // "12" send "AB12". A null argument becomes the text "null" through string concatenation.
        int iRet = ppcompMsg(MSG.J_MSG_FCH.ordinal(), (param1 + param2).getBytes(StandardCharsets.ISO_8859_1), dataOut);
        PPCOMPLog.show("</PP_FinishChip - input1 = [%s] - input2 = [%s] - output = [%s]>", param1, param2, PPCOMPLog.bytes2HexStr(dataOut));

        return iRet;
    }

    private native void initBC();

    @Override
    public int PP_CheckSerialization(byte[] dataOut) {
        int ret;
        Log.d("BCSunMi v1.43", "PP_CheckSerialization (IN)");
        ret = connectPayService();
        if (ret != 0) {
            PPCOMPLog.show("</PP_CheckSerialization - connectPayService error = [%d]>", ret);
            Log.d("BCSunMi v1.43", "PP_CheckSerialization (0,OUT)=[" + ret + "]");
            return ret;
        }

        // Cleared by hand because checkSerialization is called directly rather than through
        // ppcompMsg.
        gfAbortCmd = false;

        ret = checkSerialization(dataOut);

        PPCOMPLog.show("</PP_CheckSerialization - input = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataOut), ret);
        Log.d("BCSunMi v1.43", "PP_CheckSerialization (1,OUT)=[" + ret + "]");
        return ret;
    }

    @Override
    public int PP_ExecSerialization(byte[] dataInOut) {
        Log.d("BCSunMi v1.43", "PP_Exec (IN)");
        // Raised before connecting, so an abort that arrives during connection setup already waits
        // on this call.
        gfExecCmd = true;

        int ret = connectPayService();
        if (ret != 0) {
            // The flag has to be cleared on this early return, or PP_AbortSerializedCmd would loop
            // forever waiting for it.
            gfExecCmd = false;
            PPCOMPLog.show("</PP_ExecSerialization - connectPayService error = [%d]>", ret);
            Log.d("BCSunMi v1.43", "PP_Exec (0,OUT)=[" + ret + "]");
            return ret;
        }

        ret = execSerialization(dataInOut);

        PPCOMPLog.show("</PP_ExecSerialization - ANTES de CheckCard.stopCheckFor");
        // Card checking is stopped before gfExecCmd is cleared, so a waiting abort returns only
        // after that stop has finished.
        CheckCard.stopCheckFor();
        PPCOMPLog.show("</PP_ExecSerialization - DEPOIS de CheckCard.stopCheckFor");

        gfExecCmd = false;

        PPCOMPLog.show("</PP_ExecSerialization - output = [%s] - ret = [%d]>", PPCOMPLog.bytes2HexStr(dataInOut), ret);
        Log.d("BCSunMi v1.43", "PP_Exec (1,OUT)=[" + ret + "]");
        return ret;
    }

    @Override
    public void PP_AbortSerializedCmd() {
        Log.d("BCSunMi v1.43", "PP_AbortSerializedCmd (IN)");
        PPCOMPLog.show("<PP_AbortSerializedCmd>");
        int ret = connectPayService();
        if (ret != 0) {
            PPCOMPLog.show("</PP_AbortSerializedCmd - connectPayService error = [%d]>", ret);
            Log.d("BCSunMi v1.43", "PP_AbortSerializedCmd (0,OUT)=[" + ret + "]");
            return;
        }

        PPCOMPLog.show("<PP_AbortSerializedCmd - >");

        // The flag goes up before the native abort and before the UI gets -1 as the selected
        // option, so code polling the flag sees the cancel as early as possible.
        gfAbortCmd = true;

        abortSerializedCmd();
        if (UI.getInstance() != null) {
            UI.getInstance().informaOpcaoSelecionada(-1);
        }

        PPCOMPLog.show("<PP_AbortSerializedCmd - gfExecCmd=[%s]>", (gfExecCmd ? "TRUE" : "FALSE"));
        // Has no timeout: it returns only once PP_ExecSerialization clears gfExecCmd, checking
        // every 10 ms. If no serialized command is running, the loop is skipped.
        while (gfExecCmd) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // A further 100 ms pause follows, whether or not the loop above waited.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PPCOMPLog.show("</PP_AbortSerializedCmd");
        Log.d("BCSunMi v1.43", "PP_AbortSerializedCmd (1,OUT)=[0]");
    }

    @Override
    public int abecsStartCmd(String data) {
        // Unlike most commands here, the input is encoded with the platform default charset.
        int iRet = ppcompMsg(MSG.J_MSG_ASC.ordinal(), data.getBytes(Charset.defaultCharset()), null);
        PPCOMPLog.show("</abecsStartCmd - input = [%s] - ret = [%d]>", data, iRet);

        return iRet;
    }

    @Override
    public int abecsSetParam(int param, int len, String data) {
        try {
            int iRet;

            // The listed parameter numbers are treated as hex text: the string is turned into
            // bytes and the length halved. For example, len 8 with "0A1B2C3D" sends 4 bytes. Any
            // other parameter is sent as raw default-charset bytes with len unchanged.
            if (param == 1 ||
                    param == 10 ||
                    param == 12 ||
                    param == 15 ||
                    param == 26 ||
                    param == 29 ||
                    param == 31 ||
                    param == 33 ||
                    param == 4 ||
                    param == 5) {
                iRet = abecsSetParam(param, len / 2, Utils.hexStringToByteArray(data));
                PPCOMPLog.show("</abecsSetParam - param = [%d] - len = [%d] - input = [%s] - ret = [%d]>", param, len / 2, data, iRet);
            } else {
                iRet = abecsSetParam(param, len, data.getBytes(Charset.defaultCharset()));
                PPCOMPLog.show("</abecsSetParam - param = [%d] - len = [%d] - input = [%s] - ret = [%d]>", param, len, data, iRet);
            }
            return iRet;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            PPCOMPLog.show("</abecsSetParam - param = [%d] - input = [%s] - Exception!>", param, data);
        }
        // Reached only when an IllegalArgumentException is caught, for example from the hex
        // conversion; 11 is then returned instead of a native result.
        return 11;
    }

    @Override
    public int abecsExecNBlk() {
        int iRet = ppcompMsg(MSG.J_MSG_AEN.ordinal(), null, null);
        PPCOMPLog.show("</abecsExecNBlk - ret = [%d]>", iRet);

        return iRet;
    }

    @Override
    public int abecsStartExec() {
        int iRet = ppcompMsg(MSG.J_MSG_ASE.ordinal(), null, null);
        PPCOMPLog.show("</abecsStartExec - ret = [%d]>", iRet);

        return iRet;
    }

    @Override
    public void abecsFinishExec(AbecsFinishExecOutput abecsFinishExecOutput) {
        final byte[] dataOut = new byte[200];
        int iRet = ppcompMsg(MSG.J_MSG_AFE.ordinal(), null, dataOut);
        PPCOMPLog.show("</abecsFinishExec - ret = [%d]>", iRet);

        abecsFinishExecOutput.returnCode = iRet;
        // msgNotify decodes the 200-byte buffer up to the first zero byte with the default charset.
        if (iRet == 2) {
            // If the buffer holds no zero byte, len stops at 200 and the whole buffer is decoded.
            int len = 0;
            while (len < dataOut.length && dataOut[len] != 0) len++;
            abecsFinishExecOutput.msgNotify = new String(dataOut, 0, len);
        }
    }

    @Override
    public void abecsLookResp(int param1, AbecsLookRespOutput abecsLookRespOutput) {
        int[] iRespId = new int[1];
        int[] iLen = new int[1];
        final byte[] dataOut = new byte[512];

        // One-element arrays act as out-parameters: the native side writes the response ID and the
        // data length into slot 0, and 512 is the capacity of dataOut.
        int iRet = abecsLookResponse(param1, 512, iRespId, iLen, dataOut);
        PPCOMPLog.show("</abecsLookResp - ret = [%d] - resp ID = [%d] - len = [%d]>", iRet, iRespId[0], iLen[0]);

        abecsLookRespOutput.returnCode = iRet;

        abecsLookRespOutput.respId = iRespId[0];

        // Data is decoded with the default charset only on success with a positive length;
        // otherwise respData keeps whatever value the caller's object already held.
        if (iLen[0] > 0 && iRet == 0)
            abecsLookRespOutput.respData = new String(Arrays.copyOf(dataOut, iLen[0]));
    }

    @Override
    public void abecsGetResp(int param1, AbecsGetRespOutput abecsGetRespOutput) {
        int[] iLen = new int[1];
        final byte[] dataOut = new byte[512];

        int iRet = abecsGetResponse(param1, 512, iLen, dataOut);
        PPCOMPLog.show("</abecsFinishExec - ret = [%d] - len = [%d]>", iRet, iLen[0]);

        abecsGetRespOutput.returnCode = iRet;

        // With data and a zero result, the bytes are copied out at the reported length. An empty
        // response yields return code 35 whatever the native result was. A nonzero result with
        // data keeps that result and leaves respData as it was.
        if (iLen[0] > 0 && iRet == 0) {
            abecsGetRespOutput.respData = Arrays.copyOf(dataOut, iLen[0]);
        } else if (iLen[0] == 0) {
            abecsGetRespOutput.returnCode = 35;
        }
    }

    @Override
    public void setInterfacePinpad(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {
        UI.setInterface(interfaceUsuarioPinpad);
    }

    /**
     * Returns 0 at once when already connected, so every entry point can call it cheaply.
     * Otherwise it connects with the stored static context and passes any nonzero code back.
     */
    public int connectPayService() {
        if (mSMPayKernel.isSMPConnected()) return 0;

        PPCOMPLog.show("<connectPayService>");
        // A '+' here must later be matched by a '-', since setLevel('-') deletes a character from
        // the level buffer, and deleting from an empty buffer throws.
        PPCOMPLog.setLevel('+');
        int iRet = mSMPayKernel.connectPayService(mContext);
        PPCOMPLog.show("<connectPayService - ret = [%d]>", iRet);

        if (iRet != 0) return iRet;

        PPCOMPLog.setLevel('-');
        PPCOMPLog.show("<connectPayService>");

        return 0;
    }

    public int disconnectPayService() {
        return mSMPayKernel.disconnectPayService();
    }

    //native para informar para biblioteca PayService que a aplicacao deseja abortar o comando SmartPay
    private native int abortSerializedCmd();

    //native para informar se a aplicacao deseja abortar o comando
    private static native boolean testCancel();
    /**
     * Static wrapper, so code without an instance can ask the native side whether the application
     * wants to cancel.
     */
    public static boolean checkCancel() {
        return testCancel();
    }

    /**
     * Searches only the top level of the app's internal files directory for an exact,
     * case-sensitive name match. Returns null if the directory cannot be listed or nothing
     * matches. An instance must have been constructed first, because mContext is read here.
     */
    public static File getFile(String name) {

        File[] files = mContext.getFilesDir().listFiles();
        if (files == null)
            return null;

        for (File file : files) {
            if (file.getName().compareTo(name) == 0)
                return file;
        }

        return null;
    }

    // Chamada nativa
    private native int ppcompMsgFunc(int i, byte[] bufferIn, byte[] bufferOut);

    private native int checkSerialization(byte[] dataOut);

    private native int execSerialization(byte[] dataOut);

    private native int abecsSetParam(int iParam, int iLen, byte[] dataIn);

    private native int abecsLookResponse(int cmid, int len, int[] respId, int[] respLen, byte[] rspData);

    private native int abecsGetResponse(int cmid, int len, int[] respLen, byte[] rspData);

    /**
     * Read outside this class to see whether an abort was requested since the last ordinary
     * command began.
     */
    public static boolean isGfAbortCmd() {
        return gfAbortCmd;
    }

    /**
     * The ordinal of each constant is the message code passed to ppcompMsgFunc. Reordering or
     * inserting constants changes the numbers the native side receives.
     */
    private enum MSG {
        J_MSG_OPN, J_MSG_CLO, J_MSG_ABR, J_MSG_INF, J_MSG_TMS, J_MSG_DKT, J_MSG_SGC, J_MSG_GC, J_MSG_SGO, J_MSG_GO, J_MSG_FCH
        , J_MSG_TLI, J_MSG_TLR, J_MSG_TLE, J_MSG_SGP, J_MSG_GP, J_MSG_SCE, J_MSG_CE, J_MSG_SCD, J_MSG_CD, J_MSG_SRC, J_MSG_RC
        , J_MSG_ENC, J_MSG_SGM, J_MSG_GCM, J_MSG_ASC, J_MSG_ASP, J_MSG_AEN, J_MSG_ASE, J_MSG_AFE, J_MSG_ALR, J_MSG_AGR
    }

    //Funcao que faz log
    private static class PPCOMPLog {

        private static String logTag = "PPCOMP-JAVA";
        /**
         * Holds one tab per open nesting level added through setLevel.
         */
        private static StringBuilder logLevel = new StringBuilder();

        //mensagem formatada
        protected static void show(String message, Object... args) {
        }

        //level: deve receber + caso queira adicionar mais um nivel, ou - caso queira retirar um
        static void setLevel(char level) {

            //adiciona
            if (level == '+') {
                logLevel.append('\t');
            }
            //retira
            if (level == '-') {
                logLevel.deleteCharAt(0);
            }
        }

        protected static void showHex(String message, byte[] dataBuff, int dataLen) {
        }

        //conversao de bytes em string
        private static String bytes2HexStr(byte[] b) {
            // Each byte is masked with 0xFF so that negative bytes give two hex digits instead of
            // a sign-extended int, and single digits get a leading zero. For example, {0x0A,
            // (byte) 0xFF} gives "0AFF".
            StringBuilder result = new StringBuilder();
            String stmp;
            for (byte aB : b) {
                stmp = Integer.toHexString(aB & 0XFF);
                if (stmp.length() == 1) {
                    result.append("0");
                }
                result.append(stmp);
            }
            return result.toString().toUpperCase();
        }
    }
}
