/*
 * Answers a JSON request in up to three ways in perform: from the cached copy, from the network,
 * or, after a failure, from the cached copy parsed by the handler. Subclasses set the handler,
 * url, parameters and flags in their constructors and factories, before the operation is queued.
 * The cache file name is the MD5 of the URL plus the encoded parameters, fixed on the first
 * perform. URLs are built here from a base URL that the static staging flag picks for every
 * operation.
 */
package com.lorsavia.android.TheUpperRoom.service.operations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the content web service whose JSON answer the handler parses. Successful answers
 * are cached in the app's cache folder; with readFromCache the cached copy answers first, and
 * with updateInBackground the request still runs and answers again. A failed request is answered
 * from the cache when it has a copy.
 */
public class JSONServiceOperation extends ServiceOperation
{
    private static final String LOG_TAG = "JSONServiceOperation";

    /**
     * Static, so one switch affects every operation's URL building and the secure rewrite.
     */
    private static boolean staging;

    private final int serviceId;
    /**
     * Insertion order is kept, so the same puts in the same order always give the same query
     * string and cache name.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    /**
     * Subclasses may preset a name; otherwise perform derives one once and keeps it.
     */
    protected String cacheFile;
    private boolean readFromCache = true;
    private boolean cacheData = true;
    private boolean updateInBackground;
    private boolean secure;

    protected JSONServiceOperation(LorsaviaService service, int serviceId)
    {
        super(service);
        this.serviceId = serviceId;
    }

    @Override
    protected void perform()
    {
        // Parameters must be in place by now, because later edits no longer change the cache name.
        if (cacheFile == null)
            cacheFile = getCacheFileName(url, getParamString());
        String cached = readFromCache ? getCachedData() : null;
        if (cached != null)
        {
            // The raw JSON goes as the payload with no result object, leaving parsing to the
            // handler.
            sendResult(serviceId, 0, cached, null);
            if (!updateInBackground)
                return;
        }
        try
        {
            String requestUrl = url;
            if (secure)
                requestUrl = service.getString(R.string.service_secure_url) + url.substring(getBaseUrl(service).length());
            byte[] body = get(requestUrl);
            // Reached only after a 200 answer, since get throws otherwise, so error bodies are
            // never cached.
            if (cacheData)
                writeFile(getCacheFile(cacheFile), body);
            sendResult(serviceId, 0, new String(body, StandardCharsets.UTF_8), null);
        }
        catch (Exception e)
        {
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
            // If the cached copy was already sent at the top, a failed background update sends it
            // again, this time parsed into a result object.
            WSBase data = getDataFromCache();
            if (data != null)
                sendResult(serviceId, 0, null, data);
            else
                sendResult(serviceId, 1, null, null);
        }
    }

    /**
     * Returns null when there is no cached copy, when the handler is not a JSONServiceHandler, or
     * when parsing fails.
     */
    public WSBase getDataFromCache()
    {
        try
        {
            String payload = getCachedData();
            if (payload != null)
                return ((JSONServiceHandler) handler).populatePayload(payload, JSONServiceHandler.mapper);
        }
        catch (Exception e)
        {
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
        }
        return null;
    }

    /**
     * The cached payload, or null when there is none.
     */
    public String getCachedData()
    {
        try
        {
            // While cacheFile is still null, the File constructor throws a NullPointerException,
            // which is caught below and becomes null.
            File file = getCacheFile(cacheFile);
            return file.exists() ? new String(readFile(file), StandardCharsets.UTF_8) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String getCacheFileName(String url, String paramString)
    {
        return StringUtils.getMD5(url + paramString);
    }

    public String getParamString()
    {
        return toQuery(params);
    }

    /**
     * The live map, not a copy: the factories fill it directly.
     */
    public Map<String, String> getParamMap()
    {
        return params;
    }

    /**
     * The given parameters come first and docUrl last; a "docUrl" key already in params is
     * overwritten in place. With path "WSX.json", params {a=1} and docUrl d the result is base +
     * "WSX.json?a=1&docUrl=d", and with no entries at all the "?" is left out.
     */
    public static String createServiceUrl(Context context, String servicePath, String docUrl,
            Map<String, String> params)
    {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (params != null)
            query.putAll(params);
        if (docUrl != null)
            query.put("docUrl", docUrl);
        String url = getBaseUrl(context) + servicePath;
        return query.isEmpty() ? url : url + "?" + toQuery(query);
    }

    private static String getBaseUrl(Context context)
    {
        return context.getString(staging ? R.string.service_staging_url : R.string.service_base_url);
    }

    private static String toQuery(Map<String, String> params)
    {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            if (query.length() > 0)
                query.append('&');
            // Keys and values are percent-encoded, so characters such as '&' or '=' inside them
            // cannot split the query.
            query.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
        }
        return query.toString();
    }

    public static String getVersion(Context context) throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static boolean isStaging()
    {
        return staging;
    }

    public static void setIsStaging(boolean isStaging)
    {
        staging = isStaging;
    }

    public void setReadFromCache(boolean readFromCache)
    {
        this.readFromCache = readFromCache;
    }

    public void setCacheData(boolean cacheData)
    {
        this.cacheData = cacheData;
    }

    public void setUpdateInBackground(boolean updateInBackground)
    {
        this.updateInBackground = updateInBackground;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }
}
