/*
 * Checks three custom widgets inside a plain Robolectric activity, with native graphics so bitmaps
 * hold real pixels. The top menu's buttons either start the navigator, or store a tab id and start
 * the tab activity; the feeds button is shown only once feeds are enabled. The compound image view
 * fetches two images, draws them side by side into one bitmap, and reports once when a second load
 * replaces the first. The video view shows and hides its media controller on toggle and hides it
 * when laid out.
 */
package com.lorsavia.android.TheUpperRoom.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.activities.ArticleListActivity;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends Host
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the class name of the next activity the app started, taking it off the shadow's
     * queue.
     */
    private String next()
    {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void topMenuOpensTheNavigatorOrStoresTheTabAndOpensTheTabs()
    {
        TopMenuView menu = new TopMenuView(activity);
        assertEquals(View.GONE, menu.findViewById(R.id.menu_feeds_button).getVisibility());
        menu.findViewById(R.id.menu_nav_button).performClick();
        assertEquals(ArticleListActivity.class.getName(), next());
        menu.findViewById(R.id.menu_library_button).performClick();
        // The library button stores tab 1; the feeds button below stores tab 3.
        assertEquals(1, app.getCurrentTabId());
        assertEquals(LorsaviaTabActivity.class.getName(), next());

        // A new menu is built after enabling feeds, and visibility is checked on that fresh view.
        app.setFeedsEnabled(1);
        View feeds = new TopMenuView(activity).findViewById(R.id.menu_feeds_button);
        assertEquals(View.VISIBLE, feeds.getVisibility());
        feeds.performClick();
        assertEquals(3, app.getCurrentTabId());
    }

    @Test
    public void compoundImageDrawsTheImagesSideBySideAndDropsAnOlderLoad() throws Exception
    {
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList(
                "http://127.0.0.1:8089/banner-left.png", "http://127.0.0.1:8089/banner-right.png"));
        final Recorder delegate = new Recorder();
        WSCompoundImageView view = new WSCompoundImageView(activity, urls, service, false, ImageView.ScaleType.FIT_XY, 80, 20);
        view.setDelegate(delegate);
        view.loadImages(80, 20, false);
        // The short sleep lets the first load start before the second replaces it; only one
        // delegate call is expected for the pair.
        Thread.sleep(5);
        view.loadImages(80, 20, false);
        waitFor(() -> delegate.calls.size() == 1);
        // The extra wait gives a dropped first load time to report if it were going to.
        settle(300);
        assertEquals(1, delegate.calls.size());

        Bitmap shown = ((BitmapDrawable) view.imageView.getDrawable()).getBitmap();
        // 80 by 20 is the requested size. With two images side by side, x=10 falls in the left
        // half (red) and x=70 in the right half (blue).
        assertEquals(80, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(10, 10));
        assertEquals(Color.BLUE, shown.getPixel(70, 10));
    }

    @Test
    public void videoViewTogglesItsControllerAndHidesItOnResize()
    {
        LorsaviaVideoView video = new LorsaviaVideoView(activity);
        activity.setContentView(video);
        MediaController controller = new MediaController(activity);
        video.setMediaController(controller);
        controller.setMediaPlayer(video);
        controller.setAnchorView(video);
        // Each toggle flips whether the controller is showing.
        video.toggleMediaController();
        assertTrue(controller.isShowing());
        video.toggleMediaController();
        assertFalse(controller.isShowing());
        video.showMediaController();
        video.layout(0, 0, 100, 50);
        // Laying out the view hides a controller that was showing.
        assertFalse(controller.isShowing());
    }
}
