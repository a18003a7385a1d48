package com.lorsavia.android.TheUpperRoom.service.operations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request of LorsaviaService, run on a thread of its own. The outcome goes to the handler
 * as a message whose data holds the status (0 is success) and the payload. Every operation tells
 * the service when it ends, so that its slot is freed.
 */
public abstract class ServiceOperation implements Runnable
{
    public static final String STATUS = "com.lorsavia.status";
    public static final String PAYLOAD = "com.lorsavia.payload";

    protected final LorsaviaService service;
    protected Handler handler;
    protected String url;
    private String requester;
    private HttpClient httpClient;
    private boolean started;
    private volatile boolean stopped;

    protected ServiceOperation(LorsaviaService service)
    {
        this.service = service;
    }

    protected abstract void perform();

    public synchronized void startOperation()
    {
        started = true;
        new Thread(this).start();
    }

    /**
     * An operation that has not started never runs, and true is returned. A running one stops
     * without reporting its outcome.
     */
    public synchronized boolean stopOperation()
    {
        stopped = true;
        return !started;
    }

    @Override
    public void run()
    {
        try
        {
            if (!stopped)
                perform();
        }
        finally
        {
            service.operationEnded(this);
        }
    }

    protected void sendResult(int what, int status, String payload, Object result)
    {
        if (stopped)
            return;
        Message message = handler.obtainMessage(what, result);
        Bundle data = new Bundle();
        data.putInt(STATUS, status);
        data.putString(PAYLOAD, payload);
        message.setData(data);
        handler.sendMessage(message);
    }

    protected byte[] get(String requestUrl) throws IOException
    {
        HttpResponse response = httpClient.execute(new HttpGet(requestUrl));
        byte[] body = EntityUtils.toByteArray(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 200)
            throw new IOException(response.getStatusLine() + " for " + requestUrl);
        return body;
    }

    protected File getCacheFile(String name)
    {
        return new File(service.getCacheDir(), name);
    }

    protected static byte[] readFile(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    protected static void writeFile(File file, byte[] data) throws IOException
    {
        Files.write(file.toPath(), data);
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public String getUrl()
    {
        return url;
    }

    public String getRequester()
    {
        return requester;
    }

    public void setRequester(String requester)
    {
        this.requester = requester;
    }

    public void setHttpClient(HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }
}
