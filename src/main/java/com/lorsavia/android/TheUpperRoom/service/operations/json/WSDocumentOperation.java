/*
 * Requests the details of one document from WSDocument.json, keyed by the document's URL, and a
 * generic JSONServiceHandler parses them into DocumentDetails. The constructor turns on cache
 * reading and the secure flag, and the factory supplies the URL.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class WSDocumentOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "DocumentOperation";
    private static final String SERVICE_PATH = "WSDocument.json";

    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = DocumentDetails.class;

    @SuppressWarnings("rawtypes")
    public WSDocumentOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate, String docUrl)
    {
        super(service, 13);

        handler = new JSONServiceHandler(uiDelegate, METADATA_CLASS);
        setReadFromCache(true);
        setSecure(true);
    }

    public static WSDocumentOperation createDocumentOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, String docUrl, Activity activity)
    {
        WSDocumentOperation operation = new WSDocumentOperation(context, service, uiDelegate, docUrl);
        // The parameter map goes in exactly as the constructor left it, with nothing added, so
        // only the document URL tells requests apart.
        operation.url =
                JSONServiceOperation
                        .createServiceUrl(context, SERVICE_PATH, docUrl, operation.getParamMap());

        return operation;
    }
}
