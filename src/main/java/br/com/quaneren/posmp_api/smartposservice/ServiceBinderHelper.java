package br.com.quaneren.posmp_api.smartposservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import br.com.quaneren.posmp_api.PackageResolver;

/**
 * A simple class to manage Service Binding.
 * <p>
 * This class automatically establishes, destroys and retries
 * the connection according to the state of all the {@link BinderCallback} instances.
 * <p>
 * Only instances that whish to work with the bounded service must register a callback to
 * receive a {@link android.os.IBinder} to access it when it's available.
 * <p>
 * 0 instances will cause the service to be unbound.
 * <p>
 * 1 or more instances will cause the service to start the binding, if not already established.
 * Each service has its own binder so its own {@link ServiceBinderHelper} but all of them
 * use the same mechanism of binding. The methods {@link #register} and {@link #unregister} are
 * thread safe, internal synchronization is implemented over the helper instance.
 * <p>
 * The service application package is resolved with {@link PackageResolver#getServicePackage}
 * on every {@link #bind} attempt.
 * <p>
 * This object should be one per service.
 *
 */
public class ServiceBinderHelper
{
    private static final String TAG = "ServiceBinderHelper";

    /**
     * Each service to register requires its {@link #serviceAction} to be discovered and its
     * {@link #serviceClassName} to be bound.
     */
    private final String serviceClassName;

    /**
     * Each service to register requires its {@link #serviceAction} to be discovered and its
     * {@link #serviceClassName} to be bound.
     */
    private final String serviceAction;

    /**
     * List of instances interested in obtain a reference to the {@link #binder} as soon as possible
     */
    private List<BinderCallback> callbacks;

    /**
     * Connection used to bind the service
     */
    private HelperConnection connection;

    /**
     * Binder of the connected service, or null
     */
    private IBinder binder;

    /**
     * Each instance keeps its own callback list and reuses one connection object across all bind
     * attempts.
     */
    ServiceBinderHelper(String serviceAction, String serviceClassName)
    {
        this.serviceAction = serviceAction;
        this.serviceClassName = serviceClassName;

        callbacks = new ArrayList<>();
        connection = new HelperConnection();
        binder = null;
    }

    /**
     * Unbinds the created connection with the specified service
     * <p>
     * <b>Warning:</b> this method is not synchronized please synchronize the object before call
     *
     * @param context context that creates the connection {@link #connection}
     */
    private void unbind(Context context)
    {
        if(connection.context != null)
        {
            context.unbindService(connection);
            connection.setContext(null);
        }
        binder = null;
    }

    /**
     * Unregisters a callback from the helper. If all the call back got
     * unregistered the service is unbound and no more retries are going to be done
     * to obtain the reference of the binder.
     *
     * @param context context used to unbind the service
     * @param callback callback to be unregistered
     */
    void unregister(Context context, BinderCallback callback)
    {
        synchronized (this)
        {
            callbacks.remove(callback);
            // Only the removal that empties the list unbinds the service.
            if(callbacks.size() == 0)
            {
                unbind(context);
            }
        }
    }

    /**
     * Registers a callback for the helper. The first callback starts the binding;
     * later ones receive the current {@link #binder} at once, if there is one.
     *
     * @param context context used to bind the service
     * @param callback callback to be registered
     */
    void register(Context context, BinderCallback callback)
    {
        synchronized (this)
        {
            callbacks.add(callback);

            // The first callback starts the binding and gets the binder later, in
            // onServiceConnected. Later callbacks get the current binder at once, or wait if none
            // is held yet.
            if(callbacks.size() == 1)
            {
                bind(context);
            }
            else if(binder != null)
            {
                callback.onBinderAvailable(binder);
            }
        }
    }

    /**
     * Schedules a retry to obtain the service binder. The current {@link #binder} reference
     * is not changed here.
     * <p>
     * The retry runs on the main looper after 1000 milliseconds, only if callbacks are still
     * registered.
     */
    private void scheduleRetry(Context context)
    {
        // The retry always runs on the main looper, whatever thread scheduled it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The list is checked when the retry fires, so a retry scheduled before the last
                // unregister does nothing.
                synchronized (ServiceBinderHelper.this)
                {
                    if(callbacks.size() > 0)
                    {
                        bind(context);
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Binds the given context to the service through {@link #connection}, using the package
     * resolved at the moment. The {@link #connection} keeps the context when the binding starts.
     * <p>
     * If no package is found or the binding fails, {@link #scheduleRetry(Context)} is called.
     *
     * @param context context used to bind the service
     */
    private void bind(Context context)
    {
        // The package is resolved on every attempt, so a retry picks up a service package that
        // appears after an earlier failure.
        String wpicPackage = PackageResolver.getServicePackage(context);

        if(wpicPackage != null)
        {
            Intent intent = new Intent(serviceAction);
            intent.setClassName(wpicPackage, serviceClassName);

            // The context is saved only after bindService succeeds, so the connection later
            // unbinds and retries through that same context.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            {
                connection.setContext(context);
            }
            else
            {
                // A failed bind retries every 1000 ms for as long as callbacks remain, with no
                // limit on attempts.
                scheduleRetry(context);
            }
        }
        else
        {
            scheduleRetry(context);
        }
    }

    /**
     * Notify in a for-each loop the list of elements inside
     * {@link #callbacks} with the current {@link #binder}, which may be null.
     */
    private void notifyCallbacks()
    {
        // Called with the helper lock held, so every callback runs while the lock is held.
        for(final BinderCallback callbackEl: callbacks)
        {
            callbackEl.onBinderAvailable(binder);
        }
    }

    /**
     * Invoked as soon as a the binder is available
     */
    interface BinderCallback
    {
        void onBinderAvailable(IBinder binder);
    }

    /**
     * Connection that keeps the context of the binding. On connection it hands the binder to
     * the callbacks, or unbinds if none is left. On disconnection it clears the binder, notifies
     * the callbacks and schedules a retry with {@link #scheduleRetry(Context)}.
     */
    private class HelperConnection implements ServiceConnection
    {
        /**
         * Context from the last successful bind, or null once unbound. It is used for unbinding and for retries started
         * by the connection.
         */
        private Context context;

        void setContext(Context context)
        {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            synchronized (ServiceBinderHelper.this)
            {
                Log.i(TAG, "onServiceConnected: " + name);

                // A connection that arrives after every callback has left is unbound at once.
                if(callbacks.size() > 0)
                {
                    binder = service;
                    notifyCallbacks();
                }
                else
                {
                    unbind(context);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (ServiceBinderHelper.this)
            {
                Log.i(TAG, "onServiceDisconnected: " + name);

                if(callbacks.size() > 0)
                {
                    // Callbacks first receive null to signal the loss, then a rebind is scheduled.
                    binder = null;
                    notifyCallbacks();
                    scheduleRetry(context);
                }
            }
        }
    }
}
