/*
 * Runs a contactless card payment through the Sunmi pay kernel and keeps all transaction state in
 * static fields. A caller calls init once, then startTransaction, defApp and defData to describe
 * the candidate applications and common amounts, and processTransaction to run the kernel.
 * processTransaction loads each application's AID data and starts the kernel with mEMVListener,
 * then polls volatile flags that the listener's callbacks set from the kernel's thread. During
 * final selection the listener picks the matching HCLESS_App and reloads its AID, CAPK and
 * terminal data. Afterwards getResult, getResultCVMStat, getAppRef, getAppLabel, getData plus
 * getDataValue, and completeTransaction read the outcome or hand back the online result.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.sunmi.ppcomp.CheckCard;
import br.com.talrezo.sunmi.ppcomp.hemv.SunMi;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sunmi.paylib.SunmiPayKernel;

/**
 * The singleton object has no instance fields; every method and all state are static, so
 * getInstance only hands out a shared handle.
 */
public class HCLESS {

    /**
     * Selectors for getVersion, each mapped to one system parameter name of the pay kernel; any
     * other byte gives an empty version.
     */
    static final byte HCLESS_VERSION_KNL_MAIN = 0x01;
    static final byte HCLESS_VERSION_KNL_VISA = 0x02;
    static final byte HCLESS_VERSION_KNL_MC = 0x03;
    static final byte HCLESS_VERSION_KNL_AMEX = 0x04;
    static final byte HCLESS_VERSION_KNL_DPAS = 0x05;
    static final byte HCLESS_VERSION_KNL_PURE = 0x06;
    static final byte HCLESS_VERSION_KNL_JCB = 0x07;

    /**
     * Values of trnResult: NONE is the value startTransaction resets to; NEG, APR and ONL are set
     * by onTransResult or by processTransaction.
     */
    static final int HCLESS_RESULT_NONE = -1;
    static final int HCLESS_RESULT_NEG = 0;
    static final int HCLESS_RESULT_APR = 1;
    static final int HCLESS_RESULT_ONL = 2;

    /**
     * Values of cvmStat, set by the PIN, signature and confirmation-code callbacks and possibly
     * raised to MOBDEV by getODCVM.
     */
    static final int HCLESS_CVMRES_NONE = 0;
    static final int HCLESS_CVMRES_ONLINEPIN = 2;
    static final int HCLESS_CVMRES_SIGNATURE = 3;
    static final int HCLESS_CVMRES_ONLPINSIGN = 5;
    static final int HCLESS_CVMRES_MOBDEV = 6;

    /**
     * Actions accepted by completeTransaction; it maps them to the status codes passed to
     * importOnlineProcStatus.
     */
    static final int HCLESSACT_ONL_DENY = (0);
    static final int HCLESSACT_ONL_APPR = (1);
    static final int HCLESSACT_UNAB_ONL = (2);

    /**
     * Callback outcome polled by processTransaction: -1 means still pending, any other value ends
     * the wait loop. It is volatile because the listener writes it on the kernel's callback
     * thread.
     */
    private static volatile int mCbkError;
    /**
     * Holds one of the HCLESS_RESULT_* values once the kernel or processTransaction has decided
     * the outcome; getResult returns it as is.
     */
    private static volatile int trnResult;
    /**
     * Set by onOnlineProc; together with a selected app it makes processTransaction report an
     * online result.
     */
    private static volatile boolean onlineProc;
    /**
     * Set by onConfirmationCodeVerified or by the -4003 result; processTransaction returns -94 as
     * soon as it sees it.
     */
    private static volatile boolean onDeviceCVM;
    /**
     * Set only when the confirmation-code callback fires for an app with op code 7.
     * processTransaction reads and clears it on its next run. startTransaction only logs it, so it
     * carries over into the next transaction.
     */
    private static boolean onDeviceCVMAmex;
    /**
     * Result buffer of the last getData call, later copied out by getDataValue; dataLen is its
     * valid length, and a value of zero or less means nothing was found.
     */
    private static byte[] dataValue;
    private static int dataLen;
    /**
     * Common transaction data set through defData with reference 0. startTransaction does not
     * reset these, so they keep the values of the previous transaction until defData replaces
     * them.
     */
    private static String _trnType;
    private static String _trnDate;
    private static String _trnTime;
    private static String _amount;
    private static String _amountOther;
    /**
     * Value of tag 8A given through defData, later passed to importOnlineProcStatus in
     * completeTransaction; startTransaction resets it to an empty string.
     */
    private static String _8A;
    private static int _trnResultHost;
    /**
     * CVM outcome reported by getResultCVMStat; reset to HCLESS_CVMRES_NONE on each
     * startTransaction.
     */
    private static int cvmStat;

    private static boolean isFirstCall;
    private static boolean isCardPresent;

    private static volatile HCLESS instance = null;

    /**
     * Created by init; every other method uses these without a null check, so init must run first.
     */
    private static SunmiPayKernel sdk;
    /**
     * Candidate applications in the order defApp added them; defData finds an app by its iRefData,
     * and appFinalSelect matches against their AIDs.
     */
    private static List<HCLESS_App> appList;
    /**
     * App chosen by appFinalSelect; it stays null until the kernel calls onAppFinalSelect with a
     * matching AID.
     */
    private static HCLESS_App appSelected;
    private static HCLESS_Tag hcless_Tag;

    /**
     * Callbacks the kernel invokes while transactProcessEx runs. They answer the kernel's requests
     * with import*Status calls and record outcomes in the volatile fields polled by
     * processTransaction.
     */
    private static EMVListenerV2 mEMVListener = new EMVListenerV2.Stub() {

        @Override
        public void onWaitAppSelect(List<EMVCandidateV2> appNameList, boolean isFirstSelect) throws RemoteException {
            HCLESS_Log.show("mEMVListener - onWaitAppSelect - do nothing");

            Log.d("BCSunMi v1.43", "mEMVListener - onWaitAppSelect - do nothing");
        }

        @Override
        public void onAppFinalSelect(String tag9f06Value) throws RemoteException {
            HCLESS_Log.show("<mEMVListener - onAppFinalSelect>");
            HCLESS_Log.setLevel('+');
            HCLESS_Log.show("tag9F06Value = [%s]",tag9f06Value);
            // Status 0 lets the kernel go on with the app chosen and reloaded by appFinalSelect;
            // -1 is sent when no app in appList matches 9F06 or its AID reload fails.
            if (appFinalSelect(tag9f06Value)) {
                sdk.mEMVOptV2.importAppFinalSelectStatus(0);
                HCLESS_Log.show("EMVOptV2.importAppFinalSelectStatus(0)");
            } else {
                sdk.mEMVOptV2.importAppFinalSelectStatus(-1);
                HCLESS_Log.show("EMVOptV2.importAppFinalSelectStatus(-1)");
            }
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</mEMVListener - onAppFinalSelect>");

            Log.d("BCSunMi v1.43", "mEMVListener - onAppFinalSelect");
        }

        @Override
        public void onConfirmCardNo(String cardNo) throws RemoteException {
            HCLESS_Log.show("mEMVListener - onConfirmCardNo - cardNo = [%s]",maskCardNo(cardNo));
            HCLESS_Log.show("mEMVListener - onConfirmCardNo - EMVOptV2.importCardNoStatus(0)");

            Log.d("BCSunMi v1.43", "mEMVListener - onConfirmCardNo");

            // Waits 10 ms, then always confirms the card number with status 0; the number only
            // reaches the log in masked form.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sdk.mEMVOptV2.importCardNoStatus(0);

            Log.d("BCSunMi v1.43", "mEMVListener - onConfirmCardNo - importCardNoStatus");
        }

        @Override
        public void onRequestShowPinPad(int type, int leftTimes) throws RemoteException {
            HCLESS_Log.show("mEMVListener - onRequestShowPinPad - pinType = [%d] - remainTime = [%d]",type, leftTimes);
            /* Second parameter in V2 is remainTime int value, describe the number to verify password remaining time*/

            if (type == 0) {
                cvmStat = HCLESS_CVMRES_ONLINEPIN;
                HCLESS_Log.show("mEMVListener - onRequestShowPinPad - cvmStat = [HCLESS_CVMRES_ONLINEPIN]");
            }
            sdk.mEMVOptV2.importPinInputStatus(type, 0);
            HCLESS_Log.show("mEMVListener - onRequestShowPinPad - EMVOptV2.importPinInputStatus(pinType, 0)");

            Log.d("BCSunMi v1.43", "mEMVListener - onRequestShowPinPad");
        }

        @Override
        public void onRequestSignature() throws RemoteException {
            HCLESS_Log.show("mEMVListener - onRequestSignature");

            HCLESS_Log.show("mEMVListener - onRequestSignature - cvmStat = [HCLESS_CVMRES_SIGNATURE]");
            HCLESS_Log.show("mEMVListener - onRequestSignature - EMVOptV2.importSignatureStatus(0)");

            // Records a signature CVM and always accepts it with status 0.
            cvmStat = HCLESS_CVMRES_SIGNATURE;
            sdk.mEMVOptV2.importSignatureStatus(0);
            Log.d("BCSunMi v1.43", "mEMVListener - importSignatureStatus");
        }

        @Override
        public void onCertVerify(int certType, String certInfo) throws RemoteException {
            HCLESS_Log.show("mEMVListener - onCertVerify - do nothing");
            // Do nothing
        }

        @Override
        public void onOnlineProc() throws RemoteException {
            HCLESS_Log.show("mEMVListener - onOnlineProc - onlineProc = true;");
            // The wait loop in processTransaction returns the ONL result only if appSelected is
            // also set at that point.
            onlineProc = true;

            Log.d("BCSunMi v1.43", "mEMVListener - onOnlineProc");
        }

        @Override
        public void onCardDataExchangeComplete() throws RemoteException {
            HCLESS_Log.show("mEMVListener - onCardDataExchangeComplete - BasicOptV2.buzzerOnDevice");
            // Sounds the device buzzer once the card can be removed; no state of this class
            // changes here.
            sdk.mBasicOptV2.buzzerOnDevice(1,2750,200,0);
            Log.d("BCSunMi v1.43", "mEMVListener - onCardDataExchangeComplete");
        }

        @Override
        public void onTransResult(int result, String desc) throws RemoteException {
            Log.d("BCSunMi v1.43", "mEMVListener - onTransResult in(" + result + ")");

            HCLESS_Log.show("mEMVListener - onTransResult - code = [%d] - desc = [%s]",result, desc);
            // Maps the kernel result to trnResult and mCbkError. For example, result 1 sets APR
            // and mCbkError 1; result 2 sets NEG and mCbkError 2; result -4000 sets NEG and forces
            // mCbkError to 0. In each of these three cases mCbkError ends up zero or more, so the
            // wait loop returns 0.
            switch (result) {
                case 1:
                    HCLESS_Log.show("mEMVListener - onTransResult - trnResult = HCLESS_RESULT_APR");
                    trnResult = HCLESS_RESULT_APR;
                    break;
                case 2:
                    HCLESS_Log.show("mEMVListener - onTransResult - trnResult = HCLESS_RESULT_NEG");
                    trnResult = HCLESS_RESULT_NEG;
                    break;
                // Returns early so that mCbkError becomes 0 rather than -4000, which makes this
                // case count as a normal decline.
                case -4000:
                    HCLESS_Log.show("mEMVListener - onTransResult - trnResult = HCLESS_RESULT_NEG");
                    trnResult = HCLESS_RESULT_NEG;
                    mCbkError = 0;
                    return;
                case -4003:
                    HCLESS_Log.show("mEMVListener - onTransResult - onDeviceCVM = true");
                    // Falls through to store -4003 in mCbkError as well; the wait loop still
                    // returns -94 because it checks onDeviceCVM before mCbkError.
                    onDeviceCVM = true;
                    break;
                default:
                    // Any other non-negative code is stored as -4002, which processTransaction
                    // handles further for refunds. A negative code is kept as it is and later goes
                    // through HCLESS_ErrorCode.translateError.
                    if (result >= 0) {
                        HCLESS_Log.show("mEMVListener - onTransResult (code >= 0(=%d)) -> mCbkError = -4002",result);
                        mCbkError = -4002;
                        return;
                    }
                    break;

            }
            mCbkError = result;
            Log.d("BCSunMi v1.43", "mEMVListener - onTransResult out(" + mCbkError + ")");
        }

        @Override
        public void onConfirmationCodeVerified() throws RemoteException {
            HCLESS_Log.show("mEMVListener - onConfirmationCodeVerified");

            HCLESS_Log.show("mEMVListener - onConfirmationCodeVerified - cvmStat = HCLESS_CVMRES_MOBDEV");
            HCLESS_Log.show("mEMVListener - onConfirmationCodeVerified - onDeviceCVM = true");
            cvmStat = HCLESS_CVMRES_MOBDEV;
            onDeviceCVM = true;

            // Only for op code 7 does this also set the flag that makes the next
            // processTransaction keep the kernel data and skip initEmvProcess.
            if (null != appSelected && appSelected.getOpCode() == 7) {
                onDeviceCVMAmex = true;
                HCLESS_Log.show("mEMVListener - onConfirmationCodeVerified - onDeviceCVMAmex = true");
            }

            Log.d("BCSunMi v1.43", "mEMVListener - onConfirmationCodeVerified");
        }

        @Override
        public void onRequestDataExchange(String s) throws RemoteException {
            HCLESS_Log.show("mEMVListener - onRequestDataExchange - do Nothing");
            // Do nothing
            Log.d("BCSunMi v1.43", "mEMVListener - onRequestDataExchange");
        }

        @Override
        public void onTermRiskManagement() throws RemoteException {
            HCLESS_Log.show("mEMVListener - onTermRiskManagement - do Nothing");
            // Do nothing
            Log.d("BCSunMi v1.43", "mEMVListener - onTermRiskManagement");
        }
    };

    /**
     * Protected, so objects come from getInstance or from subclasses.
     */
    protected HCLESS() {
    }

    /**
     * Replaces all but the last four characters with '*'. For example "1234567890123456" gives
     * twelve stars followed by "3456". A number of four characters or fewer is fully masked
     * ("1234" gives "****"), an empty string gives "", and null gives "null".
     */
    private static String maskCardNo(String cardNo) {
        if (cardNo == null) {
            return "null";
        }
        int len = cardNo.length();
        int visible = (len > 4 ? 4 : 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len - visible; i++) {
            sb.append('*');
        }
        sb.append(cardNo.substring(len - visible));
        return sb.toString();
    }

    /**
     * Double-checked locking: the volatile field makes the object published inside the
     * synchronized block visible to other threads that skip the lock.
     */
    public static HCLESS getInstance() {
        if (instance == null) {
            synchronized (HCLESS.class) {
                if (instance == null) {
                    instance = new HCLESS();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any other method, because it creates the SDK handle, the app list and the
     * tag reader the rest of the class uses.
     */
    public static void init(){

        Log.d("BCSunMi v1.43", "<HCLESS.init> in");
        HCLESS_Log.show("<HCLESS.init>");
        HCLESS_Log.setLevel('+');

        sdk = SunmiPayKernel.getInstance();
        appList = new ArrayList<>();
        hcless_Tag = new HCLESS_Tag(sdk);

        HCLESS_Log.show("Get SDK Instance");
        HCLESS_Log.show("New appList");
        HCLESS_Log.show("New HCLESS_Tag");

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</HCLESS.init>");

        Log.d("BCSunMi v1.43", "<HCLESS.init> out");
    }

    /**
     * Reads the version string of the chosen kernel and keeps only the trailing number. An unknown
     * selector or a null parameter gives "".
     */
    public static String getVersion(byte knl) throws RemoteException {
        String SysParamAll = "";

        switch(knl){
            case HCLESS_VERSION_KNL_MAIN:
                SysParamAll = sdk.mBasicOptV2.getSysParam("EntryVersion");
                break;
            case HCLESS_VERSION_KNL_VISA:
                SysParamAll = sdk.mBasicOptV2.getSysParam("PaywaveVersion");
                break;
            case HCLESS_VERSION_KNL_MC:
                SysParamAll = sdk.mBasicOptV2.getSysParam("PaypassVersion");
                break;
            case HCLESS_VERSION_KNL_AMEX:
                SysParamAll = sdk.mBasicOptV2.getSysParam("AEVersion");
                break;
            case HCLESS_VERSION_KNL_DPAS:
                SysParamAll = sdk.mBasicOptV2.getSysParam("DPASVersion");
                break;
            case HCLESS_VERSION_KNL_PURE:
                SysParamAll = sdk.mBasicOptV2.getSysParam("PUREVersion");
                break;
            case HCLESS_VERSION_KNL_JCB:
                SysParamAll = sdk.mBasicOptV2.getSysParam("JCBVersion");
                break;
        }

        String SysParam = "";
        if (SysParamAll != null) {
            HCLESS_Log.show("</HCLESS.getVersion: FULL Version = [%s]>",SysParamAll);
            // Group 1 is the run of digits at the end that follows a space; for example "Kernel
            // 12" gives "12". A string that does not end in space plus digits gives "".
            Pattern pattern = Pattern.compile("[\\w\\s]+ (\\d+)$");
            Matcher matcher = pattern.matcher(SysParamAll);
            if (matcher.find()) {
                SysParam = matcher.group(1);
            }
        }
        HCLESS_Log.show("</HCLESS.getVersion: Version = [%s]>",SysParam);

        return SysParam;
    }

    public static void powerOff() throws RemoteException {
        // Switches off the NFC card field only; other card types are not touched.
        sdk.mReadCardOptV2.cardOff(AidlConstants.CardType.NFC.getValue());
        HCLESS_Log.show("</HCLESS.powerOff: ReadCardOptV2.cardOff - CardType = NFC>");
    }

    /**
     * Returns 0 when a card is found, the translated error when the check fails, and -21 when no
     * error occurred but no card was found.
     */
    public static int checkCard() throws RemoteException {
        CheckCard.CardInfo cardInfo = CheckCard.checkFor(4);

        if (cardInfo.getErr() != 0) {
            HCLESS_Log.show("</HCLESS.checkCard: Error: [%d]>", cardInfo.getErr());
            return HCLESS_ErrorCode.translateError(cardInfo.getErr());
        }

        if (cardInfo.cardFound()) {
            HCLESS_Log.show("</HCLESS.checkCard: Card Present>");
            return 0;
        }

        return -21;
    }

    /**
     * Resets the per-transaction state. It must run before defApp and defData for a new
     * transaction, because it empties appList and clears appSelected.
     */
    public static void startTransaction() throws RemoteException {

        Log.d("BCSunMi v1.43", "<HCLESS.startTransaction> in");
        HCLESS_Log.show("<HCLESS.startTransaction>");
        HCLESS_Log.setLevel('+');

        // The log lines below report an abort and AID/CAPK deletion; whatever
        // SunMi.startTransaction does, this method itself clears only the fields that follow.
        SunMi.startTransaction();

        appList.clear();

        appSelected = null;

        isFirstCall = false;
        isCardPresent = false;

        onlineProc = false;
        onDeviceCVM = false;
        dataLen = 0;

        // -1 is the pending value that the wait loop in processTransaction treats as "no outcome
        // yet".
        mCbkError = -1;
        trnResult = -1;
        cvmStat = HCLESS_CVMRES_NONE;

        // _amount, _trnType, _trnDate and _trnTime are left as they are; only tag 8A and the other
        // amount are cleared.
        _8A = "";
        _amountOther = null;

        HCLESS_Log.show("sdk.mEMVOptV2.abortTransactProcess()");
        HCLESS_Log.show("sdk.mEMVOptV2.deleteAid(null)");
        HCLESS_Log.show("sdk.mEMVOptV2.deleteCapk(null,null)");
        HCLESS_Log.show("appList.clear()");
        HCLESS_Log.show("appSelected = [null]");
        HCLESS_Log.show("isFirstCall = [false]");
        HCLESS_Log.show("isCardPresent = [false]");
        HCLESS_Log.show("onlineProc = [false]");
        HCLESS_Log.show("onDeviceCVM = [false]");
        HCLESS_Log.show("onDeviceCVMAmex = [%s]",(onDeviceCVMAmex ? "true" : "false"));
        HCLESS_Log.show("dataLen = [0]");
        HCLESS_Log.show("error = [-1]");
        HCLESS_Log.show("trnResult = [HCLESS_RESULT_NONE]");
        HCLESS_Log.show("cvmStat = [HCLESS_CVMRES_NONE]");
        HCLESS_Log.show("_8A = [\"\"]");
        HCLESS_Log.show("_amountOther = [null]");

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</HCLESS.startTransaction>");

        Log.d("BCSunMi v1.43", "<HCLESS.startTransaction> out");
    }

    /**
     * Registers a candidate app; iRefData is the key that later defData calls use to attach tags
     * to it.
     */
    public static void defApp(int iRef, byte[] aid, int iRefData) {
        HCLESS_Log.show("</HCLESS.defApp: iRef = [%d] - AID = [%s] - iRefData = [%d]>",iRef, HCLESS_Util.bytes2HexStr(aid),iRefData);

        String hexStrAID = HCLESS_Util.bytes2HexStr(aid);
        HCLESS_App app = new HCLESS_App(iRef, hexStrAID, iRefData);
        appList.add(app);
        // Stores the AID under tag 9F06 too, so it is loaded into the kernel with the rest of the
        // app's AID data.
        app.addDataAid(0x9F06, hexStrAID);
    }

    /**
     * Routes a tag to the common data, the CAPK list or one app. It returns 0 on success and -84
     * when no app has the given iRefData.
     */
    public static int defData(int iRefData, int tag, byte[] valueBytes) throws RemoteException {
        int tagType = HCLESS_Util.getTagType(tag);
        String value = HCLESS_Util.bytes2HexStr(valueBytes);
        HCLESS_Log.show("</HCLESS.defData: TagType = [%s] - TAG =[%08X] - Value = [%s] - RefData [%d]>",HCLESS_Log.tagTypeToString(tagType),tag,value,iRefData);

        // Reference 0 means data shared by all apps. Type 4 goes to addCommonData and type 3 is
        // parsed as a CAPK into appList. Of all other tags only 8A and DF8E02 are stored; the rest
        // are accepted and dropped.
        if (iRefData == 0) {
            if (tagType == 4) {
                return addCommonData(tag, value);
            } else if (tagType == 3) {
                HCLESS_Util.addCAPKList(value,appList);
                return 0;
            } else {
                if (tag == 0x8A) _8A = value;
                else if (tag == 0xDF8E02) _trnResultHost = valueBytes[0];
                return 0;
            }
        }

        // Procura APP
        HCLESS_App appAux = null;
        // Takes the first app whose iRefData matches; if two apps share a reference, the later one
        // never gets data here.
        for (HCLESS_App app : appList) {
            if (app.getiRefData() == iRefData) {
                appAux = app;
                break;
            }
        }

        if (appAux == null) {
            HCLESS_Log.show("<HCLESS.defData - NOCANDIDATE>");
            HCLESS_Log.setLevel('+');
            HCLESS_Log.show("RefData [%d] - TagType = [%s] - TAG =[%08X] - Value = [%s]",iRefData,tagType,tag,value);
            HCLESS_Log.show("No APP for iRefData = [%d]",iRefData);
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</HCLESS.defData - NOCANDIDATE>");
            return -84;
        }

        // Tag type 1 goes into the app's terminal data, used by loadKernelTerminalData and
        // getData; all other types go into its AID data, used by loadKernelAidData.
        if (tagType == 1) {
            appAux.addDataTerm(tag, value);
        } else {
            appAux.addDataAid(tag, value);
        }

        return 0;
    }

    /**
     * Stores the common transaction values. 9F03, 9A and 9F21 are also pushed to the kernel at
     * once with op code 0; 81, 9F02 and 9C are only kept for the transaction bundle and
     * getCommonData.
     */
    private static int addCommonData(int tag, String value) {
        switch (tag) {
            case 0x81:
                // Reads the first four bytes as a big-endian int and keeps it as a decimal string;
                // for example "000003E8" gives "1000". The value needs at least four bytes.
                _amount = String.valueOf(ByteBuffer.wrap(HCLESS_Util.hexStr2Bytes(value)).getInt());
                break;
            case 0x9F02:
                _amount = value;
                break;
            case 0x9F03:
                _amountOther = value;
                try {
                    // An all-zero other amount is treated as absent: it is stored as null, so
                    // neither this method nor loadKernelAidData sends 9F03 to the kernel.
                    if(_amountOther != null && _amountOther.equals("000000000000")) {
                        _amountOther = null;
                    } else {
                        sdk.mEMVOptV2.setTlv(0, Integer.toHexString(tag), _amountOther);
                    }
                    HCLESS_Log.show("SetTLV - opCode = [OP_NORMAL=%d] - Tag = [9F03] - Value = [%s]",0,_amountOther == null ? "null" : _amountOther);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 0x9A:
                _trnDate = value;
                try {
                    sdk.mEMVOptV2.setTlv(0, Integer.toHexString(tag), _trnDate);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 0x9F21:
                _trnTime = value;
                try {
                    sdk.mEMVOptV2.setTlv(0, Integer.toHexString(tag), _trnTime);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 0x9C:
                _trnType = value;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Rebuilds a common tag value as a hex string for getData; unknown tags give null.
     */
    private static String getCommonData(int tag) {

        HCLESS_Log.show("</HCLESS.COMMON: HTAG_AMOUNT_BIN=[%s]>",_amount);
        HCLESS_Log.show("</HCLESS.COMMON: HTAG_AMOUNTOTH_N=[%s]>",_amountOther);
        HCLESS_Log.show("</HCLESS.COMMON: HTAG_TRNTYPE=[%s]>",_trnType);
        HCLESS_Log.show("</HCLESS.COMMON: HTAG_TRNDATE=[%s]>",_trnDate);
        HCLESS_Log.show("</HCLESS.COMMON: HTAG_TRNTIME=[%s]>",_trnTime);

        switch (tag) {
            case 0x81:
                // Turns the decimal _amount back into a four-byte hex form through HCLESS_Util,
                // the reverse of what addCommonData does for tag 81.
                return HCLESS_Util.numStrToHexStrArray(_amount, 4);
            case 0x9F02:
                // Left-pads with zeros to 12 digits; for example "1000" gives "000000001000". A
                // value of 12 digits or more is returned unchanged.
                String aux = "";
                for(int i=0; i<12-_amount.length(); i++)
                    aux += "0";
                return aux+_amount;
            // Pads the same way; a null other amount, which includes an all-zero one, is reported
            // as twelve zeros.
            case 0x9F03:
                aux = "";
                if(_amountOther != null) {
                    for (int i = 0; i < 12 - _amountOther.length(); i++) {
                        aux += "0";
                    }
                    return aux + _amountOther;
                } else {
                    return "000000000000";
                }
            case 0x9A:
                return _trnDate;
            case 0x9F21:
                return _trnTime;
            case 0x9C:
                return _trnType;
            default:
                break;
        }

        return null;
    }

    /**
     * Runs one kernel transaction and blocks the caller until a callback decides it. It returns 0
     * for an online, approved or declined result, -94 for on-device CVM, an error from
     * loadKernelAidData, or a translated kernel error.
     */
    public static int processTransaction() {

        Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> in(0)");
        HCLESS_Log.show("<HCLESS.processTransaction>");
        HCLESS_Log.setLevel('+');

        try {
            // After an Amex on-device CVM, keep the kernel data and skip initEmvProcess
            if (onDeviceCVMAmex) {
                sdk.mEMVOptV2.clearData(2);
                HCLESS_Log.show("n\u00c3\u00a3o realiza EMVOptV2.initEmvProcess");
                HCLESS_Log.show("onDeviceCVMAmex = true");
                onDeviceCVMAmex = false;
            } else {
                sdk.mEMVOptV2.clearData(0);
                HCLESS_Log.show("EMVOptV2.initEmvProcess");
                sdk.mEMVOptV2.initEmvProcess();
            }
            // Loads every candidate app into the kernel before the kernel starts, stopping at the
            // first failure (-3 from addAid). A RemoteException here is only logged and the kernel
            // is still started.
            int loadKernelRet = 0;
            for (HCLESS_App app : appList) {
                loadKernelRet = loadKernelAidData(app);
                if (loadKernelRet != 0) {
                    HCLESS_Log.show("loadKernelData error - [%d]",loadKernelRet);
                    HCLESS_Log.setLevel('-');
                    HCLESS_Log.show("</HCLESS.processTransaction>");
                    Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(0," + loadKernelRet + ")");
                    return loadKernelRet;
                }
            }
        } catch (RemoteException e) {
            HCLESS_Log.show("EMVOptV2.initEmvProcess or loadKernelData - Exception");
            e.printStackTrace();
        }

        Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> in(1)");
        HCLESS_Log.show("<Transaction Process>");
        HCLESS_Log.setLevel('+');

        try {
            HCLESS_Log.show("bundle - amount = [%s]", _amount);
            HCLESS_Log.show("bundle - transType = [%s]", _trnType);
            HCLESS_Log.show("bundle - flowType = [%d]", 1);
            HCLESS_Log.show("bundle - cardType = [%d]", AidlConstants.CardType.NFC.getValue());

            // Reset right before the kernel starts, so a value left by an earlier callback cannot
            // end the wait loop early.
            mCbkError = -1;

            Bundle bundle = new Bundle();
            bundle.putString("amount", _amount);
            bundle.putString("transType", _trnType);
            bundle.putInt("flowType", 1);
            bundle.putInt("cardType", AidlConstants.CardType.NFC.getValue()); // Sem contacto

            // The kernel then runs asynchronously and reports through mEMVListener. If this call
            // throws, mCbkError becomes -3 and the loop below exits at once.
            sdk.mEMVOptV2.transactProcessEx(bundle, mEMVListener);
            HCLESS_Log.show("EMVOptV2.transactProcessEx");
        } catch (Exception e) {
            e.printStackTrace();
            mCbkError = -3;
        }

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</Transaction Process>");
        Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(1)in(2)");
        HCLESS_Log.show("Kernel Processing Waiting...");

        // Polls every 50 ms. The loop only ends when the online flag is set with an app selected,
        // when on-device CVM is signalled, or when mCbkError leaves -1. The order of the checks
        // decides which outcome wins if several are set at once.
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(2,0,0) - printStackTrace");
            }
            // An online request wins even if the kernel also reported a result, and it is the only
            // place trnResult becomes ONL.
            if (onlineProc && appSelected != null) {
                trnResult = HCLESS_RESULT_ONL;
                HCLESS_Log.show("onlineProc && appSelected != null -- HCLESSERR_NONE");
                HCLESS_Log.show("Result = HCLESS_RESULT_ONL = [%d]",trnResult);
                HCLESS_Log.setLevel('-');
                HCLESS_Log.show("</HCLESS.processTransaction>");
                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(2,0,0)");
                return 0;
            } else if (onDeviceCVM) {
                HCLESS_Log.show("onDeviceCVM -- HCLESSERR_SEEPHONEERR");
                HCLESS_Log.setLevel('-');
                HCLESS_Log.show("</HCLESS.processTransaction>");
                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(2,1,-94)");
                return -94;
            } else if (mCbkError >= 0) {
                HCLESS_Log.show("mCbkError >= 0 - mCbkError = [%d] -- HCLESSERR_NONE",mCbkError);
                HCLESS_Log.show("Result = HCLESS_RESULT_XXX = [%d]",trnResult);
                HCLESS_Log.setLevel('-');
                HCLESS_Log.show("</HCLESS.processTransaction>");
                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(2,2," + mCbkError + ")");
                return 0;
            } else if (mCbkError != -1) {
                HCLESS_Log.show("mCbkError != -1 - mCbkError = [%d] -- Break",mCbkError);
                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(2,3," + mCbkError + ")");
                break;
            }
        }

        Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> in(3," + mCbkError + ")");

        // Aborts the kernel for every non-zero code. It always runs here, because only negative
        // codes reach this point; -4002 included, since onTransResult stores it for non-negative
        // results.
        if (mCbkError != 0) {
            try {
                HCLESS_Log.show("EMVOptV2.abortTransactProcess()");
                sdk.mEMVOptV2.abortTransactProcess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Reads the card status word (tag DF817F) into a 10-byte buffer, using op code 0 when
            // no app is selected. -4125 without a 90 00 status becomes -4100, and -4103 with a 6A
            // 81 status becomes -4105.
            switch (mCbkError) {
                case -4103:
                case -4125:
                    byte SWAB[] = new byte[10];
                    int opc = (appSelected != null ? appSelected.getOpCode() : 0);
                    int swabLen = hcless_Tag.getEMVTag(0xDF817F,SWAB,opc);

                    HCLESS_Log.show("TAG HCLESSTAG_PROP_SWAB=(%X)(opCode=%d)-len(%d)-[%02X%02X%02X]",0xDF817F,opc,swabLen,SWAB[0],SWAB[1],SWAB[2]);

                    // Refine the result code from the status word returned by the card
                    if(mCbkError == -4125 && (swabLen < 3 || SWAB[1] != (byte)0x90 || SWAB[2] != 0)) {
                        mCbkError = -4100;
                        HCLESS_Log.show("Ajuste mCbkError = [%d]",mCbkError);
                    } else if(mCbkError == -4103 && swabLen >= 3 && SWAB[1] == 0x6a && SWAB[2] == (byte)0x81) {
                        mCbkError = -4105;
                        HCLESS_Log.show("Ajuste mCbkError = [%d]",mCbkError);
                    }
                    break;
                case -4002:
                    // For a refund ("20") with op code 1, a first byte of 0x00 in tag 9F27 turns
                    // the -4002 error into a plain decline: trnResult becomes NEG and the method
                    // returns 0.
                    if (_trnType.equals("20")) {
                        if (appSelected!=null&&appSelected.getOpCode()==1) {
                            byte[] TAGDF8177_crypto_info = new byte[10];
                            int opc2 = (appSelected.getOpCode());

                            int TAGDF8177_crypto_infoLen = hcless_Tag.getEMVTag(0x9F27,TAGDF8177_crypto_info,opc2);
                            //9F27 - Cryptogram Information Data
                            HCLESS_Log.show("TAG HTAG_CRYPTOINFO=(%X)(opCode=%d)-len(%d)-[%02X]",0x9F27,opc2,TAGDF8177_crypto_infoLen,TAGDF8177_crypto_info[0]);

                            if(TAGDF8177_crypto_infoLen>=1&&TAGDF8177_crypto_info[0]==0x00){
                                trnResult = HCLESS_RESULT_NEG;
                                mCbkError = 0;
                                HCLESS_Log.show("mCbkError >= 0 - mCbkError = [%d] -- HCLESSERR_NONE",mCbkError);
                                HCLESS_Log.show("Result = HCLESS_RESULT_XXX = [%d]",trnResult);
                                HCLESS_Log.setLevel('-');
                                HCLESS_Log.show("</HCLESS.processTransaction>");
                                Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(3,0," + mCbkError + ")");
                                return 0;
                            }
                        } else {
                            if (null == appSelected) {
                                HCLESS_Log.show("appSelected == [null]");
                            } else {
                                HCLESS_Log.show("appSelected.getOpCode() = [%d]",appSelected.getOpCode());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        HCLESS_Log.show("Finish - Return = [%d]",mCbkError);
        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</HCLESS.processTransaction>");

        Log.d("BCSunMi v1.43", "<HCLESS.processTransaction> out(3," + mCbkError + ")");
        // All remaining codes, refined or not, are mapped through HCLESS_ErrorCode before being
        // returned.
        return HCLESS_ErrorCode.translateError(mCbkError);
    }

    /**
     * Reads the app chosen by appFinalSelect, so it only makes sense after a transaction has
     * reached final selection.
     */
    public static int getAppRef() {
        int retValue = appSelected.getiRef();
        HCLESS_Log.show("</HCLESS.getAppRef: appRef = [%d]>",retValue);
        return retValue;
    }

    /**
     * Reads the proprietary tag 1F0C of the selected app into a 50-byte buffer and builds a fixed
     * 16-character label.
     */
    public static String getAppLabel() {
        StringBuilder sb = new StringBuilder();
        byte[] AppLabel = new byte[50];
        int AppLabelLen = hcless_Tag.getPropTag(0x1F0C, AppLabel, appSelected.getOpCode());
        for (int i = 0; i < AppLabelLen; i++) {
            int aux = AppLabel[i];
            // Bytes outside printable ASCII 32 to 126 become spaces; bytes of 128 and above are
            // negative as signed bytes, so they become spaces too.
            aux = ((aux >= 32 && aux <=126) ? aux : 0x20); // Só permite caracteres Legíveis
            sb.append(String.format("%c", aux));
        }
        HCLESS_Log.show("<HCLESS.getAppLabel: AppLabel = [%s]>",String.format("%-16.16s", sb.toString()));
        // "%-16.16s" pads on the right or cuts to exactly 16 characters; for example "VISA" gives
        // "VISA" followed by 12 spaces.
        return String.format("%-16.16s", sb.toString());
    }

    /**
     * Returns the last value set by onTransResult or processTransaction; -1 (NONE) if neither set
     * one since startTransaction.
     */
    public static int getResult() throws RemoteException {
        return trnResult;
    }

    /**
     * Runs getODCVM first, so tag data read from the card can raise the value set by the callbacks
     * to MOBDEV before it is returned.
     */
    public static int getResultCVMStat() {
        getODCVM();
        HCLESS_Log.show("</HCLESS.getResultCVMStat: cvmStat = [%d]>",cvmStat);
        return cvmStat;
    }

    /**
     * Checks card tags of the selected app for an on-device CVM and only ever sets cvmStat to
     * MOBDEV; it never lowers it. Op codes other than 7, 1 and 9 leave it unchanged.
     */
    private static void getODCVM() {
        int opc = (appSelected != null ? appSelected.getOpCode() : 0);
        // These locals shadow the static dataValue and dataLen, so this check does not disturb a
        // value cached by getData.
        byte[] dataValue;
        int dataLen;
        switch (opc) {
            case 7:
                dataValue = new byte[6];
                dataLen = hcless_Tag.getEMVTag(0x9F71, dataValue, opc);
                if (dataLen > 0) {
                    HCLESS_Log.show("TAG 9F71");
                    HCLESS_Log.show("dataLen = [%d]", dataLen);
                    HCLESS_Log.show("dataValue = [%s]", HCLESS_Util.bytes2HexStr(dataValue));

                    // For op code 7, tag 9F71 means MOBDEV when byte 0 is 1 and byte 2 is 2.
                    if (dataValue[0] == 1 && dataValue[2] == 2) {
                        cvmStat = HCLESS_CVMRES_MOBDEV;
                    }
                } else {
                    HCLESS_Log.show("TAG 9F71 - NOT FOUND");
                }
                break;
            case 1:
                dataValue = new byte[12];
                dataLen = hcless_Tag.getEMVTag(0xDF8129, dataValue, opc);
                if (dataLen > 0) {
                    HCLESS_Log.show("TAG DF8129");
                    HCLESS_Log.show("dataLen = [%d]", dataLen);
                    HCLESS_Log.show("dataValue = [%s]", HCLESS_Util.bytes2HexStr(dataValue));

                    // For op code 1, byte 3 of DF8129 decides: 0x30 means MOBDEV directly, and
                    // 0x00 defers to tag 9F34, which is read into the same buffer.
                    switch (dataValue[3]) {
                        case 0x00:
                            // Metodo de Validacao de Portador generico da Mastercard, usar o 9F34 para obter o CVM utilizado
                            dataLen = hcless_Tag.getEMVTag(0x9F34, dataValue, opc);
                            // 9F34 must start with 3F 00 02 to count as MOBDEV; any other value is
                            // only logged.
                            if (dataLen > 0) {
                                HCLESS_Log.show("TAG 9F34");
                                HCLESS_Log.show("dataLen = [%d]", dataLen);
                                HCLESS_Log.show("dataValue = [%s]", HCLESS_Util.bytes2HexStr(dataValue));
                                if (dataValue[0] == 0x3f &&
                                        dataValue[1] == 0x00 &&
                                        dataValue[2] == 0x02) {
                                    HCLESS_Log.show("HCLESS_CVMRES_MOBDEV");
                                    cvmStat = HCLESS_CVMRES_MOBDEV;
                                } else {
                                    HCLESS_Log.show("9F34 = [%02X%02X%02X]",dataValue[0], dataValue[1], dataValue[2]);
                                }
                            } else {
                                HCLESS_Log.show("TAG 9F34 - NOT FOUND");
                            }
                            break;
                        case 0x30:
                            cvmStat = HCLESS_CVMRES_MOBDEV;
                            break;
                        default:
                            break;
                    }
                } else {
                    HCLESS_Log.show("TAG DF8129 - NOT FOUND");
                }
                break;
            case 9:
                dataValue = new byte[12];
                dataLen = hcless_Tag.getEMVTag(0x9F34, dataValue, opc);
                if (dataLen > 0) {
                    HCLESS_Log.show("TAG 9F34");
                    HCLESS_Log.show("dataLen = [%d]", dataLen);
                    HCLESS_Log.show("dataValue = [%s]", HCLESS_Util.bytes2HexStr(dataValue));
                    // For op code 9, 9F34 counts as MOBDEV when byte 0 is 24 and byte 2 is 02;
                    // byte 1 is not checked.
                    if (dataValue[0] == 0x24 && dataValue[2] == 0x02)
                        cvmStat = HCLESS_CVMRES_MOBDEV;
                } else {
                    HCLESS_Log.show("TAG 9F34 - NOT FOUND");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks a tag up and caches it in dataValue and dataLen for a following getDataValue call. It
     * returns 0 when found and -86 otherwise.
     */
    public static int getData(int tag) throws RemoteException {

        int opCode = (appSelected != null ? appSelected.getOpCode() : 0);

        int tagType = HCLESS_Util.getTagType(tag);
        HCLESS_Log.show("</HCLESS.getData: TagType = [%s] - TAG =[%08X] - opCode = [%d]>",HCLESS_Log.tagTypeToString(tagType),tag,opCode);

        String data = null;
        // A fresh 512-byte buffer on every call; tag reads fill it in place and report the length.
        dataValue = new byte[512];
        // Lookup order: proprietary tag from the kernel, then EMV tag from the kernel, then DF14
        // from the selected app's AID data, then terminal data for type 1, then common data for
        // type 4. The first source that returns data wins.
        dataLen = hcless_Tag.getPropTag(tag, dataValue, opCode);
        if (dataLen > 0) {
            return 0;
        }

        // Uses op code 0 when no app is selected.
        dataLen = hcless_Tag.getEMVTag(tag, dataValue, opCode);
        if (dataLen > 0) {
            HCLESS_Log.show("</HCLESS.getData: (hcless_Tag.getEMVTag)=(%d)",dataLen);
            return 0;
        }

        // DF14 is taken from the selected app's AID data as a single byte, even when the kernel
        // did not report it.
        if (tag == 0xDF14) {
            if (appSelected != null) {
                dataValue = new byte[1];
                data = (String) appSelected.getDataAid().get(tag);
                dataValue[0] = HCLESS_Util.hexStr2Byte(data);
                dataLen = dataValue.length;
                HCLESS_Log.show("</HCLESS.getData: (appSelected.getDataAid().get(tag))=(%d)",dataLen);
                return 0;
            }
        }

        // Terminal-data tags come from the configuration given through defData, not from the
        // kernel.
        if (tagType == 1) {
            if (appSelected != null) {
                data = (String) appSelected.getDataTerm().get(tag);
                dataValue = HCLESS_Util.hexStr2Bytes(data);
                dataLen = dataValue.length;
                if (dataLen > 0) {
                    HCLESS_Log.show("</HCLESS.getData: (appSelected.getDataTerm().get(tag))=(%d)",dataLen);
                    return 0;
                }
            }
        }

        // Common tags are rebuilt by getCommonData; an empty or null string falls through to not
        // found.
        if (tagType == 4) {
            data = getCommonData(tag);
            HCLESS_Log.show("</HCLESS.COMMON: value[%08X]=[%s]>",tag, data);
            if (data != null && !data.isEmpty()) {
                dataValue = HCLESS_Util.hexStr2Bytes(data);
                dataLen = dataValue.length;
                HCLESS_Log.show("</HCLESS.COMMON: value(len=%d)=[%s]>",dataLen,HCLESS_Util.bytes2HexStr(dataValue));
                if (dataLen > 0) {
                    return 0;
                }
            }
        }

        // On this path dataLen is at most 0, either from the last kernel read or from an empty
        // terminal-data value, so a following getDataValue also reports -86.
        HCLESS_Log.show("</HCLESS.getData: DATA NOT FOUND>");
        return -86;
    }

    /**
     * Copies the value cached by the last getData into the caller's array, which must hold at
     * least dataLen bytes (up to 512). It returns that length, or -86 when nothing is cached.
     */
    public static int getDataValue(byte[] value) {
        if (dataLen > 0) {
            System.arraycopy(dataValue, 0, value, 0, dataLen);
            HCLESS_Log.show("</HCLESS.getDataValue: value(len=%d)=[%s]>",dataLen,HCLESS_Util.bytes2HexStr(dataValue));
            return dataLen;
        }
        HCLESS_Log.show("</HCLESS.getDataValue: DATA NOT FOUND");
        return -86;
    }

    /**
     * Sends the host's answer to the kernel and returns result unchanged; the kernel's status and
     * output do not affect the return value.
     */
    public static int completeTransaction(int result) {

        Log.d("BCSunMi v1.43", "<HCLESS.completeTransaction> in(" + result);
        HCLESS_Log.show("<HCLESS.completeTransaction>");
        HCLESS_Log.setLevel('+');

        int stat;

        HCLESS_Log.show("onResult = [%d]",result);
        // Maps the action to the kernel status: for example HCLESSACT_ONL_APPR (1) becomes 0 and
        // HCLESSACT_ONL_DENY (0) becomes 1. HCLESSACT_UNAB_ONL stays 2, and any other value is
        // passed through as is.
        switch (result) {
            case HCLESSACT_ONL_DENY:
                stat = 1;
                HCLESS_Log.show("stat = [%d] - HCLESSACT_ONL_DENY", stat);
                break;
            case HCLESSACT_ONL_APPR:
                stat = 0;
                HCLESS_Log.show("stat = [%d] - HCLESSACT_ONL_APPR", stat);
                break;
            case HCLESSACT_UNAB_ONL:
                stat = 2;
                HCLESS_Log.show("stat = [%d] - HCLESSACT_UNAB_ONL", stat);
                break;
            default:
                stat = result;
                break;
        }

        HCLESS_Log.show("<importOnlineProcStatus>");
        HCLESS_Log.setLevel('+');
        try
        {
            // Only tag 8A gets a value, the one stored by defData; tags 71, 72, 91 and 89 are sent
            // empty. The two arrays must stay the same length and in the same order.
            String[] tags = { "71", "72", "91", "8A", "89" };
            String[] values = { "", "", "", _8A, "" };

            HCLESS_Log.show("<TAGs>");
            HCLESS_Log.setLevel('+');
            for(int i=0; i<5; i++) {
                HCLESS_Log.show("TAG = [%s]",tags[i]);
            }
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</TAGs>");

            HCLESS_Log.show("<Values>");
            HCLESS_Log.setLevel('+');
            for(int i=0; i<5; i++) {
                HCLESS_Log.show("Value = [%s]",values[i]);
            }
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</Values>");

            byte outdata[] = new byte[1024];

            HCLESS_Log.show("EMVOptV2.importOnlineProcStatus(stat, tags, values, out)");
            // A negative length is logged as an error; otherwise the first len bytes of the
            // 1024-byte output are logged and then discarded.
            int len = sdk.mEMVOptV2.importOnlineProcStatus(stat, tags, values, outdata);

            if (len < 0) {
                HCLESS_Log.show("EMVOptV2.importOnlineProcStatus - Error = [%d]",len);
            } else {
                HCLESS_Log.show("EMVOptV2.importOnlineProcStatus - out = [%s]", HCLESS_Util.bytes2HexStr(Arrays.copyOf(outdata, len)));
            }
            HCLESS_Log.show("EMVOptV2.importOnlineProcStatus - N\u00c3\u00a3o faz nada com a saida (out)");

        } catch (Exception e) {
            e.printStackTrace();
            HCLESS_Log.show("EMVOptV2.importOnlineProcStatus - Exception");
        }

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</importOnlineProcStatus>");

        HCLESS_Log.show("onResult = [%d]",result);

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("<HCLESS.completeTransaction>");

        Log.d("BCSunMi v1.43", "<HCLESS.completeTransaction> out()");
        // Any exception from the kernel call is only logged, so the caller always gets back the
        // action it passed in.
        return result;
    }

    /**
     * Loads one app into the kernel: addAid first, then op-code-specific changes to the app's AID
     * data, then 9F03 and the app's TLVs. It returns -3 if addAid fails and 0 otherwise.
     */
    private static int loadKernelAidData(HCLESS_App app) throws RemoteException {

        HCLESS_Log.show("<HCLESS.loadKernelData>");
        HCLESS_Log.setLevel('+');

        int opCode = app.getOpCode();
        HCLESS_Log.show("opCode = [%d]", opCode);
        HCLESS_Log.show("AID = [%s]",app.getAID());

        AidV2 data = HCLESS_Util.defDataAidV2(app);
        HCLESS_Log.debugAidV2(data);

        // The AidV2 is built from the app's map before the op code 1 changes below, so those
        // changes reach the kernel only through setTLVAidData.
        int ret = sdk.mEMVOptV2.addAid(data);
        if (ret != 0) {
            HCLESS_Log.show("EMVOptV2.addAid - Error = [%d] - return HCLESSERR_EXECERR", ret);
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</HCLESS.loadKernelData>");
            return -3;
        }

        switch (opCode) {
            case 1:
                // PayPass: DF811F and DF8117 are taken from the terminal capabilities (9F33);
                // for refunds the TAC denial gets bit 8 of byte 4 set and DF8123 is zeroed
                HCLESS_Log.show("<opCode == OP_PAYPASS>");
                HCLESS_Log.setLevel('+');

                // Changes the app's own AID map in place. This is repeated on the second load from
                // appFinalSelect; setting the bit again gives the same value, so a reload does not
                // change the result.
                Map dataAid = app.getDataAid();
                String tag9F33Value = (String) app.getDataTerm().get(0x9F33);
                HCLESS_Log.show("GET TAG 9F33 = [%s]",tag9F33Value);

                // Hex characters 4 to 6 are the third byte of 9F33 and characters 0 to 2 the
                // first; for example "E0F8C8" gives DF811F "C8" and DF8117 "E0". This needs 9F33
                // in the app's terminal data.
                dataAid.put(Integer.parseInt("DF811F", 16), tag9F33Value.substring(4,6));
                HCLESS_Log.show("PUT TAG DF811F = [%s]",tag9F33Value.substring(4,6));

                dataAid.put(Integer.parseInt("DF8117", 16), tag9F33Value.substring(0,2));
                HCLESS_Log.show("PUT TAG DF8117 = [%s]",dataAid.get(Integer.parseInt("DF8117", 16)));

                // "20" is the transaction type the comment above calls a refund; it reads the
                // common value set through tag 9C.
                if (_trnType.equals("20")) {
                    String DF8121_TACDEN = (String) app.getDataAid().get(Integer.parseInt("DF8121",16));
                    String DF8123_FLRLIM = (String) app.getDataAid().get(Integer.parseInt("DF8123",16));

                    HCLESS_Log.show("REFUND PAYPASS _trnType=[%s]",_trnType);
                    HCLESS_Log.show("REFUND PAYPASS HCLESSTAG_TACDEN(%s)=[%s]",Integer.toHexString(Integer.parseInt("DF8121",16)),DF8121_TACDEN);
                    HCLESS_Log.show("REFUND PAYPASS HCLESSTAG_FLRLIM(%s)=[%s]",Integer.toHexString(Integer.parseInt("DF8123",16)),DF8123_FLRLIM);

                    byte[] pwDF8121_TACDEN = Utils.hexStringToByteArray(DF8121_TACDEN);
                    // ORs 0x80 into byte index 3; for example "0000000000" becomes "0000008000".
                    // DF8121 must have at least four bytes.
                    pwDF8121_TACDEN[3] = (byte) (pwDF8121_TACDEN[3] | (byte) 0b10000000);
                    DF8121_TACDEN = HCLESS_Util.bytes2HexStr(pwDF8121_TACDEN);

                    dataAid.put(Integer.parseInt("DF8121", 16), DF8121_TACDEN);
                    dataAid.put(Integer.parseInt("DF8123", 16), "000000000000");
                }
                HCLESS_Log.setLevel('-');
                HCLESS_Log.show("</opCode == OP_PAYPASS>");
                break;
            default:
                break;
        }

        try {
            // The other amount is set again with this app's op code; when it is null (absent or
            // all zeros) nothing is sent.
            if(_amountOther != null) {
                sdk.mEMVOptV2.setTlv(opCode, Integer.toHexString(0x9F03), _amountOther);
            }
            HCLESS_Log.show("SetTLV - opCode = [%d] - Tag = [9F03] - Value = [%s]",opCode,_amountOther == null ? "null" : _amountOther);
        } catch (RemoteException e) {
            HCLESS_Log.show("SetTLV - opCode = [%d] - Tag = [9F03] - exception",opCode);
            e.printStackTrace();
        }

        // Pushes the app's AID data, including the changes above, as TLVs through HCLESS_Util.
        HCLESS_Util.setTLVAidData(app);

        HCLESS_Log.setLevel('-');
        HCLESS_Log.show("</HCLESS.loadKernelData>");
        return 0;
    }

    /**
     * Adds each CAPK of the selected app to the kernel in list order.
     */
    private static void loadKernelCAPK() {
        Log.d("BCSunMi v1.43", "loadKernelCAPK(in)");

        List<HCLESS_CAPK> capkList = appSelected.getCapk();
        int ret = 0;
        for (HCLESS_CAPK capk: capkList) {
            HCLESS_Log.show("EMVOptV2.addCapk - Index = [%s]", capk.getIndex());

            CapkV2 data = HCLESS_Util.defDataCapkV2(capk);
            try {
                ret = sdk.mEMVOptV2.addCapk(data);
            } catch (RemoteException e) {
                e.printStackTrace();
                ret = -3;
            }

            // Stops at the first failure and leaves -3 in mCbkError; the wait loop in
            // processTransaction treats that as an error unless a later callback replaces it.
            if (ret != 0) {
                HCLESS_Log.show("EMVOptV2.addCapk - Error = [%d] - return HCLESSERR_EXECERR", ret);
                mCbkError = -3;
                break;
            }
        }

        Log.d("BCSunMi v1.43", "loadKernelCAPK(out)");
    }

    /**
     * Builds the kernel terminal parameters from the selected app's terminal data and sets them.
     */
    private static void loadKernelTerminalData() {
        Log.d("BCSunMi v1.43", "loadKernelTerminalData(in)");

        HCLESS_Log.debugDataTerm(appSelected.getDataTerm());

        EmvTermParamV2 data = HCLESS_Util.defDataEmvTermParamV2(appSelected);

        HCLESS_Log.debugEmvTermParam(data);

        int ret = 0;
        HCLESS_Log.show("EMVOptV2.setTerminalParam");
        try {
            ret = sdk.mEMVOptV2.setTerminalParam(data);
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -3;
        }
        // Like the CAPK load, a failure only shows up as -3 in mCbkError, for the wait loop to
        // pick up.
        if (ret != 0) {
            HCLESS_Log.show("EMVOptV2.setTerminalParam - Error = [%d] - Return HCLESSERR_EXECERR",ret);
            mCbkError = -3;
        }

        Log.d("BCSunMi v1.43", "loadKernelTerminalData(out," + mCbkError + ")");
    }

    /**
     * Chooses appSelected from the AID the kernel reports in 9F06 and, if one is found, reloads
     * that app's AID, CAPK and terminal data into the kernel.
     */
    private static boolean appFinalSelect(String tag9f06Value){

        Log.d("BCSunMi v1.43", "appFinalSelect(in)");

        // An exact AID match wins; otherwise the longest AID contained in 9F06 is taken
        if (tag9f06Value != null && tag9f06Value.length() > 0) {
            int lenAux = 0;
            for (HCLESS_App app: appList) {
                // An exact match stops the search and overrides any earlier partial match. For
                // example, with 9F06 "A0000000041010FF" and apps "A000000004" and
                // "A0000000041010", neither is exact, and the 14-character one wins as the longest
                // contained AID.
                if (tag9f06Value.equals(app.getAID())) {
                    appSelected = app;
                    HCLESS_Log.show("exactMatch - appSelected = [%s] tag9F06Value = [%s]", app.getAID(), tag9f06Value);
                    break;
                } else if (tag9f06Value.contains(app.getAID())) {
                    int len = app.getAID().length();
                    // Uses >=, so of two contained AIDs of the same length the later one in
                    // appList wins.
                    if (len >= lenAux) {
                        HCLESS_Log.show("_appAid = [%s] len = [%d] lenAux = [%d]", app.getAID(), len, lenAux);
                        appSelected = app;
                        lenAux = len;
                    }
                }
            }
        }

        Log.d("BCSunMi v1.43", "appFinalSelect(out)");

        // appSelected is not cleared here; startTransaction resets it to null. A failed AID reload
        // sets mCbkError to -3 and gives false. A failure in the CAPK or terminal reloads does not
        // change the true result; it only shows up through mCbkError.
        if (appSelected != null) {
            HCLESS_Log.show("appSelected AID = [%s]", appSelected.getAID());
            HCLESS_Log.show("<FINAL loadKernelAidData>");
            HCLESS_Log.setLevel('+');
            int aidRet = 0;
            try {
                // A RemoteException leaves aidRet at 0, so selection still goes on to the CAPK and
                // terminal loads.
                aidRet = loadKernelAidData(appSelected);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            HCLESS_Log.setLevel('-');
            HCLESS_Log.show("</FINAL loadKernelAidData>");
            if (aidRet != 0) {
                mCbkError = -3;
                Log.d("BCSunMi v1.43", "appFinalSelect(out,false)");
                return false;
            }

            // CAPKs go in before the terminal parameters; both read appSelected, so they must
            // follow the selection above.
            loadKernelCAPK();
            loadKernelTerminalData();

            Log.d("BCSunMi v1.43", "appFinalSelect(out,true)");
            return true;
        }

        Log.d("BCSunMi v1.43", "appFinalSelect(out,false)");
        return false;
    }
}
