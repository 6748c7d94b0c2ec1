package com.torterex.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

/**
 * Class to remove some boilerplate for binding to services and to make the 
 * process synchronous and simple for getting to a local binder.
 */
public class SynchronousServiceConnection<S extends Service,T extends IBinder> implements ServiceConnection
{
	private static final String TAG = SynchronousServiceConnection.class.getSimpleName();
    private final Class<S> mClass;
    private CountDownLatch mConnectionLatch;

    /*
	 * Save local state of the service that is specific to how we intend to use
	 * it
	 */
    private T mLocalBinder;

    protected SynchronousServiceConnection(Class<S> serviceClass)
    {
        mClass = serviceClass;
    }

    public void bind(Context context)
    {
        // A new latch on each bind, so getBinder waits for this bind's connection and not an
        // earlier one.
        mConnectionLatch = new CountDownLatch(1);
        final Intent serviceIntent = new Intent(context, mClass);

        // BIND_AUTO_CREATE starts the service if it is not already running.
        if (!context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE))
        {
            // No connection callback will arrive, so release getBinder with no binder.
            mLocalBinder = null;
            mConnectionLatch.countDown();
        }
    }

    public void unbind(Context context)
    {
        try
        {
            // unbindService throws IllegalArgumentException when this connection is not bound.
            // Ignoring it lets unbind be called more than once.
            context.unbindService(this);
        }
        catch (IllegalArgumentException ex)
        {
            // Do nothing
        }
    }

    /**
     * Blocks until onServiceConnected runs. That callback arrives on the main thread, so calling
     * this from the main thread would wait forever.
     */
    protected T getBinder() throws InterruptedException, IllegalStateException
    {
        if (mConnectionLatch == null)
        {
            throw new IllegalStateException("call to bind() is required");
        }

        mConnectionLatch.await();
        return mLocalBinder;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d(TAG, "onServiceConnected," + name.toString());
        // Unchecked cast: T must be the binder type the service returns, or callers get a
        // ClassCastException when they use it.
        mLocalBinder = (T) service;
        mConnectionLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d(TAG, "onServiceDisconnected," + name.toString());
    }
}
