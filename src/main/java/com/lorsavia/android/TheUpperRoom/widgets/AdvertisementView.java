package com.lorsavia.android.TheUpperRoom.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The tab host's ad banner: asks the server for an advertisement and shows its image.
 */
public class AdvertisementView extends WSImageView implements ServiceDelegate
{
    public AdvertisementView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initAdvertisementView(String url, LorsaviaService service, ImageServiceDelegate delegate)
    {
        initialize(getContext(), url);
        setService(service);
        setDelegate(delegate);
    }

    /**
     * Shows the view and asks for a new advertisement; without a service it only shows the view.
     */
    public void getNewAdvertisement(LorsaviaService service)
    {
        setVisibility(VISIBLE);
        if (service == null)
            return;
        setService(service);
        service.addOperationToFrontOfQueue(
                WSAdvertisementOperation.createAdvertisementOperation(getContext(), service, this), getContext());
    }

    /**
     * Shows the current advertisement, or asks for one when there is none yet.
     */
    public void showAdvertisement(LorsaviaService service, ImageServiceDelegate delegate)
    {
        setDelegate(delegate);
        if (url == null)
            getNewAdvertisement(service);
        else
            setVisibility(VISIBLE);
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
        if (operationResult instanceof AdvertisementMetadata
                && ((AdvertisementMetadata) operationResult).getImageLink() != null)
            loadImage(((AdvertisementMetadata) operationResult).getImageLink(), true);
    }

    @Override
    public void didFailServiceOperation(WSBase operationResult, int serviceId)
    {
    }

    @Override
    public void serviceConnected()
    {
    }

    @Override
    public void serviceDisconnected()
    {
    }
}
