/*
 * Base for Robolectric tests that sets up what the system would provide before each test: a fixed
 * Android id, one LorsaviaService instance registered as the answer to binding it, and a content
 * server on the port from the app's service_base_url string, stopped after each test. AppStart
 * also calls the static bind and serve outside the JUnit lifecycle. waitFor and settle drive the
 * paused main looper while real threads keep running, and Recorder captures delegate callbacks as
 * strings for assertions.
 */
package com.lorsavia.android.TheUpperRoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.WSBase;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as Android does it on a phone: the device id, LorsaviaService created once and
 * bound to whoever binds it, and the content-server stand-in on the port of the app's setting.
 * Tests extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
    /**
     * app, service and server are per-test instances, set afresh by startHost before each test.
     */
    protected LorsaviaApplication app;
    protected LorsaviaService service;
    protected ContentServer server;

    @Before
    public void startHost() throws IOException
    {
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // Forces the live endpoints before each test, since a test may leave the flag set (the
        // staging test sets it true).
        JSONServiceOperation.setIsStaging(false);
        service = bind(app);
        server = serve(app);
    }

    @After
    public void stopHost()
    {
        // Stops whatever server the field holds, so a test that starts a new server must assign it
        // to the field.
        server.stop();
    }

    public static LorsaviaService bind(Application app)
    {
        // Fixes ANDROID_ID to "phone-1", which the tests expect as phoneId in request URLs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
        // After this, any bindService for LorsaviaService connects to this one instance's binder,
        // so all binding components share the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorsaviaService.class), service.onBind(null));
        return service;
    }

    public static ContentServer serve(Application app) throws IOException
    {
        // The port comes from the app's own base URL, so its requests reach the local server;
        // Uri.getPort gives -1 when the URL names no port.
        int port = Uri.parse(app.getString(R.string.service_base_url)).getPort();
        // The data directory is a relative path, resolved against the working directory of the
        // test run.
        ContentServer server = new ContentServer(port, new File("stubs/contentserver/data"));
        server.start();
        return server;
    }

    /**
     * Runs the main looper, and its clock, until the condition holds; background work goes on
     * meanwhile, for 10 ms of real time each round.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // Gives up after 10 s of real time, however far the looper clock has moved.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each round moves the looper clock by 10 ms, so a task posted with a 500 ms delay
            // needs about 50 rounds to run.
            settle(10);
        }
    }

    /**
     * Sleeps 10 ms of real time whatever millis is, letting background threads post their results,
     * then moves the main looper forward by millis of its clock, running every task due by then;
     * settle(0) runs only what is already due.
     */
    public static void settle(long millis)
    {
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            // Wraps the interrupt as unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The requests the server got that hold the given text.
     */
    protected List<String> requests(String part)
    {
        List<String> found = new ArrayList<String>();
        // Plain substring match on each recorded request, kept in the server's order, so a full
        // path with query or just a file name both work.
        for (String request : server.getRequests())
        {
            if (request.contains(part))
                found.add(request);
        }
        return found;
    }

    /**
     * Records what a delegate is told, as "finish 2", "fail 13", "image <url>" and so on.
     */
    public static class Recorder implements ServiceDelegate, ImageServiceDelegate
    {
        /**
         * Appended in call order, so a test can compare the whole sequence of callbacks.
         */
        public final List<String> calls = new ArrayList<String>();
        /**
         * Only the result of the last successful operation; failures leave it unchanged.
         */
        public WSBase result;

        public void didFinishServiceOperation(WSBase operationResult, int serviceId)
        {
            result = operationResult;
            calls.add("finish " + serviceId);
        }

        public void didFailServiceOperation(WSBase operationResult, int serviceId)
        {
            // The failed result itself is not kept, only the service id.
            calls.add("fail " + serviceId);
        }

        public void didFinishLoadingImage(String imageUrl, WSImageView imageView)
        {
            calls.add("image " + imageUrl);
        }

        public void didFailLoadingImage(String imageUrl, WSImageView imageView)
        {
            calls.add("image failed " + imageUrl);
        }

        /**
         * Connection callbacks are ignored; only operation results and image loads are recorded.
         */
        public void serviceConnected()
        {
        }

        public void serviceDisconnected()
        {
        }
    }
}
