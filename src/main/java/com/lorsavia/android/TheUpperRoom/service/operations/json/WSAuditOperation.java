/*
 * Sends one stored audit record to the WSAudit.json service and, when the server reports success,
 * has AuditsHelper update or delete that record's row. The factory puts the access time and device
 * id into the operation's parameter map and builds the URL from the document URL. The constructor
 * attaches an AuditHandler that carries the helper and row id until the reply message arrives.
 * Cache reading and cache writing are both switched off.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.AuditsHelper;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSAuditOperation extends JSONServiceOperation
{
    private static final String LOG_TAG = "WSAuditOperation";

    private static final String SERVICE_PATH = "WSAudit.json";

    private static final Class<WSBase> METADATA_CLASS = WSBase.class;

    public WSAuditOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate,
            AuditsHelper helper, long rowId)
    {
        super(service, 10);

        handler = new AuditHandler(uiDelegate, METADATA_CLASS, helper, rowId);
        LogWrapper.d(LOG_TAG, "Creating handler");
        setReadFromCache(false);
        setCacheData(false);
    }

    /**
     * rowId identifies the stored record. A negative value still sends the audit but leaves
     * storage untouched, because the handler only acts on row ids above -1.
     */
    public static WSAuditOperation createAuditOperation(Context context, LorsaviaService service, String docUrl,
            String sinceDate, ServiceDelegate uiDelegate, AuditsHelper helper, long rowId)
    {
        LogWrapper.d(LOG_TAG, "createAuditOperation: row_id: " + rowId + " doc_url: " + docUrl);

        WSAuditOperation operation = new WSAuditOperation(context, service, uiDelegate, helper, rowId);
        Map<String, String> params = operation.getParamMap();
        params.put("accessedTime", sinceDate);
        params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, docUrl, params);

        return operation;
    }

    /**
     * Ties a reply to one stored audit row: the parent handler processes the message first, and
     * the row is then updated or deleted only when the status is zero.
     */
    static class AuditHandler extends JSONServiceHandler
    {
        private long rowId;
        private AuditsHelper helper;

        @SuppressWarnings({ "rawtypes" })
        public AuditHandler(ServiceDelegate uiDelegate, Class metadataClass, AuditsHelper helper, long rowId)
        {
            super(uiDelegate, metadataClass);
            LogWrapper.d(LOG_TAG, "AuditServiceHandler delegate=" + uiDelegate + " row_id=" + rowId);
            this.rowId = rowId;
            this.helper = helper;
        }

        @Override
        public void handleMessage(Message theMessage)
        {
            super.handleMessage(theMessage);
            LogWrapper.d(LOG_TAG, "AuditServiceHandler.handleMessage " + theMessage + " row_id=" + rowId);

            // without a bundle the request counts as failed
            int statusCode = 1;

            Bundle theBundle = theMessage.getData();
            if (theBundle != null)
            {
                statusCode = theBundle.getInt(ServiceOperation.STATUS);
            }

            // Only status 0 counts as success, and a rowId of -1 or less never touches storage.
            // For example, status 0 with rowId 7 updates or deletes row 7, while status 1 leaves
            // row 7 as it is.
            if (statusCode == 0 && rowId > -1)
            {
                helper.updateOrDeleteAudit(rowId);
            }
            // The helper reference is dropped after the message whatever the status was.
            helper = null;
        }
    }

}
