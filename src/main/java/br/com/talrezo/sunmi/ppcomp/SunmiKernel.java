/*
 * Keeps one process-wide connection to the Sunmi pay SDK service and reports how a bind attempt
 * ended. Each connectPayService form calls SunmiPayKernel.initPaySDK with a BCConnectCallback. The
 * callback stores the reported state in a static flag and, when a caller asked to wait, posts
 * SMP_CONNECTED or SMP_NOT_CONNECTED into a one-slot queue. waitConnectionResponse polls that
 * queue for up to 15 seconds and turns the result into a return code. A caller that arrives while
 * a bind is still pending joins the wait instead of starting a second bind. setContext should run
 * before the forms that use the stored context.
 */
package br.com.talrezo.sunmi.ppcomp;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import sunmi.paylib.SunmiPayKernel;

public class SunmiKernel {
	/**
	 * Static context used by setContext, connectPayService(boolean) and the no-argument form; it
	 * stays null until setContext is called.
	 */
	private static Context mContext;
	private static SunmiKernel INSTANCE;	
	private SunmiPayKernel mSMPayKernel;
	/**
	 * Capacity one: it holds at most one connection result, and offer returns false without
	 * blocking when a result is already queued.
	 */
	private ArrayBlockingQueue<Integer> mSyncQ = new ArrayBlockingQueue<>(1);
	/**
	 * Number of threads currently polling in waitConnectionResponse, changed only while holding
	 * the mSyncQ monitor, so a taken result can be handed on to the next waiter.
	 */
	private int mWaiters = 0;
	private BCConnectCallback mConnectCallback;
	/**
	 * Last state reported by the SDK callback; it stays false until onConnectPaySDK first runs.
	 */
	private static boolean mSMPConnected;
	private static final int SMP_NOT_CONNECTED = 0;
	private static final int SMP_CONNECTED = 1;

	private SunmiKernel(){
		mConnectCallback = new BCConnectCallback();
	}

	public void setContext(Context context){
		if (context!=null)
			Log.d("BCSunMi v1.43","SunmiKernel (context != null)");
		else
            Log.d("BCSunMi v1.43","SunmiKernel (context = null)");
        mContext = context;
		// The same context is also handed to PINplug.
		PINplug.setContext(context);
	}
	
	/**
	 * Creates the instance lazily and takes the class lock only while INSTANCE is still null, so
	 * concurrent first callers get one instance.
	 */
	public static SunmiKernel getInstance() {
        if (INSTANCE == null) {
            synchronized (SunmiKernel.class) {
                if (INSTANCE == null) {
                	INSTANCE = new SunmiKernel();
                }
            }
        }
        return INSTANCE;
	}
	
	public SunmiPayKernel getSunMiKernel(){
		return mSMPayKernel;
	}

	public boolean isSMPConnected(){
		Log.d("BCSunMi v1.43","isSMPConnected - ("+mSMPConnected+")");
		return mSMPConnected;
	}

	/**
	 * With fWait true the caller blocks for up to 15 seconds for the bind result; with fWait false
	 * it returns right after initPaySDK. Either way the outcome shows only in the logs and in
	 * isSMPConnected.
	 */
	public void connectPayService(boolean fWait){

		// Blocking for the bind result on the main thread would stall it for up to 15 seconds, so
		// this is refused up front.
		if (fWait&&Looper.getMainLooper().getThread()==Thread.currentThread())
			throw new IllegalStateException("Service Bind will block main thread");
		
		// If a bind is already pending, isWaitingThenBlock makes the callback post its result, and
		// this caller waits on that result instead of calling initPaySDK again.
		if (fWait&&mConnectCallback.isWaitingThenBlock()) {
			int rc = waitConnectionResponse(mContext);
			Log.d("BCSunMi v1.43","connectPayService () - wait()=("+rc+")");
			return;
		}

		// A non-waiting call during a pending bind has nothing to add, so it returns at once.
		if (!fWait&&mConnectCallback.isWaiting())
			return;

		// Holding the instance lock keeps two threads from clearing the queue and starting binds
		// at the same time.
		synchronized(this){
			
			SunmiKernelLog.show("<connectPayService>");
			SunmiKernelLog.setLevel('+');

			SunmiKernelLog.show("connectPayService ##mContext##");
			if (mContext!=null)
				Log.d("BCSunMi v1.43","connectPayService ("+fWait+")(context != null)");
			else
				Log.d("BCSunMi v1.43","connectPayService ("+fWait+")(context = null)");

			mSMPayKernel = SunmiPayKernel.getInstance();

			// No SDK instance means no bind starts and no result is ever posted, so the caller
			// returns with nothing to wait for.
			if (mSMPayKernel==null){
					SunmiKernelLog.show("Fail on SunmiPayKernel.getInstance()");
			        SunmiKernelLog.setLevel('-');
			        SunmiKernelLog.show("<connectPayService>");
					Log.d("BCSunMi v1.43","connectPayService () - (null)->(...)");
					return;
			}

			Log.d("BCSunMi v1.43","connectPayService () - initPaySDK(IN)");
			// Clearing before setWait and initPaySDK drops any result left from an earlier bind,
			// so it can't be taken as this bind's answer. Clearing only after initPaySDK could
			// also wipe a fast callback's result.
			mSyncQ.clear();
			// setWait also marks the bind as pending before initPaySDK runs, so later callers see
			// it and join the wait.
			mConnectCallback.setWait(fWait);
			mSMPayKernel.initPaySDK(mContext, mConnectCallback);
			Log.d("BCSunMi v1.43","connectPayService () - initPaySDK(OUT)");
            if (fWait){
                int rc = waitConnectionResponse(mContext);
                Log.d("BCSunMi v1.43","connectPayService () - wait()=("+rc+")");
            }
            return;
		}
	}
	
	public void connectPayService(){
		connectPayService(true);
	}
	
	/**
	 * This form always waits and returns a code: 0 connected, 40 when no SDK instance is
	 * available, and 41, 42 or 43 from waitConnectionResponse. The given context is used only for
	 * initPaySDK.
	 */
	public int connectPayService(Context context) {
		
        if (mConnectCallback.isWaitingThenBlock()) {
            int rc = waitConnectionResponse(mContext);
            Log.d("BCSunMi v1.43","connectPayService () - wait()=("+rc+")");
            return rc;
        }

        synchronized (this) {
            SunmiKernelLog.show("<connectPayService>");
            SunmiKernelLog.setLevel('+');
            SunmiKernelLog.show("connectPayService ##context##");

            if (context!=null)
    				Log.d("BCSunMi v1.43","connectPayService (context) (context != null)");
    			else
    				Log.d("BCSunMi v1.43","connectPayService (context) (context = null)");

            mSMPayKernel = SunmiPayKernel.getInstance();

            if (mSMPayKernel==null){
    			SunmiKernelLog.show("Fail on SunmiPayKernel.getInstance()");
    	        SunmiKernelLog.setLevel('-');
    	        SunmiKernelLog.show("<connectPayService>");
                Log.d("BCSunMi v1.43","connectPayService (context) - (null)->(40)");
    	        return 40;
    		}

    		Log.d("BCSunMi v1.43","connectPayService (context) - initPaySDK(IN)");
            mSyncQ.clear();
            mConnectCallback.setWait(true);
            mSMPayKernel.initPaySDK(context, mConnectCallback);
    		Log.d("BCSunMi v1.43","connectPayService (context) - initPaySDK(OUT)");
            int rc = waitConnectionResponse(context);
            Log.d("BCSunMi v1.43","connectPayService (context) - wait()=("+rc+")");
            return rc;
        }
	}
	
	/**
	 * gfWait decides whether the result is posted to mSyncQ, and gfIsWaiting marks a bind as
	 * pending. setWait sets both; each SDK callback clears gfIsWaiting.
	 */
	private class BCConnectCallback implements SunmiPayKernel.ConnectCallback {

		private boolean gfWait = false;
		private boolean gfIsWaiting = false;

		public void setWait(boolean fWait){
		   Log.d("BCSunMi v1.43", "ConnectCallback - setWait(" + gfWait + ")->(" + fWait + ")");
		   gfWait = fWait;
           gfIsWaiting = true;
		    return;
		}

        public boolean isWaiting(){
            return gfIsWaiting;
        }

        /**
         * Runs under the callback's monitor, like the two SDK callbacks. Either the bind is still
         * pending and its result will now be posted, or it has already finished and false is
         * returned.
         */
        public boolean isWaitingThenBlock(){
		    synchronized(this){
    		    if (gfIsWaiting)
                    gfWait = true;
                return gfIsWaiting;
            }
        }
		
		@Override
		public void onConnectPaySDK() {
			synchronized(this){
			mSMPConnected = true;
			SunmiKernelLog.show("ConnectCallback - onConnectPaySDK");
			Log.d("BCSunMi v1.43","ConnectCallback - onConnectPaySDK("+gfWait+")");
			// With gfWait false nobody is polling, so the state goes only into mSMPConnected.
			if (gfWait)
		    	mSyncQ.offer(SMP_CONNECTED);
            gfIsWaiting = false;
			}
		}

		@Override
		public void onDisconnectPaySDK() {
			synchronized(this){
			mSMPConnected = false;
			SunmiKernelLog.show("ConnectCallback - onDisconnectPaySDK");
			Log.d("BCSunMi v1.43","ConnectCallback - onDisconnectPaySDK("+gfWait+")");
			if (gfWait)
		    	mSyncQ.offer(SMP_NOT_CONNECTED);
            gfIsWaiting = false;
			}
		}
	}
	
	// Returns 0 when connected, 41 when not connected, 42 on timeout and 43 when interrupted
	private int waitConnectionResponse(Context context){
    	
    	// Stays -1 when the poll times out, which leads to the timeout branch and 42.
    	int cbMsg = -1;
    	
		try {
			Integer vCbMsg = null;
			// Counting this thread before polling lets the finally block see whether other threads
			// are still waiting on the same bind.
			synchronized (mSyncQ) { mWaiters++; }
			try {
				vCbMsg = mSyncQ.poll(15L,
											 TimeUnit.SECONDS);
			} finally {
				synchronized (mSyncQ) {
					mWaiters--;
					// Hands the result on to the next waiter. For example, with two callers
					// waiting on one bind, the first takes SMP_CONNECTED and sees mWaiters at 1
					// after its decrement, so it offers the value back. The second takes it, sees
					// 0, and leaves the queue empty.
					if (vCbMsg != null && mWaiters > 0)
						mSyncQ.offer(vCbMsg);
				}
			}
			if (vCbMsg != null)
				cbMsg = vCbMsg.intValue();
			if (cbMsg==SMP_NOT_CONNECTED){
				SunmiKernelLog.show("SunmiPayKernel Not Connected");
				SunmiKernelLog.setLevel('-');
				SunmiKernelLog.show("<connectPayService>");
				Log.d("BCSunMi v1.43","waitConnectionResponse (SMP_NOT_CONNECTED)->(41)");
				return 41;
			}
			else
			if (cbMsg!=SMP_CONNECTED){
				SunmiKernelLog.show("SunmiPayKernel Erro - Timeout");
				SunmiKernelLog.setLevel('-');
				SunmiKernelLog.show("<connectPayService>");
				Log.d("BCSunMi v1.43","waitConnectionResponse (...)"+vCbMsg+")->(42)");
				return 42;
			}
			else {
				SunmiKernelLog.show("SunmiPayKernel Connected");
				SunmiKernelLog.setLevel('-');
				SunmiKernelLog.show("<connectPayService>");
				Log.d("BCSunMi v1.43","waitConnectionResponse (SMP_CONNECTED)->(0)");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			SunmiKernelLog.show("SunmiPayKernel - initPaySDK - Exception");
			SunmiKernelLog.setLevel('-');
			SunmiKernelLog.show("<connectPayService>");
			Log.d("BCSunMi v1.43","waitConnectionResponse (exception)");
			return 43;
		}
		Log.d("BCSunMi v1.43","waitConnectionResponse ()->(0)");
		return 0;
	}
	
	/**
	 * Calls destroyPaySDK, then waits up to 5 seconds for the callback's result. It returns 0 on
	 * SMP_NOT_CONNECTED or on an exception, and 40 on SMP_CONNECTED or when nothing arrives. The
	 * callback posts only while gfWait is set; otherwise the poll runs the full 5 seconds and 40
	 * is returned.
	 */
	public int disconnectPayService() {
		int vCbMsg = -1;
        try {
        	Log.d("BCSunMi v1.43","disconnectPayService(destroyPaySDK)...");
            mSMPayKernel.destroyPaySDK();
        	Log.d("BCSunMi v1.43","disconnectPayService(destroyPaySDK)");
            Integer cbMsg = mSyncQ.poll(5L,
            							TimeUnit.SECONDS);
            if (cbMsg != null)
				vCbMsg = cbMsg.intValue();
            if (vCbMsg==SMP_NOT_CONNECTED){
            	Log.d("BCSunMi v1.43","disconnectPayService(SMP_NOT_CONNECTED)");
            }
            else
            if (vCbMsg==SMP_CONNECTED){
                	Log.d("BCSunMi v1.43","disconnectPayService(SMP_CONNECTED)->(40)");
                    return 40;
            }
            else{
                Log.d("BCSunMi v1.43","disconnectPayService(destroyPaySDK)->(40)");
            	return 40;
            }

        } catch (Exception e) {
			e.printStackTrace();
         	Log.d("BCSunMi v1.43","disconnectPayService(destroyPaySDK)(Exception)");
        }
        // Reached only on the 0 paths; the kernel reference stays set whenever 40 is returned.
        mSMPayKernel = null;
		return 0;
	}

	/**
	 * show and showHex have empty bodies, so the log calls here have no effect; setLevel only
	 * keeps the indentation string.
	 */
	private static class SunmiKernelLog {

        private static StringBuilder logLevel = new StringBuilder();

        private static String logTag = "SUNMIKERNEL-JAVA";

        protected static void show(String func, Object... args) {
        }

        protected static void showHex(String aCmd, byte[] src, int len) {
        }

        /**
         * '+' appends one tab and '-' removes one when any are present; any other character
         * changes nothing.
         */
        static void setLevel(char cl) {

            if (cl == '+')
                if (logLevel != null)
                    logLevel.append('\t');

            if (cl == '-')
                if (logLevel != null && logLevel.length() > 0)
                    logLevel.deleteCharAt(0);
        }

        /**
         * Writes each byte as two uppercase hex digits, padding single digits with a leading zero;
         * for example {0x0A, (byte)0xFF} gives "0AFF".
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
