/*
 * Fetches the feed list from WSFeed.json and turns the reply into FeedMetadata. The two factories
 * differ only in whether a batchSize parameter is sent. FeedHandler parses the payload itself. It
 * sets a fixed date pattern on the mapper, reads the reply as a map of FeedData lists, and keeps
 * the list under the linked-list key.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

public class WSFeedOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "FeedOperation";
    private static final String SERVICE_PATH = "WSFeed.json";

    @SuppressWarnings({ "rawtypes" })
    public WSFeedOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        super(service, 3);
        handler = new FeedHandler(uiDelegate);

        // don't cache this - we always get it from the network.
        setCacheData(false);

        // never get this from the cache - always from the network
        setReadFromCache(false);
    }

    public static WSFeedOperation createFeedOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate)
    {
        WSFeedOperation operation = new WSFeedOperation(context, service, uiDelegate);
        // No parameters are added, so the URL carries only the service path.
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, null);

        return operation;
    }

    /**
     * Create a feed operation with a batchSize argument.
     */
    public static WSFeedOperation createFeedOperationWithBatchSize(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, int batchSize)
    {
        WSFeedOperation operation = new WSFeedOperation(context, service, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        // The int is sent as its decimal text, so 25 becomes "25"; there is no range check, so
        // zero or negative values are sent as they are.
        params.put("batchSize", "" + batchSize);
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        return operation;
    }

    /**
     * Parses feed replies by hand so that dates in each FeedData are read with DATE_FORMAT_PATTERN
     * and the list is unwrapped from its map key.
     */
    static class FeedHandler extends JSONServiceHandler
    {
        @SuppressWarnings("rawtypes")
        public FeedHandler(ServiceDelegate uiDelegate)
        {
            super(uiDelegate, FeedMetadata.class);
        }

        @Override
        public WSBase populatePayload(String payload, ObjectMapper mapper)
                throws Exception
        {
            // The target type is built from the mapper's factory when a mapper is given, and from
            // Jackson's default factory otherwise.
            TypeFactory factory = TypeFactory.defaultInstance();
            if (mapper != null)
                factory = mapper.getTypeFactory();
            CollectionType type = factory.constructCollectionType(LinkedList.class, FeedData.class);
            @SuppressWarnings({ "rawtypes", "unchecked" })
            MapType mapType = factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class), type);
            // setDateFormat changes the mapper passed in, so the pattern stays in effect for later
            // reads with that same mapper; a new SimpleDateFormat is made on each call.
            DateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            mapper.setDateFormat(df);

            @SuppressWarnings("unchecked")
            Map<String, LinkedList<FeedData>> docListMap = (Map<String, LinkedList<FeedData>>) mapper.readValue(payload, mapType);
            @SuppressWarnings("rawtypes")
            LinkedList feedList = docListMap.get("linked-list");

            FeedMetadata feeds = new FeedMetadata();
            feeds.setFeeds(feedList);
            return feeds;
        }

        /**
         * Year-month-day, then 24-hour time, then fractional seconds after a dot.
         */
        private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.S";
    }
}
