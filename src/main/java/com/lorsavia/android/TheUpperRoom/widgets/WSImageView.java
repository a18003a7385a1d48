/*
 * Swaps a loading image for an image that an ImageServiceOperation fetches. initialize adds the
 * loading child once, and the first load adds the image child behind it. Each load stops the
 * earlier operation, queues a new one at the front of the service's queue, and gets its result on
 * the main thread through imageHandler, which shows the bitmap and calls the delegate. The service
 * must be set before a load and the delegate before a result arrives.
 */
package com.lorsavia.android.TheUpperRoom.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.ImageServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;

/**
 * Switches from a loading image to an image that the service loads, then tells its delegate.
 */
public class WSImageView extends ViewSwitcher
{
    LorsaviaService service;
    ImageServiceDelegate delegate;
    ImageView imageView;
    /**
     * Read from the static limits when the view is built, so later changes to those limits do not
     * reach existing views.
     */
    int maxWidth = ImageServiceOperation.IMAGE_WIDTH_LIMIT;
    int maxHeight = ImageServiceOperation.IMAGE_HEIGHT_LIMIT;
    long handlerId;
    String url;

    private ImageView loadingImageView;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private ImageServiceOperation operation;

    public WSImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WSImageView(Context context, String url, LorsaviaService service, boolean loadImage,
            ImageView.ScaleType scaleType, int maxWidth, int maxHeight)
    {
        super(context);
        this.service = service;
        this.scaleType = scaleType;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        initialize(context, url);
        // Loads only when asked to and a URL is known; otherwise only the loading image is shown.
        if (loadImage && url != null)
            loadImage(true);
    }

    /**
     * Sets the image URL and adds the loading image, once.
     */
    public void initialize(Context context, String url)
    {
        this.url = url;
        // A second call only replaces the URL, so the loading image is never added twice.
        if (loadingImageView == null)
        {
            loadingImageView = new ImageView(context);
            loadingImageView.setImageResource(R.drawable.icon);
            loadingImageView.setScaleType(ImageView.ScaleType.CENTER);
            addView(loadingImageView);
        }
    }

    /**
     * Each call adds another child; loadImage calls it only while imageView is null.
     */
    public void addImageView(Context context)
    {
        imageView = new ImageView(context);
        imageView.setScaleType(scaleType);
        addView(imageView);
    }

    public void loadImage(String url, boolean useImageCache)
    {
        // Stored first because the new operation and the delegate callbacks read the url field.
        this.url = url;
        loadImage(useImageCache);
    }

    public void loadImage(boolean useImageCache)
    {
        loadImage(maxWidth, maxHeight, useImageCache);
    }

    public void loadImage(int targetWidth, int targetHeight, boolean useImageCache)
    {
        // A stopped operation sends nothing more, so a slow earlier load cannot replace the new
        // image.
        stopCurrentOperations();
        if (imageView == null)
            addImageView(getContext());
        // Position 0 and returnData true, so a message always comes back unless the operation is
        // stopped.
        operation = new ImageServiceOperation(service, url, true, 0);
        operation.imageMaxWidth = targetWidth;
        operation.imageMaxHeight = targetHeight;
        operation.useImageCache = useImageCache;
        operation.setHandler(imageHandler);
        service.addOperationToFrontOfQueue(operation, getContext());
    }

    public void stopCurrentOperations()
    {
        if (operation != null)
            operation.stopOperation();
    }

    public void showImage(Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
        // Switches by index because the loading image is the first child and the image view is
        // added later.
        setDisplayedChild(indexOfChild(imageView));
    }

    /**
     * Tied to the main looper so the view is changed on the UI thread, while the operation runs on
     * its own thread.
     */
    private final Handler imageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            // Status 0 is sent only with a decoded bitmap, so message.obj is non-null here; both
            // branches report the current url field, which a later load may already have changed.
            if (message.getData().getInt(ServiceOperation.STATUS) == 0)
            {
                showImage((Bitmap) message.obj);
                delegate.didFinishLoadingImage(url, WSImageView.this);
            }
            else
            {
                delegate.didFailLoadingImage(url, WSImageView.this);
            }
        }
    };

    public void setScaleType(ImageView.ScaleType scaleType)
    {
        this.scaleType = scaleType;
        // Applied now if the image view exists; otherwise addImageView applies it when the view is
        // created.
        if (imageView != null)
            imageView.setScaleType(scaleType);
    }

    public View getLoadingImageView()
    {
        return loadingImageView;
    }

    public void setService(LorsaviaService service)
    {
        this.service = service;
    }

    public void setDelegate(ImageServiceDelegate delegate)
    {
        this.delegate = delegate;
    }

    public long getHandlerId()
    {
        return handlerId;
    }
}
