/*
 * ServiceConnectionHelper calls the connect and disconnect methods, and the other two receive an
 * operation's result together with the caller's service id.
 */
package com.lorsavia.android.TheUpperRoom.service;

import com.lorsavia.webreader.view.data.response.WSBase;

public interface ServiceDelegate 
{
	public void serviceConnected();
	
	public void serviceDisconnected();

	public void didFinishServiceOperation(WSBase operationResult, int serviceId);
	
	public void didFailServiceOperation(WSBase operationResult, int serviceId);
}
