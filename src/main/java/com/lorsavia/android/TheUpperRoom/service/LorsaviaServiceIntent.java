package com.lorsavia.android.TheUpperRoom.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * Describes a service request: its id, the delegate, the cache flags and the operation type. The
 * cache and return flags all default to true.
 */
public class LorsaviaServiceIntent extends Intent
{
	public static final String LORSAVIA_EXTRA_URL = "lorsavia:url";
	
	/**
	 * operationType defaults to 0, which is OPERATION_TYPE_JSON, unless it is set.
	 */
	public static final int OPERATION_TYPE_JSON = 0;
	public static final int OPERATION_TYPE_IMAGE = 1;
	
	private int operationType;
	
	private ServiceDelegate delegate;
	private boolean cacheData = true;
	private boolean readFromCache = true;
	private boolean returnData = true;
	private int serviceId;
	
	public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate)
	{
		this.serviceId = serviceId;
		this.delegate = delegate;
	}
	
	/**
	 * putExtras copies the bundle's entries into this intent, so later changes to data are not
	 * reflected here.
	 */
	public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, Bundle data)
	{
		this.serviceId = serviceId;
		this.delegate = delegate;
		this.putExtras(data);
	}
	
	/**
	 * Argument order differs from the other constructors: the delegate comes first here.
	 */
	public LorsaviaServiceIntent(ServiceDelegate delegate, int serviceId, int operationType)
	{
		this.delegate = delegate;
		this.serviceId = serviceId;
		this.operationType = operationType;
	}
	
	public LorsaviaServiceIntent(
			 int serviceId, 
			 ServiceDelegate delegate, 
			 boolean cacheData, 
			 boolean readFromCache, 
			 boolean returnData,
			 Bundle data)
	{
		// data must be non-null, because putExtras(Bundle) reads from it.
		this(serviceId, delegate, data);
		
		this.cacheData = cacheData;
		this.readFromCache = readFromCache;
		this.returnData = returnData;				
	}
	
	public void addData(Bundle data)
	{
		this.putExtras(data);
	}

	/**
	 * @return the delegate
	 */
	public ServiceDelegate getDelegate() {
		return delegate;
	}

	/**
	 * @param delegate the delegate to set
	 */
	public void setDelegate(ServiceDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * @return the cacheData
	 */
	public boolean isCacheData() {
		return cacheData;
	}

	/**
	 * @param cacheData the cacheData to set
	 */
	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}

	/**
	 * @return the readFromCache
	 */
	public boolean isReadFromCache() {
		return readFromCache;
	}

	/**
	 * @param readFromCache the readFromCache to set
	 */
	public void setReadFromCache(boolean readFromCache) {
		this.readFromCache = readFromCache;
	}

	/**
	 * @return the returnData
	 */
	public boolean isReturnData() {
		return returnData;
	}

	/**
	 * @param returnData the returnData to set
	 */
	public void setReturnData(boolean returnData) {
		this.returnData = returnData;
	}

	/**
	 * @return the serviceId
	 */
	public int getServiceId() {
		return serviceId;
	}

	/**
	 * @param serviceId the serviceId to set
	 */
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * @param operationType the operationType to set
	 */
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * @return the operationType
	 */
	public int getOperationType() {
		return operationType;
	}
	
}
