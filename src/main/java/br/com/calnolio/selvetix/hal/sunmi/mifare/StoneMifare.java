/*
 * Implements the Mifare card API on the Sunmi pay service's read-card interface (ReadCardOptV2),
 * using one lazily created instance per process. Every hardware call first goes through
 * checkVariable, which reconnects the service if needed and re-reads the read-card handle.
 * detectCards starts a MIFARE card check and then blocks, polling volatile flags that the
 * check-card callback sets from the service's thread. authenticateSector sets a flag that each
 * block operation requires, and blocks are addressed as sector * 4 + block. Failures become
 * negative codes: -60 for detection, -63 for authentication or service, -64 for sector, -65 for
 * block and -66 for card operations.
 */
package br.com.calnolio.selvetix.hal.sunmi.mifare;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.mifare.Mifare;
import br.com.calnolio.selvetix.hal.api.mifare.MifareCardCallback;
import br.com.calnolio.selvetix.hal.api.mifare.MifareKeyType;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunmi.paylib.SunmiPayKernel;

public class StoneMifare extends Mifare {

	private static final Logger logger = LoggerFactory.getLogger(StoneMifare.class);

	/**
	 * Created by getInstance. The params map only matters on the first call, because later calls
	 * return the existing object.
	 */
	private static StoneMifare INSTANCE;
	/**
	 * The three volatile fields below are written by mCheckCardCallback on the service's thread
	 * and read by the polling loop in detectCards. -1 in mCheckCardError means no error.
	 */
	private volatile boolean mCardPresent = false;
	private volatile int mCheckCardError = -1;
	private volatile String mUuidCheckCard;
	/**
	 * Set by cancelDetection so that detectCards stops polling and returns without calling its
	 * callback.
	 */
	private volatile boolean mMifareSearchCanceled = false;
	/**
	 * Set by authenticateSector and checked by checkConditions. Only a failed authentication
	 * clears it; starting a new detection does not.
	 */
	private boolean mAuthenticated;
	/**
	 * Replaced on every checkVariable call, so it always holds the handle that the kernel exposes
	 * at that moment.
	 */
	private ReadCardOptV2 mReadcardOptV2 = null;
	private Context mContext;

	/**
	 * Connects with argument false when no service is connected. checkVariable reconnects with
	 * true.
	 */
	private StoneMifare(Map<String, ?> params) {
		super(params);
		mContext = (Context) params.get("KEY_CONTEXT");
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(false);
        }
	}

	public static StoneMifare getInstance(Map<String, ?> params) {
		if (INSTANCE == null) {
			synchronized (StoneMifare.class) {
				if (INSTANCE == null) {
					INSTANCE = new StoneMifare(params);
				}
			}
		}
		return INSTANCE;
	}

	@Override
	public int authenticateSector(MifareKeyType keyType, byte[] key, byte sector) {
		if (!checkVariable())
			return -63;

		int type = 0;
		try {
			if (MifareKeyType.TypeA == keyType)
				type = 0;
			else
				type = 1;

			if (mReadcardOptV2.mifareAuth(type, sector * 4, key) < 0) {
				mAuthenticated = false;
				return -63;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mAuthenticated = false;
			return -63;
		}

		mAuthenticated = true;
		return 0;
	}

	@Override
	public int backupBlock(byte sector, byte block, byte backupBlock) {
		// Both block and backupBlock must be in 0..3 before anything is read. The 16 bytes are
		// copied inside the same sector; for sector 3, block 1 to block 2 copies absolute block 13
		// to 14.
		int erro = checkConditions(sector, block, backupBlock);
		if (erro != 0)
			return erro;

		byte[] data = new byte[16];
		erro = readBlock(sector, block, data);
		if (erro < 0) {
			return erro;
		}

		return writeBlock(sector, backupBlock, data);
	}

	@Override
	public int activateCard() {
		return 0;
	}

	@Override
	public void cancelDetection() {
		if (!checkVariable()) {
			return;

		}

		try {
			mReadcardOptV2.cancelCheckCard();
			mMifareSearchCanceled = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int decrementValue(byte sector, byte block, byte value) {
		int erro = checkConditions(sector, block, block);
		if (erro != 0) {
			return erro;
		}

		byte[] valueBuf = { value, 0, 0, 0 };
		int retorno = -1;
		int nBlock = sector * 4 + block;

		try {
			retorno = mReadcardOptV2.mifareDecValue(nBlock, valueBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -66;
		}

		if (retorno == 0)
			return 0;
		else
			return -66;
	}

	@Override
	public void detectCards(MifareCardCallback callback) {
		try {

			if (!checkVariable()) {
				callback.onError(mCheckCardError);
				return;

			}

			synchronized (this) {
				// The flags must be reset before checkCard starts, otherwise a result or cancel
				// from an earlier search would end this loop at once.
				mMifareSearchCanceled = false;
				mCardPresent = false;
				mCheckCardError = -1;

				Log.d("MIFARE", "Detect will start");
				int cardType = AidlConstants.CardType.MIFARE.getValue();
				mReadcardOptV2.checkCard(cardType, mCheckCardCallback, 60);
				Log.d("MIFARE", "Detect started");

				// Poll until the card callback reports a card, an error, or the search is canceled
				while (true) {
					if (mCardPresent == true) {
						break;
					}

					if (mCheckCardError != -1) {
						callback.onError(mCheckCardError);
						return;
					}

					if (mMifareSearchCanceled == true) {
						return;
					}
					try {
						// Polls every 10 ms; an interrupt cancels the search and ends polling.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						mReadcardOptV2.cancelCheckCard();
						return;
					}

				}

				// The service reports the UID as hex text. A null UID makes hexStr2Bytes throw,
				// and the outer catch turns that into onError(-60).
				callback.onSuccess(hexStr2Bytes(mUuidCheckCard));

			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Nested so that an exception from the caller's own onError handler does not
				// escape detectCards.
				callback.onError(-60);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Only findRFCard and the two error methods change state. Magnetic-stripe and contact-card
	 * results are ignored, so the poll keeps waiting.
	 */
	private CheckCardCallbackV2 mCheckCardCallback = new CheckCardCallbackV2.Stub() {

		@Override
		public void findRFCard(String uuid) throws RemoteException {
			mUuidCheckCard = uuid;
			mCardPresent = true;

		}

		@Override
		public void onError(int code, String message) throws RemoteException {
			// The service's own code and message are dropped, and every error becomes -60.
			mCheckCardError = -60;

		}

		@Override
		public void findMagCard(Bundle info) throws RemoteException {

		}

		@Override
		public void findICCard(String atr) throws RemoteException {

		}

		@Override
		public void findRFCardEx(Bundle cardInfo) throws RemoteException {

		}

		@Override
		public void findICCardEx(Bundle cardInfo) throws RemoteException {

		}

		@Override
		public void onErrorEx(Bundle error) throws RemoteException {
			mCheckCardError = -60;

		}

	};

	@Override
	public int incrementValue(byte sector, byte block, byte value) {
		int erro = checkConditions(sector, block, block);
		if (erro != 0) {
			return erro;
		}

		byte[] valueBuf = { value, 0, 0, 0 };
		int retorno = -1;
		int nBlock = sector * 4 + block;

		try {
			retorno = mReadcardOptV2.mifareIncValue(nBlock, valueBuf);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -66;
		}

		if (retorno == 0)
			return 0;
		else
			return -66;
	}

	@Override
	public void powerOff() {
		if (!checkVariable()) {
			return;
		}

		try {
			mReadcardOptV2.cardOff(AidlConstants.CardType.MIFARE.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int readBlock(byte sector, byte block, byte[] buffer) {
		int erro = checkConditions(sector, block, (byte) 0);
		if (erro != 0) {
			return erro;
		}

		int retorno = -1;
		int nBlock = sector * 4 + block;

		try {
			retorno = mReadcardOptV2.mifareReadBlock(nBlock, buffer);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -66;
		}

		if (retorno == 16)
			return 0;
		else
			return -66;
	}

	@Override
	public int writeBlock(byte sector, byte block, byte[] buffer) {
		int erro = checkConditions(sector, block, (byte) 0);
		if (erro != 0) {
			return erro;
		}

		int retorno = -1;
		int nBlock = sector * 4 + block;

		try {
			retorno = mReadcardOptV2.mifareWriteBlock(nBlock, buffer);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -66;
		}

		if (retorno == 0)
			return 0;
		else
			return -66;
	}

	@Override
	public int restoreBlock(byte sector, byte block, byte blockRestore) {
		return backupBlock(sector, block, blockRestore);
	}

	/**
	 * Returns false only when the kernel exposes no read-card handle after the connection attempt.
	 */
	private boolean checkVariable() {
        SunmiKernel.getInstance().setContext(mContext);

        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }
        mReadcardOptV2 = SunmiPayKernel.getInstance().mReadCardOptV2;
		if (mReadcardOptV2 == null)
			return false;
		else
			return true;
	}

	/**
	 * The checks run in order: block, then backupBlock, each in 0..3 (-65); then a negative sector
	 * (-64); then authentication and service availability (-63).
	 */
	private int checkConditions(byte sector, byte block, byte backupBlock) {
		if (block > 3 || block < 0)
			return -65;
		if (backupBlock > 3 || backupBlock < 0)
			return -65;
		if (sector < 0)
			return -64;
		if (mAuthenticated == false)
			return -63;
		if (checkVariable() == false)
			return -63;
		return 0;
	}

	/**
	 * Utility method to convert a hexadecimal string to a byte array.
	 *
	 * @param hexString
	 *            the hex string
	 * @return the converted byte array
	 */
	protected static byte[] hexStr2Bytes(String hexString) {
		hexString = hexString.toLowerCase(Locale.getDefault());
		int length = hexString.length();
		byte[] rawData = new byte[length >> 1];
		int tempInt = 0;
		// Each output byte takes two input chars, high nibble first, so "1a2B" gives {0x1A, 0x2B}.
		// The loop returns once tempInt passes the end of the string.
		for (int i = 0; i < length; i++) {
			if (tempInt > hexString.length() - 1) {
				return rawData;
			}
			rawData[i] = (byte) ((byte) (Character.digit(hexString.charAt(tempInt), 16) & 0xFF) << 4
					| (byte) (Character.digit(hexString.charAt(tempInt + 1), 16) & 0xFF));
			tempInt += 2;
		}
		return rawData;
	}

	/**
	 * Utility method to convert a byte array to an uppercase hexadecimal string.
	 * Returns an empty string for null input.
	 *
	 * @param data
	 *            the byte array
	 * @return the converted hexadecimal string
	 */
	protected static String bytes2HexStr(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : data) {
			String hv = Integer.toHexString(b & 0xFF);
			// Pads single-digit values, so {0x0A, 0xFF} becomes "0AFF".
			if (hv.length() == 1) {
				stringBuilder.append("0");
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase(Locale.getDefault());
	}
}
