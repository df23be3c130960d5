/*
 * Connects once to a remote binder-pool service and hands out binders from it by code. getInstance
 * creates the client when no pool is connected, unbinding the previous client first. The
 * constructor binds the service and blocks on a latch until onServiceConnected stores the pool. A
 * death recipient clears the pool and binds again, so getBinder returns null until reconnection
 * finishes.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class BinderPoolClient {

    public static final int INVALID_VALUE = -1;
    private static final String TAG = "BaseBinder";
    private Context context;
    private static BinderPoolClient _instance = null;
    /**
     * Static and shared by all clients; getInstance takes null here as the sign to rebuild the
     * client.
     */
    private static IBinderPool mBinderPool;
    protected boolean connected = false;
    /**
     * A fresh latch of count one for each bind attempt, released once in onServiceConnected.
     */
    private CountDownLatch connectedLatch;

    private ServiceConnection mBinderPoolConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "mBinderPoolConnection onServiceConnected start 1 --->>>");
            mBinderPool = IBinderPool.IBinderPoolStub.asInterface(service);
            Log.e(TAG, "mBinderPoolConnection onServiceConnected start 2 --->>>");
            try {
                Log.e(TAG, "mBinderPoolConnection onServiceConnected start 3 --->>>");
                // Registers the death recipient on the new pool binder; a RemoteException here is
                // only printed, and the latch is still released.
                mBinderPool.asBinder().linkToDeath(mBinderPoolDeathRecipient, 0);
                Log.e(TAG, "mBinderPoolConnection onServiceConnected start 4 --->>>");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            connectedLatch.countDown();
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    // Reconnects to the binder pool service when the remote process dies
    private IBinder.DeathRecipient mBinderPoolDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            mBinderPool.asBinder().unlinkToDeath(mBinderPoolDeathRecipient, 0);
            mBinderPool = null;

            // Reuses the same context and connection object, and blocks this callback until the
            // service connects again.
            connectBinderPoolService();
        }
    };

    public BinderPoolClient() {
    }

    private BinderPoolClient(Context context) {

        this.context = context;
        mBinderPool = null;

        connectBinderPoolService();

    }

    // Binds the service and blocks until onServiceConnected releases the latch
    private synchronized void connectBinderPoolService() {

        connectedLatch = new CountDownLatch(1);
        Intent i = new Intent("wangpos.sdk4.base.service.BinderPoolService");
        i.setPackage("wangpos.sdk4.base");
        context.bindService(i, mBinderPoolConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 1 --->>>");
        try {
            Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 2 --->>>");
            connectedLatch.await();
            Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 3 --->>>");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    protected static BinderPoolClient getInstance(Context context) {

        if (mBinderPool == null) {

            synchronized (BinderPoolClient.class) {

                if (mBinderPool == null) {
                    // Unbinds the old connection so the previous client does not keep a binding
                    // alive beside the new one.
                    if (_instance != null)
                        _instance.context.unbindService(_instance.mBinderPoolConnection);
                    _instance = new BinderPoolClient(context);
                }
            }

        }

        return _instance;

    }

    protected IBinder getBinder(int binderCode) {

        IBinder binder = null;
        // Read once into a local because binderDied can null the static field at any moment.
        IBinderPool binderPool = mBinderPool;

        if (binderPool != null) {

            try {

                binder = binderPool.getBinder(binderCode);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        // Null when the pool is missing or the remote call failed.
        return binder;

    }

}
