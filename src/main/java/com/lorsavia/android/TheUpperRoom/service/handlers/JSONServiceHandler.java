/*
 * Operations post a Message whose what is the operation id, whose data holds a STATUS (0 is
 * success) and a PAYLOAD string, and whose obj may already hold a parsed WSBase. A successful
 * message without obj is parsed into metadataClass; a parse error turns it into a failure. The
 * static mapper is shared beyond this class: LorsaviaApplication uses it to save and restore the
 * collection.
 */
package com.lorsavia.android.TheUpperRoom.service.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Runs on the main thread: parses an operation's JSON payload into its metadata class and tells
 * the delegate, with the operation's id, whether it finished or failed.
 */
public class JSONServiceHandler extends Handler
{
    private static final String LOG_TAG = "JSONServiceHandler";

    /**
     * Skips JSON properties that the classes do not declare, and reads and writes fields directly,
     * private ones included, without needing getters or setters; changing this also changes how
     * stored collections load.
     */
    public static ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private final ServiceDelegate uiDelegate;
    @SuppressWarnings("rawtypes")
    private final Class metadataClass;

    @SuppressWarnings("rawtypes")
    public JSONServiceHandler(ServiceDelegate uiDelegate, Class metadataClass)
    {
        // The main looper makes the delegate callbacks run on the UI thread, whatever thread posts
        // the message.
        super(Looper.getMainLooper());
        this.uiDelegate = uiDelegate;
        this.metadataClass = metadataClass;
    }

    @Override
    public void handleMessage(Message message)
    {
        Bundle data = message.getData();
        // An operation that already parsed its result puts it here, so parsing is skipped.
        WSBase result = (WSBase) message.obj;
        boolean success = data.getInt(ServiceOperation.STATUS) == 0;
        // Failed messages are not parsed; the delegate then gets obj as it is, possibly null.
        if (success && result == null)
        {
            try
            {
                result = populatePayload(data.getString(ServiceOperation.PAYLOAD), mapper);
            }
            catch (Exception e)
            {
                LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
                // Parse errors reach the delegate as a failure with a null result.
                success = false;
            }
        }
        // Parsing still happens without a delegate; the result is then discarded.
        if (uiDelegate == null)
            return;
        if (success)
            uiDelegate.didFinishServiceOperation(result, message.what);
        else
            uiDelegate.didFailServiceOperation(result, message.what);
    }

    @SuppressWarnings("unchecked")
    public WSBase populatePayload(String payload, ObjectMapper mapper) throws Exception
    {
        // metadataClass must be a WSBase subtype; otherwise the cast throws, and handleMessage
        // reports a failure.
        return (WSBase) mapper.readValue(payload, metadataClass);
    }
}
