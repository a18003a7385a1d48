/*
 * Builds one picture from several URLs by queuing one image operation per URL, with all of them
 * sharing a CompoundImageServiceHandler. loadImage first cancels pending service requests for
 * every URL. loadImages then caps the target size by orientation, gives each operation an even
 * share of the width, and puts the operations at the front of the service queue. The operations
 * are kept in a list so stopCurrentOperations can stop and clear them.
 */
package com.lorsavia.android.TheUpperRoom.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ImageView;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.CompoundImageServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.ImageServiceOperation;

import java.util.ArrayList;
import java.util.Date;

public class WSCompoundImageView extends WSImageView {
	
	ArrayList<String> imageUrls;
	ArrayList<ImageServiceOperation> operations;
	
	public WSCompoundImageView(Context context, ArrayList<String> urls, LorsaviaService ws,
			boolean loadImage, ImageView.ScaleType scaleType, int maxWidth, int maxHeight) {
		// The base class receives null as its single URL; the URL list is stored after super
		// returns.
		super(context, null, ws, loadImage, scaleType, maxWidth, maxHeight);
		imageUrls = new ArrayList<String>();
		operations = new ArrayList<ImageServiceOperation>();
		imageUrls = urls;
	}
	
	@Override
	public void initialize(Context context, String url) {
		super.initialize(context, null);
	}

	@Override
	public void loadImage(int targetWidth, int targetHeight, boolean useImageCache) {
		
		// Requests still pending for these URLs are cancelled first, so older fetches of the same
		// images do not run alongside the new operations.
		for (String url : imageUrls) {
			service.cancelImageRequests(url);
		}

		loadImages(targetWidth, targetHeight, useImageCache);
	}
	
	public void loadImages(int targetWidth, int targetHeight, boolean useImageCache) {
		if (imageView == null) {
			addImageView(getContext());
		}
		
		CompoundImageServiceHandler handler = new CompoundImageServiceHandler(this, delegate);
		int totalHeight, totalWidth;
		Resources resources = getContext().getResources();
		// In portrait, height is capped by IMAGE_HEIGHT_LIMIT and width by IMAGE_WIDTH_LIMIT. In
		// landscape the two limits swap axes, so the height cap comes from IMAGE_WIDTH_LIMIT.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			totalHeight = Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, targetHeight);
			totalWidth = Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, targetWidth);
			handler.setTotalHeight(totalHeight);
			handler.setTotalWidth(totalWidth);
		} else {
			totalHeight = Math.min(ImageServiceOperation.IMAGE_WIDTH_LIMIT, targetHeight);
			totalWidth = Math.min(ImageServiceOperation.IMAGE_HEIGHT_LIMIT, targetWidth);
			handler.setTotalHeight(totalHeight);
			handler.setTotalWidth(totalWidth);
		}
		// The capped size becomes this view's maxWidth and maxHeight, so the no-argument loadImage
		// and loadImages reuse it later.
		maxHeight = handler.getTotalHeight();
		maxWidth = handler.getTotalWidth();
		
		ArrayList<ImageServiceOperation> newOps = ImageServiceOperation.createCompoundImageOperations(this, service, imageUrls, delegate);
		for (ImageServiceOperation op : newOps) {
			op.setHandler(handler);
			op.imageMaxHeight = handler.getTotalHeight();
			// Each operation gets the full height but an equal share of the width, using integer
			// division. For example, 900 px over three URLs gives 300 each, and 1000 px gives 333.
			// The division runs only inside this loop, so size() is at least 1 there.
			op.imageMaxWidth = handler.getTotalWidth()/newOps.size();
			op.useImageCache = useImageCache;
			service.addOperationToFrontOfQueue(op, getContext());
			operations.add(op);
		}
		
		Date now = new Date();
		// The current time in milliseconds becomes the id shared by this view and the new handler,
		// replacing the id from any earlier load.
		handlerId = now.getTime();
		handler.handlerId = handlerId;
	}
	
	public void loadImages() {
		loadImages(maxWidth, maxHeight, true);
	}

	public void loadImage() {
		loadImage(maxWidth, maxHeight, true);
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	@Override
	public void loadImage(boolean useImageCache) {
		loadImage(maxWidth, maxHeight, useImageCache);
	}

	@Override
	public void stopCurrentOperations() {
		super.stopCurrentOperations();
		// Every operation queued since the last stop is stopped, then the list is cleared so none
		// is stopped twice and the list does not grow across loads.
		for (int i = 0; i < operations.size(); i++) {
			ImageServiceOperation op = operations.get(i);
			op.stopOperation();
		}
		operations.clear();
	}

}
