/*
 * Builds a request to the WSPushToken.json service whose query carries the token, the device id,
 * the store name and an optional subscriber id. The handler parses the answer into WSBase, and
 * caching is off both ways, so each run goes to the network and writes nothing to the cache.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

/**
 * Sends this device's push token to the server, with the store it came from.
 */
public class WSPushTokenOperation extends JSONServiceOperation
{
    private static final String SERVICE_PATH = "WSPushToken.json";

    public WSPushTokenOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        // 12 is the service id that reaches the handler as the message's what.
        super(service, 12);

        handler = new JSONServiceHandler(uiDelegate, WSBase.class);
        setReadFromCache(false);
        setCacheData(false);
    }

    public static WSPushTokenOperation createPushTokenOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, String subscriberId, String token)
    {
        WSPushTokenOperation operation = new WSPushTokenOperation(context, service, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        params.put("token", token);
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        // The value is "amazon" or "google", chosen by isAmazonApp.
        params.put("store", LorsaviaApplication.isAmazonApp() ? "amazon" : "google");
        // A null subscriber id leaves the key out of the query rather than sending it empty.
        if (subscriberId != null)
            params.put("subscriberId", subscriberId);
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        return operation;
    }
}
