/*
 * Builds advertisement requests against the WSAdvertisement.json service, and a JSONServiceHandler
 * parses each reply into AdvertisementMetadata for the caller's delegate. All three static
 * factories share the constructor's setup. They differ only in the query parameters they write
 * into the operation's own parameter map before the URL is built from it, plus the sponsored
 * variant's cache settings.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

public class WSAdvertisementOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AdvertisementOperation";
    private static final String SERVICE_PATH = "WSAdvertisement.json";

    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = AdvertisementMetadata.class;

    @SuppressWarnings("rawtypes")
    public WSAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        super(service, 1);

        handler = new JSONServiceHandler(uiDelegate, METADATA_CLASS);
        // Cache reads are off by default; only the sponsored factory turns them back on.
        setReadFromCache(false);
    }

    /**
     * Adds type=sponsored and, unlike the other factories, reads from the cache and asks for a
     * background update; these setters run after the constructor, so they override its no-cache
     * default.
     */
    public static WSAdvertisementOperation createSponsoredAdvertisementOperation(Context context,
            LorsaviaService boundService, ServiceDelegate uiDelegate)
    {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, boundService, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        params.put("type", "sponsored");
        // The parameters must already be in the map here, because the URL is built from the map as
        // it stands at this call.
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);
        operation.setUpdateInBackground(true);
        operation.setReadFromCache(true);

        return operation;
    }

    /**
     * No parameters are added, so the URL carries only the service path.
     */
    public static WSAdvertisementOperation createAdvertisementOperation(Context context,
            LorsaviaService boundService, ServiceDelegate uiDelegate)
    {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, boundService, uiDelegate);
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, null);

        return operation;
    }

    /**
     * Adds returntype=all to the query; cache reading stays off as the constructor left it.
     */
    public static WSAdvertisementOperation createAllAdvertisementOperation(Context context,
            LorsaviaService boundService, ServiceDelegate uiDelegate)
    {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, boundService, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        params.put("returntype", "all");
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        return operation;
    }
}
