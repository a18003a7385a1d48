/*
 * Callbacks that report whether loading the image with a given GUID into a view succeeded or
 * failed.
 */
package com.lorsavia.android.TheUpperRoom.service;

import com.lorsavia.android.TheUpperRoom.widgets.WSImageView;

public interface ImageServiceDelegate 
{
	public void didFinishLoadingImage(String imageGUID, WSImageView imageView);
	
	public void didFailLoadingImage(String imageGUID, WSImageView imageView);
}
