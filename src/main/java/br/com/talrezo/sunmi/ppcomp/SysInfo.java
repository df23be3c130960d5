/*
 * Answers device and library information queries selected by a numeric attribute code. Some codes
 * return fixed strings. One reads the ROM version from the SDK's device info service. Most map to
 * a system parameter name read through the SDK's mBasicOptV2. A code outside the switch can still
 * be resolved through its key string. The result is an empty string when nothing matches or a
 * remote call fails.
 */
package br.com.talrezo.sunmi.ppcomp;

import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sunmi.paylib.SunmiPayKernel;

public class SysInfo {

	public static final boolean debug = false;

    private static final int ABECS_PP_DPCTLSVER = 0x8015;
    private static final int ABECS_PP_PUREVER   = 0x8016;
	
    public static String getInfo(int PP_attrib,String key){ 

		// One-element holder that starts empty, so every path that fails or finds nothing returns
		// "".
		String[] infoValue = { "" };

		String attrib = "";

		switch (PP_attrib){
			case 32772:
				return "SUNMI";
			case 32775:
				return "2.02";
			case 32774:
				try {
					infoValue[0] = SunmiPayKernel.getInstance().mIDeviceInfo.getROMVersion();
					SYSLog.show("</getInfo - info = [%d] - [getROMVersion] - Value = [%s]>",
					        PP_attrib,infoValue[0]);
				} catch (RemoteException e) {
					e.printStackTrace();
					SYSLog.show("</getInfo - info = [%d] - [getROMVersion] - Exception>",PP_attrib);
				}
				// On a RemoteException this returns the initial empty string.
				return infoValue[0];
			case 32776:
			case 32777:
			case 32778:
				// A fixed timestamp constant is formatted as yyMMdd. %3s pads only strings shorter
				// than three characters, so "1.43" is written unchanged, followed by a space and
				// the six-digit date.
				long copyright = 1668187838708L;
				String dateHex = new SimpleDateFormat("yyMMdd",Locale.US).format(new Date(copyright));
				infoValue[0] = String.format("%3s %s","1.43",dateHex);
				return infoValue[0];
			case 32773:
				return "1200000000";
			case 32769:
				attrib = "SN";
				break;
			case 32770:
				attrib = "PN";
				break;
			case 32771:
				attrib = "DeviceModel"; 
				break;		
			case 32784 : attrib = "EMVVersion";     break;
			case 32785 : attrib = "EntryVersion";   break;
			case 32786 : attrib = "PaypassVersion"; break;
			case 32787 : attrib = "PaywaveVersion";break;
			case 32788 : attrib = "AEVersion";      break;
			case ABECS_PP_DPCTLSVER  : attrib = "DPASVersion";    break;
			case ABECS_PP_PUREVER    : attrib = "PUREVersion";    break;
			default: 
				// Used only for codes outside the switch: key "JCB_VER" maps to a parameter name,
				// and any other key or a null key leaves attrib empty.
				if (key != null && !key.isEmpty()){
					switch (key){
						case "JCB_VER": attrib = "JCBVersion"; break;
						default: break;
					}
				}
				break;
		}// switch (PP_attrib)

		try {
			// An empty attrib skips the remote lookup, so unmatched codes return "".
			if (!attrib.isEmpty())
				infoValue[0] = SunmiPayKernel.getInstance().mBasicOptV2.getSysParam(attrib);

			SYSLog.show("</getInfo - info = [%d] - Prop = [%s] - Value = [%s]>",
			        PP_attrib,(key != null ? key : "NONE"),infoValue[0]);
		} catch (RemoteException e) {
			e.printStackTrace();
			SYSLog.show("</getInfo - info = [%d] - Prop = [%s] - Exception>",PP_attrib,(key != null ? key : "NONE"));
		}
		return infoValue[0];
    }

	private static class SYSLog {

        private static StringBuilder logLevel = new StringBuilder();

        private static String logTag = "SYSINFO-JAVA";

		protected static void show(String func,Object... args) {
        }

        protected static void showHex(String aCmd, byte[] src, int len){
        }

        /**
         * '-' removes one leading character, so each '-' needs a prior '+'; on an empty builder
         * deleteCharAt throws.
         */
        static void setLevel(char cl) {
            if (cl == '+')
                logLevel.append('\t');

            if (cl == '-')
                logLevel.deleteCharAt(0);
        }

        /**
         * Same conversion as the other log helpers: two uppercase hex digits per byte,
         * zero-padded.
         */
        private static String bytes2HexStr(byte[] b) {
            StringBuilder ret = new StringBuilder();

            for (byte value : b) {
                String s = Integer.toHexString(value & 0xFF);
                if (s.length() == 1)
                    ret.append("0");
                ret.append(s);
            }

            return ret.toString().toUpperCase();
        }

	}
}
