/*
 * Requests the list of in-app products from WSInAppProductList.json, and a generic
 * JSONServiceHandler parses it into InAppProductsMetadata. Before building the URL, the factory
 * adds AuthenticationHelper's verification arguments and the name of the store the app was built
 * for. Cache reads are switched off and the secure flag is set.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

public class WSInAppProductListOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "WSInAppProductListOperation";
    private static final String SERVICE_PATH = "WSInAppProductList.json";

    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = InAppProductsMetadata.class;

    @SuppressWarnings("rawtypes")
    public WSInAppProductListOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate)
    {
        super(service, 11);

        handler = new JSONServiceHandler(uiDelegate, METADATA_CLASS);
        setReadFromCache(false);
        setSecure(true);
    }

    public static WSInAppProductListOperation createProductListOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate)
    {
        WSInAppProductListOperation operation = new WSInAppProductListOperation(context, service, uiDelegate);

        Map<String, String> params = operation.getParamMap();
        // The map returned by getVerificationArgs is the one used from here on, so both the store
        // entry and the URL go through it.
        params = AuthenticationHelper.getVerificationArgs(params);
        
        // Exactly one store value is sent: amazon for the Amazon build, and google otherwise.
        if (LorsaviaApplication.isAmazonApp())
        	params.put("store", "amazon");
        else
        	params.put("store", "google");
        	
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        return operation;
    }

}
