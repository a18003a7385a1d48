package com.lorsavia.android.TheUpperRoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part, as Android does it on a phone: the device id, LorsaviaService created once and
 * bound to whoever binds it, and the content-server stand-in on the port of the app's setting.
 */
public class Host
{
    public static ContentServer start(Application app) throws IOException
    {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorsaviaService.class), service.onBind(null));
        int port = Uri.parse(app.getString(R.string.service_base_url)).getPort();
        ContentServer server = new ContentServer(port, new File("stubs/contentserver/data"));
        server.start();
        return server;
    }

    /**
     * Runs the main looper, and its clock, until the condition holds; background work goes on
     * meanwhile.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            settle(10);
        }
    }

    public static void settle(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
