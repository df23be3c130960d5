package br.com.quaneren.posmp_api.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Defines a broadcast receiver for the activation status broadcasts.
 * <p/>
 * <ul>
 * <li>{@link #ACTION_ACTIVATION_STARTED}: an activation has started.</li>
 * <li>{@link #ACTION_ACTIVATION_COMPLETE}: an activation has completed.</li>
 * <li>{@link #ACTION_ACTIVATION_INTERRUPTED}: an activation was interrupted, with an error message.</li>
 * </ul>
 * <p/>
 * Each status is forwarded to the registered {@link OnActivationStatusReceivedListener}.
 * This receiver should be registered using {@link #getActivationIntentFilter()} method
 *
 */
public class ActivationStatusReceiver extends BroadcastReceiver
{
    private static final String TAG = "ActivationStatusReceiver";

    /**
     * Broadcast action telling that the activation was completed.
     * Listen to the broadcast using {@link OnActivationStatusReceivedListener#onActivationStatusCompletedReceived()} method
     */
    public static final String ACTION_ACTIVATION_COMPLETE = "br.com.marketPlace.Services.ActivationService.action.ACTIVATION_COMPLETE";

    /**
     * Broadcast action telling that the activation was interrupted. Listen to the broadcast using
     * {@link OnActivationStatusReceivedListener#onActivationInterruptedReceived(String)} method
     */
    public static final String ACTION_ACTIVATION_INTERRUPTED = "br.com.marketPlace.Services.ActivationService.action.ACTIVATION_INTERRUPTED";

    /**
     * BroadCast action telling that an activation has started.
     * <p/>
     * Listen to the broadcast using {@link OnActivationStatusReceivedListener#onActivationStatusStartedReceived()} method
     */
    public static final String ACTION_ACTIVATION_STARTED = "br.com.marketPlace.Services.ActivationService.action.ACTIVATION_STARTED";

    /**
     * Intent extra carrying the error message of an interrupted activation
     */
    public static final String EXTRA_ERROR_MESSAGE = "br.com.marketPlace.Services.ActivationService.extra.ERROR_MESSAGE";

    /**
     * Interface to communicate status of activations using the broadcast that represents this changes:
     * <p/>
     * {@link #ACTION_ACTIVATION_STARTED} {@link #ACTION_ACTIVATION_COMPLETE} {@link #ACTION_ACTIVATION_INTERRUPTED}
     */
    public interface OnActivationStatusReceivedListener
    {
        /**
         * Activation has started
         */
        void onActivationStatusStartedReceived();

        /**
         * Activation interrupted
         * @param activationError error during the activation
         */
        void onActivationInterruptedReceived(String activationError);

        /**
         * Activation has completed
         */
        void onActivationStatusCompletedReceived();
    }

    /**
     * Instance field, so each registered receiver needs its own setListener call. While it is
     * null, statuses are dropped and not queued.
     */
    private OnActivationStatusReceivedListener onActivationStatusReceivedListener;

    /**
     * Intent filter containing all the activation possible statuses to be caught. Any intent that had another
     * action is ignored
     *
     * @return activation status intent filter
     */
    public static IntentFilter getActivationIntentFilter()
    {
        // Holds exactly the three actions handled in onReceive. Registering with it keeps other
        // broadcasts from reaching this receiver.
        IntentFilter storeBroadcastFilter = new IntentFilter();
        storeBroadcastFilter.addAction(ACTION_ACTIVATION_STARTED);
        storeBroadcastFilter.addAction(ACTION_ACTIVATION_COMPLETE);
        storeBroadcastFilter.addAction(ACTION_ACTIVATION_INTERRUPTED);
        return storeBroadcastFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent, a null action, or any action outside the three constants is ignored.
        if(intent != null)
        {
            if(intent.getAction() != null)
            {
                // A switch on a String compares with equals, so actions must match the constants
                // exactly.
                switch (intent.getAction())
                {
                    case ACTION_ACTIVATION_STARTED:
                        if(onActivationStatusReceivedListener != null)
                            onActivationStatusReceivedListener.onActivationStatusStartedReceived();
                        break;
                    case ACTION_ACTIVATION_COMPLETE:
                        if(onActivationStatusReceivedListener != null)
                            onActivationStatusReceivedListener.onActivationStatusCompletedReceived();
                        break;
                    case ACTION_ACTIVATION_INTERRUPTED:
                        // Read before the listener check. It is null when the sender leaves the
                        // extra out.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(onActivationStatusReceivedListener != null)
                            onActivationStatusReceivedListener.onActivationInterruptedReceived(error);
                        break;
                }
            }
        }
    }

    /**
     * Sets the listener notified of the received activation statuses, replacing any previous one.
     *
     * @param onActivationStatusReceivedListener the interface that is going to be notified with the results
     */
    public void setListener(OnActivationStatusReceivedListener onActivationStatusReceivedListener)
    {
        // Accepts null, after which received statuses are dropped.
        this.onActivationStatusReceivedListener = onActivationStatusReceivedListener;
    }
}
