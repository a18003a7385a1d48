/*
 * Fetches the user's collection from WSCollection.json, identified by the device id, and parses it
 * into CollectionMetadata. Whenever CollectionHandler parses a reply, it also stores the
 * collection and any subscriber id on the application object and saves the application's
 * preferences. getDataFromCache reuses that same handler, so reading the cache has the same side
 * effects as parsing a fresh reply.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSCollectionOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "CollectionOperation";
    private static final String SERVICE_PATH = "WSCollection.json";

    private static final Class<CollectionMetadata> METADATA_CLASS = CollectionMetadata.class;

    /**
     * The constructor only prepares the handler and turns off cache reads; the factory supplies
     * the URL.
     */
    public WSCollectionOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        super(service, 2);

        handler = new CollectionHandler(uiDelegate, METADATA_CLASS);
        setReadFromCache(false);
    }

    public static WSCollectionOperation createCollectionOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate)
    {
        WSCollectionOperation operation = new WSCollectionOperation(context, service, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        return operation;
    }

    /**
     * Parses the cached payload through the operation's handler, so a successful cache read also
     * updates the collection the application holds. Returns null when nothing is cached, or after
     * printing the stack trace when reading or parsing throws.
     */
    @Override
    public CollectionMetadata getDataFromCache()
    {
        CollectionMetadata data = null;
        try
        {
            // The cache file name is derived lazily from the URL and parameter string, so the URL
            // must be set before this is called.
            if (cacheFile == null)
                cacheFile = getCacheFileName(url, getParamString());

            String payload = getCachedData();
            if (payload != null)
                data =
                        (CollectionMetadata) ((JSONServiceHandler) handler).populatePayload(payload,
                                JSONServiceHandler.mapper);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * An inner class rather than a static nested one, so each instance belongs to its
     * WSCollectionOperation.
     */
    class CollectionHandler extends JSONServiceHandler
    {
        public CollectionHandler(ServiceDelegate uiDelegate, Class<CollectionMetadata> metadataClass)
        {
            super(uiDelegate, metadataClass);
        }

        @Override
        public WSBase populatePayload(String payload, ObjectMapper mapper)
                throws Exception
        {
            WSBase data = super.populatePayload(payload, mapper);
            // Only CollectionMetadata results are copied into the application; any other WSBase is
            // returned unchanged.
            if (data != null && data instanceof CollectionMetadata)
            {
                LorsaviaApplication lorsaviaApp = (LorsaviaApplication) LorsaviaApplication.getAppContext();
                lorsaviaApp.setCollection((CollectionMetadata) data);

                String subscriberId = ((CollectionMetadata) data).getSubscriberId();
                // A null subscriber id leaves the previously stored one in place.
                if (subscriberId != null)
                    lorsaviaApp.setSubscriberId(subscriberId);
                // Preferences are saved even when only the collection changed.
                lorsaviaApp.savePrefs();
            }
            return data;
        }
    }
}
