package com.lorsavia.android.TheUpperRoom.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;

/**
 * Binds an activity to LorsaviaService and forwards connect and disconnect events to a delegate.
 */
public class ServiceConnectionHelper
{
	Activity activity;
	
	ServiceDelegate delegate;
	
	boolean serviceIsBound = false;
	boolean unbindRequested = false;
	LorsaviaService lorsaviaService;
	
	public ServiceConnectionHelper(Activity activity)
	{
		this.activity = activity;
		
		// If the activity is not a ServiceDelegate, delegate stays null and the connection
		// callbacks will throw.
		if (activity instanceof ServiceDelegate)
		{
			this.delegate = (ServiceDelegate) activity;
		}
	}
	
	public ServiceConnectionHelper(Activity activity, ServiceDelegate delegate)
	{
		this.activity = activity;
		this.delegate = delegate;
	}
	
	public void doBindService()
	{
		// Binding happens on a separate thread, so the service is not available when this method
		// returns; wait for serviceConnected.
		Thread connThread = new Thread()
		{
			public void run()
	        {
				
				// The application context is used so the binding is not tied to the activity
				// context. Unbinding must use the same context.
				activity.getApplicationContext().bindService(
							new Intent(activity, LorsaviaService.class),
							serviceConnection,
							Context.BIND_AUTO_CREATE);
	        }
		};
		connThread.start();
	}

	public void doUnbindService() 
	{
		// Before onServiceConnected has run, the bound flag is false; the binding is then released
		// when it connects.
		unbindRequested = true;
		if (serviceIsBound) 
		{

			activity.getApplicationContext().unbindService(serviceConnection);
			serviceIsBound = false;
		}
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() 
    {
		/**
		 * Service connected callback
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) 
		{
			if (unbindRequested)
			{
				activity.getApplicationContext().unbindService(serviceConnection);
				return;
			}

			lorsaviaService = ((LorsaviaService.LorsaviaServiceBinder) iBinder).getService();
			
			// Mark the service as bound once it was obtained.
			if (lorsaviaService != null) 
			{
				serviceIsBound = true;
			}
			
			// The service is pushed into LorsaviaActivity even when it is null.
			if (activity instanceof LorsaviaActivity)
			{
				((LorsaviaActivity)activity).setLorsaviaService(lorsaviaService);
			}

			delegate.serviceConnected();
		}

		/**
		 * Service disconnected callback
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			lorsaviaService = null;
			
			if (activity instanceof LorsaviaActivity)
			{
				((LorsaviaActivity)activity).setLorsaviaService(null);
			}

			delegate.serviceDisconnected();
		}
	};

	public boolean isServiceIsBound() {
		return serviceIsBound;
	}

	public void setServiceIsBound(boolean serviceIsBound) {
		this.serviceIsBound = serviceIsBound;
	}

	public LorsaviaService getLorsaviaService() {
		return lorsaviaService;
	}

	public void setLorsaviaService(LorsaviaService lorsaviaService) {
		this.lorsaviaService = lorsaviaService;
	}	
}
