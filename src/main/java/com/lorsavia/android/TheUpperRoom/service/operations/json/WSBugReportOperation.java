/*
 * Reports a crash or developer message to the WSBugReport.json service as a fire-and-forget HTTP
 * GET. The factory gathers the report fields into a map, turns them into a URL, and starts a
 * background thread that sends the request and only logs the outcome. The returned object holds no
 * state, and nothing tells the caller whether the report arrived. addArgument fills the map and
 * getParamString renders it as a query string.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WSBugReportOperation
{
    private static final String LOG_TAG = "BugReportOperation";

    private static final String SERVICE_PATH = "WSBugReport.json";

    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = PagesMetadata.class;

    public static enum BugType
    {
        EXCEPTION, DEV_REPORT
    }

    /**
     * Returns as soon as the thread is started; the request runs concurrently, and its failures
     * are caught and logged inside the thread rather than thrown to the caller. bugType must not
     * be null, because its name is taken with toString.
     */
    public static WSBugReportOperation createBugReportOperation(Context context, final String appName,
            final String appVersion, final String osVersion, final String shortName, final String bugReport,
            final BugType bugType)
    {
        WSBugReportOperation operation = new WSBugReportOperation();
        Map<String, String> args = new HashMap<String, String>();
        // Values are stored as they are; each query string built from them encodes them once.
        args = addArgument(args, "appName", appName);
        args = addArgument(args, "appVersion", appVersion);
        args = addArgument(args, "os", "Android");
        args = addArgument(args, "osVersion", osVersion);
        args = addArgument(args, "bugReportType", bugType.toString());
        args = addArgument(args, "shortName", shortName);
        args = addArgument(args, "bugReport", bugReport);

        String docUrl = null;
        // The query string from getParamString is appended to whatever createServiceUrl returns
        // for the same arguments.
        final String url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, docUrl, args)
                + getParamString(args);
        LogWrapper.e(LOG_TAG, url);
        // The thread sends the request through the client obtained here from LorsaviaService.
        final HttpClient httpClient = LorsaviaService.getThreadSafeHttpClient();

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {

                    final HttpGet getRequest = new HttpGet(url);
                    // The response status is not checked; only the body is looked at.
                    final HttpResponse response = httpClient.execute(getRequest);

                    final HttpEntity entity = response.getEntity();

                    if (null != entity)
                    {
                        // Closing the response stream frees the client's connection.
                        final InputStream in = entity.getContent();
                        LogWrapper.d(LOG_TAG, "Response from exception handler " + entity.getContentLength());
                        in.close();
                    }
                }
                catch (SocketTimeoutException e)
                {
                    LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
                }
                catch (Exception e)
                {
                    // Every failure, timeout or otherwise, ends in a logged stack trace, after
                    // which the thread exits.
                    LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
                }
            }
        };
        thread.start();

        return operation;
    }

    /**
     * Returns the same map it was given, so calls can be written as reassignments; a repeated key
     * replaces the earlier value.
     */
    public static Map<String, String> addArgument(Map<String, String> args, String key, String value)
    {
        // A missing field is stored as null.
        args.put(key, value);
        return args;
    }

    /**
     * Renders the map as ?k1=v1&k2=v2, with each value percent-encoded by Uri.encode. Keys follow
     * the map's iteration order, which for a HashMap is unspecified.
     */
    public static String getParamString(Map<String, String> params)
    {
        final StringBuilder url = new StringBuilder();
        if (params == null)
            return "";
        url.append("?");
        for (String key : params.keySet())
            url.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
        // Removes the trailing '&'. For an empty map it removes the '?' instead, so an empty map
        // yields an empty string, the same as a null map.
        url.deleteCharAt(url.length() - 1);
        LogWrapper.d(LOG_TAG, "getParamString: " + url.toString());
        return url.toString();
    }
}
