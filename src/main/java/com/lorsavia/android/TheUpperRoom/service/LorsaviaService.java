package com.lorsavia.android.TheUpperRoom.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.TheUpperRoom.service.operations.ImageServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Bound service that runs HTTP operations with two separate concurrency limits, one for JSON
 * operations and one for all others. Each has its own pending queue, active list and lock.
 */
public class LorsaviaService extends Service 
{
	private static final String TAG = "LorsaviaService";

	public class LorsaviaServiceBinder extends Binder
	{
		public LorsaviaService getService() 
		{
	           // Return this service instance so clients can call public methods
	           return LorsaviaService.this;
	    }
	}
	
	// Maximum amount of simultaneous service operation to run at one time.
	private static final int MAX_CONCURRENT_OPERATIONS = 2;
	/**
	 * Each kind of operation gets two slots, so up to four operations can run at once.
	 */
	private static final int MAX_CONCURRENT_JSON_OPERATIONS = 2;
	
	// Thread safe client.
	private static DefaultHttpClient httpClient = getThreadSafeHttpClient();
	
	// Queue for pending operation
	private LinkedList<ServiceOperation> pendingOperations;
	
	// Queue for currently active operations (doing the work)
	private LinkedList<ServiceOperation> activeOperations;
	
	// Queue for pending json operations
	private LinkedList<JSONServiceOperation> pendingJsonOperations;
	
	// Queue for currently active json operations (doing the work)
	private LinkedList<JSONServiceOperation> activeJsonOperations;
	
	// Locks guarding the operation lists.
	private final Object operationLock = new Object();
	private final Object jsonOperationLock = new Object();
	
	// Binder used by activities.
	private final IBinder binder = new LorsaviaServiceBinder();
	
	/**
	 * Builds a thread-safe HTTP client.
	 * 
	 * @return New HTTPClient.
	 */
	public static DefaultHttpClient getThreadSafeHttpClient() {

		//Empty parameters.
	    BasicHttpParams params = new BasicHttpParams();

	    // Default ports are 80 for plain HTTP and 443 for TLS.
	    SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	    //60 sec socket timeout
	    HttpConnectionParams.setSoTimeout(params, 60000);

	    // Connecting times out after 3 seconds, while reads wait up to 60 seconds.
	    HttpConnectionParams.setConnectionTimeout(params, 3000);
	    HttpConnectionParams.setStaleCheckingEnabled(params, true);
	    
	    //specific buffer size for this device model
	    if ( (Build.MODEL.equalsIgnoreCase("ARD6400L"))
	    	&& (Build.PRODUCT.equalsIgnoreCase("htc_mecha")) )
	    {
	    	// The 8 KB buffer applies only to this one model and product pair; other devices keep
	    	// the library default.
	    	HttpConnectionParams.setSocketBufferSize(params, 8192);
	    }

	    ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, registry);

	    return new DefaultHttpClient(mgr, params);
	  }
	

	/**
	 * Replaces the shared client for operations started afterwards; operations already running
	 * keep the old one.
	 */
	public static void refreshHttpClient() 
	{
		httpClient = getThreadSafeHttpClient();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Initialize the queue and active list.
		activeOperations = new LinkedList<ServiceOperation>();
		// The lists exist only after onCreate; queueing calls made before that would throw.
		activeJsonOperations = new LinkedList<JSONServiceOperation>();

		pendingOperations = new LinkedList<ServiceOperation>();
		pendingJsonOperations = new LinkedList<JSONServiceOperation>();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}
	
	
	/**
	 * The requester is recorded by its toString value, which is the key cancelRequests later
	 * matches on. A null requester throws here unless assertions are enabled.
	 */
	public void addOperationToQueue(ServiceOperation operation,
								    Object requester) 
	{	
		// Add the service requester.
		assert requester != null : "Service requester should not be null";
		
		// Call an alternate method if this is a JSON operation.
		if (operation instanceof JSONServiceOperation)
		{
			addJsonOperationToQueue((JSONServiceOperation)operation, requester);
		}
		else
		{
			operation.setRequester(requester.toString());
			
			// Add the operation to the queue, but first check if the max active are running.
			synchronized (operationLock) {
				// While a slot is free the operation starts at once, inside the lock; otherwise it
				// waits in FIFO order.
				if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {

					// Perform the operation
					startOperation(operation);

				} else {

					// Add to the queue.
					pendingOperations.add(operation);

				}
			}
		}
	}
	
	/**
	 * Same as addOperationToQueue, except that a waiting operation goes to the head of the pending
	 * list, so the most recent front-queued operation runs next.
	 */
	public void addOperationToFrontOfQueue(ServiceOperation operation, Object requester) 
	{	
		// Add the service requester.
		assert requester != null : "Service requester should not be null";
		
		// Call an alternate method if this is a JSON operation.
		if (operation instanceof JSONServiceOperation)
		{
			addJsonOperationToFrontOfQueue((JSONServiceOperation)operation, requester);
		}
		else
		{
			operation.setRequester(requester.toString());
			
			// Add the operation to the queue, but first check if the max active are running.
			synchronized (operationLock) {
				if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {

					// Perform the operation
					startOperation(operation);

				} else {

					// Add to the queue.
					if (pendingOperations.size() > 0)
					{
						// Both branches end with the operation first in the list; the size check
						// changes nothing.
						pendingOperations.add(0, operation);
					}
					else
					{
						pendingOperations.add(operation);
					}
				}
			}
		}
	}
	
	public void addJsonOperationToQueue(JSONServiceOperation operation, Object requester)
	{
		// Add the service requester.
		assert requester != null : "Service requester should not be null";
		operation.setRequester(requester.toString());
		
		// Add the operation to the queue, but first check if the max active are running.
		synchronized (jsonOperationLock) {
			if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) 
			{

				// Perform the operation
				startJsonOperation(operation);

			} 
			else 
			{
	
				// Add to the queue.
				pendingJsonOperations.add(operation);
	
			}
		}
	}
	public void addJsonOperationToFrontOfQueue(JSONServiceOperation operation, Object requester)
	{
		// Add the service requester.
		assert requester != null : "Service requester should not be null";
		operation.setRequester(requester.toString());
		
		// Add the operation to the queue, but first check if the max active are running.
		synchronized (jsonOperationLock) {
			if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) 
			{

				// Perform the operation
				startJsonOperation(operation);

			} 
			else 
			{
	
				// Add to the queue.
				if (pendingJsonOperations.size() > 0)
				{
					pendingJsonOperations.add(0, operation);
				} 
				else 
				{
					pendingJsonOperations.add(operation);
				}
			}
		}
	}
	
	private void startOperation(ServiceOperation operation) 
	{
		// Add to the active list.
		activeOperations.add(operation);

		operation.setHttpClient(httpClient);
		operation.startOperation();
	}
	
	/**
	 * The lock is taken again here. Java locks are reentrant, so calling this from inside the add
	 * and end paths is fine.
	 */
	private void startJsonOperation(JSONServiceOperation operation)
	{
		synchronized (jsonOperationLock)
		{
			// Add to the active list.
			activeJsonOperations.add(operation);
	
			operation.setHttpClient(httpClient);
			operation.startOperation();
		}
	}


    /**
     * Operations must call this when they finish. Otherwise their slot is never freed and pending
     * work stalls once the limit is reached.
     */
    public void operationEnded(ServiceOperation operation)
    {
        if (operation instanceof JSONServiceOperation)
        {
            jsonOperationEnded((JSONServiceOperation) operation);
        }
        else
        {
            // Remove from the active list
            synchronized (operationLock)
            {
                // remove uses equals; an operation that is not in the list is ignored, but it
                // still triggers a start attempt.
                activeOperations.remove(operation);
                // Check for another operation to run
                startNextOperation();
            }
        }
    }	

	public void jsonOperationEnded(JSONServiceOperation operation)
	{
		// Remove from the active list
		synchronized (jsonOperationLock)
		{
			activeJsonOperations.remove(operation);
			// Check for another operation to run
			startNextJsonOperation();
		}
	}
	
	/**
	 * At most one pending operation starts per ended operation. The caller must hold
	 * operationLock.
	 */
	private void startNextOperation() 
	{
		// If there are more queued, run one of them
		if (pendingOperations.size() > 0 && activeOperations.size() < MAX_CONCURRENT_OPERATIONS)
		{
			startOperation(pendingOperations.removeFirst());
		}
	}

	private void startNextJsonOperation()
	{
		// If there are more queued, run one of them
		if (pendingJsonOperations.size() > 0 && activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS)
		{
			startJsonOperation(pendingJsonOperations.removeFirst());
		}
	}
	
	/**
	 * Matches operations by the requester's toString value. Pending operations are removed only
	 * when stopOperation returns true. Active operations are only told to stop, and they leave the
	 * list through operationEnded.
	 */
	public void cancelRequests(Object requester) 
	{
		String requesterString = requester.toString();
		
		synchronized (operationLock) {

			try {
				LinkedList<ServiceOperation> cancelledOperations = new LinkedList<ServiceOperation>();

				for (ServiceOperation operation : pendingOperations) {
					
					Object operRequester = operation.getRequester();
					
					// If the requester made the request, stop it.
					if (operRequester != null && operRequester.equals(requesterString)) {
						
						if (operation.stopOperation())
						{
							cancelledOperations.add(operation);
						}
					}

				}

				// Removal is done after the loop because removing while iterating the LinkedList
				// would throw ConcurrentModificationException.
				pendingOperations.removeAll(cancelledOperations);
				
				for (ServiceOperation operation : activeOperations) {

					Object operRequester = operation.getRequester();
					
					// If the requester made the request, stop it.
					if (operRequester != null && operRequester.equals(requesterString)) {
						
						operation.stopOperation();
					} 
				}

			} catch (Exception e) {
	
			}
		}	
		
		synchronized (jsonOperationLock) {

			try {
				LinkedList<JSONServiceOperation> cancelledOperations = new LinkedList<JSONServiceOperation>();

				for (JSONServiceOperation operation : pendingJsonOperations) {
					
					Object operRequester = operation.getRequester();
					
					// If the requester made the request, stop it.
					if (operRequester != null && operRequester.equals(requesterString)) {
						
						if (operation.stopOperation())
						{
							cancelledOperations.add(operation);
						}
					}

				}

				pendingJsonOperations.removeAll(cancelledOperations);
				
				for (JSONServiceOperation operation : activeJsonOperations) {

					Object operRequester = operation.getRequester();
					
					// If the requester made the request, stop it.
					if (operRequester != null && operRequester.equals(requesterString)) {
						
						operation.stopOperation();
					} 
				}

			} 
			catch (Exception e) 
			{
	
			}
		}	
	}

	/**
	 * Only image operations for this exact URL with returnData set are affected; operations that
	 * only cache are left running. A null operation URL throws and ends the pass.
	 */
	public void cancelImageRequests(String url) 
	{							
		synchronized (operationLock) {

			try {
				LinkedList<ServiceOperation> cancelledOperations = new LinkedList<ServiceOperation>();

				for (ServiceOperation operation : pendingOperations) {
					
					// All we care about are image operations for this url that
					// have a return data request.
					if (operation instanceof ImageServiceOperation 
						&& operation.getUrl().equals(url)
						&& ((ImageServiceOperation)operation).isReturnData())
					{
						if (operation.stopOperation())
						{
							cancelledOperations.add(operation);							
						}
					}

				}

				pendingOperations.removeAll(cancelledOperations);
				
				for (ServiceOperation operation : activeOperations) {

					// All we care about are image operations for this url that
					// have a return data request.
					if (operation instanceof ImageServiceOperation 
						&& operation.getUrl().equals(url)
						&& ((ImageServiceOperation)operation).isReturnData()) 
					{
						operation.stopOperation();
					} 
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}	

	/**
	 * @return the httpClient
	 */
	public static HttpClient getHttpClient() {
		return httpClient;
	}
	
}
