/*
 * Passes the result of an app status update, received as a broadcast, to one static listener. An
 * update-complete broadcast carries either an error extra or four merchant and terminal strings.
 * The matching listener method is called once, after which the listener is cleared and must be set
 * again.
 */
package br.com.quaneren.posmp_api.store;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class StoreBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "StoreBroadcastReceiver";
    private static final String ACTION_UPDATE_STATUS_COMPLETE = "br.com.marketPlace.Receivers.AppStatusReceiver.action.UPDATE_STATUS_COMPLETE";
    private static final String EXTRA_ERROR = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.ERROR";
    private static final String EXTRA_MERCHANT_NAME = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.MERCHANT_NAME";
    private static final String EXTRA_MERCHANT_DOCUMENT_NUMBER = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.MERCHANT_DOCUMENT_NUMBER";
    private static final String EXTRA_SERIAL_NUMBER = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.SERIAL_NUMBER";
    private static final String EXTRA_LOGIC_NUMBER = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.LOGIC_NUMBER";

    public interface OnAppStatusReceivedListener {
        void onAppStatusUpdateComplete(String merchantName, String merchantDocumentNumber,
                                       String serialNumber, String logicNumber);

        void onAppStatusUpdateError(String error);
    }

    /**
     * Names this receiver's class inside the given package; the class name is a fixed string, so
     * it must change if this class is moved or renamed.
     */
    public static ComponentName getComponentName(final String packageName) {
        return new ComponentName(packageName, "br.com.quaneren.posmp_api.store.StoreBroadcastReceiver");
    }

    /**
     * Static, so it is shared by all instances of this receiver; setting it replaces any previous
     * listener.
     */
    private static OnAppStatusReceivedListener onAppStatusReceivedListener;

    public static void setAppStatusReceivedListener(
            OnAppStatusReceivedListener onAppStatusReceivedListener
    ) {
        StoreBroadcastReceiver.onAppStatusReceivedListener = onAppStatusReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        if (intent.getAction() == null)
            return;

        // Any other action is ignored and leaves the listener in place.
        if (intent.getAction().equals(ACTION_UPDATE_STATUS_COMPLETE)) {
            // The branch depends on whether the error key is present, not on its value, so an
            // error extra set to null still takes the error path; missing merchant extras arrive
            // as null.
            if (!intent.hasExtra(EXTRA_ERROR)) {
                String merchantName = intent.getStringExtra(EXTRA_MERCHANT_NAME);
                String merchantDocumentNumber = intent.getStringExtra(EXTRA_MERCHANT_DOCUMENT_NUMBER);
                String serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER);
                String logicNumber = intent.getStringExtra(EXTRA_LOGIC_NUMBER);

                // With no listener set, the result is dropped; after a delivery the field is
                // cleared, so a second broadcast reaches nobody until a listener is set again.
                if (onAppStatusReceivedListener != null) {
                    onAppStatusReceivedListener.onAppStatusUpdateComplete(merchantName,
                            merchantDocumentNumber, serialNumber, logicNumber);
                    // Free our instance
                    onAppStatusReceivedListener = null;
                }
            } else {
                String error = intent.getStringExtra(EXTRA_ERROR);
                if (onAppStatusReceivedListener != null) {
                    onAppStatusReceivedListener.onAppStatusUpdateError(error);
                    // Free our instance
                    onAppStatusReceivedListener = null;
                }
            }
        }
    }
}
