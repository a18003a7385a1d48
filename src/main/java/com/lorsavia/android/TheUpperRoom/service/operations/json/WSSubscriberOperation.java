/*
 * Builds a request to WSSubscriber.json with the e-mail, the device id and, when given, the
 * document URL as query parameters. The answer is parsed into SubscriberMetadata, and because
 * cache reads and writes are off, each run goes to the network.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.util.Map;

/**
 * Looks up the subscriber by e-mail and registers this device with it; reported as operation 8.
 */
public class WSSubscriberOperation extends JSONServiceOperation
{
    private static final String SERVICE_PATH = "WSSubscriber.json";

    public WSSubscriberOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        super(service, 8);

        handler = new JSONServiceHandler(uiDelegate, SubscriberMetadata.class);
        setReadFromCache(false);
        setCacheData(false);
    }

    public static WSSubscriberOperation createSubscriberOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, String email, String docUrl)
    {
        WSSubscriberOperation operation = new WSSubscriberOperation(context, service, uiDelegate);
        Map<String, String> params = operation.getParamMap();
        params.put("email", email);
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        // A non-null docUrl is added after email and phoneId; null leaves it out.
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, docUrl, params);

        return operation;
    }
}
