package com.lorsavia.android.TheUpperRoom.service.handlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;
import com.lorsavia.android.TheUpperRoom.widgets.WSCompoundImageView;

/**
 * Collects the images of one load of a WSCompoundImageView. When all have arrived it draws them
 * side by side, each in its share of the width, into one bitmap of the total size and shows it.
 * Results for a load that is no longer the view's current one are dropped.
 */
public class CompoundImageServiceHandler extends Handler
{
    public long handlerId;

    private final WSCompoundImageView view;
    private final ImageServiceDelegate delegate;
    private final Bitmap[] images;
    private int totalWidth;
    private int totalHeight;

    public CompoundImageServiceHandler(WSCompoundImageView view, ImageServiceDelegate delegate)
    {
        // Main looper, so the view is drawn on the UI thread.
        super(Looper.getMainLooper());
        this.view = view;
        this.delegate = delegate;
        this.images = new Bitmap[view.getImageUrls().size()];
    }

    @Override
    public void handleMessage(Message message)
    {
        // A load replaced since this handler was made gives the view a new id, and its results are
        // dropped.
        if (handlerId != view.getHandlerId())
            return;
        Bundle data = message.getData();
        String url = data.getString(ServiceOperation.PAYLOAD);
        if (data.getInt(ServiceOperation.STATUS) != 0)
        {
            delegate.didFailLoadingImage(url, view);
            return;
        }
        // message.what is the image's index in the view's url list.
        images[message.what] = (Bitmap) message.obj;
        // Draws only once every slot is filled. A failed image is reported and leaves its slot
        // empty, so that load does not draw.
        for (Bitmap image : images)
        {
            if (image == null)
                return;
        }
        // setTotalWidth and setTotalHeight must hold positive sizes before the last image arrives.
        Bitmap compound = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(compound);
        // The share is an integer: 3 images in 100 px get 33 each and end at 99, so the last
        // column stays transparent.
        int share = totalWidth / images.length;
        for (int i = 0; i < images.length; i++)
            canvas.drawBitmap(images[i], null, new Rect(i * share, 0, (i + 1) * share, totalHeight), null);
        view.showImage(compound);
        delegate.didFinishLoadingImage(url, view);
    }

    public int getTotalWidth()
    {
        return totalWidth;
    }

    public void setTotalWidth(int totalWidth)
    {
        this.totalWidth = totalWidth;
    }

    public int getTotalHeight()
    {
        return totalHeight;
    }

    public void setTotalHeight(int totalHeight)
    {
        this.totalHeight = totalHeight;
    }
}
