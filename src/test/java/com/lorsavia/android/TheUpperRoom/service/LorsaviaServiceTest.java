/*
 * Tests the service queue's concurrency and cancelling with operations that block until the test
 * releases them. Held sets a ran flag and then waits on a latch, and HeldImage runs a Held inside
 * its own perform, so the test can see which operations are running at once. The first test shows
 * two JSON and two image operations running together while later ones wait, and that an operation
 * put at the front runs before earlier queued ones. The second shows cancelling by requester and
 * by image URL removes only pending work.
 */
package com.lorsavia.android.TheUpperRoom.service;

import static org.junit.Assert.assertFalse;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.service.operations.ImageServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.ServiceOperation;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The queue: two slots for JSON operations and two for the others, the front of the queue, and
 * cancelling by requester and by image URL.
 */
public class LorsaviaServiceTest extends Host
{
    /**
     * Runs until released.
     */
    static class Held extends JSONServiceOperation
    {
        /**
         * Counted down once by the test; until then perform stays blocked and holds its slot.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile because it is written on the worker thread and read by the test thread while it
         * polls.
         */
        volatile boolean ran;

        Held(LorsaviaService service)
        {
            super(service, 0);
        }

        @Override
        protected void perform()
        {
            ran = true;
            try
            {
                // An interrupt ends the wait silently, so the operation returns as if released.
                release.await();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    static class HeldImage extends ImageServiceOperation
    {
        final Held held;

        HeldImage(LorsaviaService service, String url, boolean returnData)
        {
            super(service, url, returnData, 0);
            // Built here so the test can reach the image operation's flag and latch through held.
            held = new Held(service);
        }

        @Override
        protected void perform()
        {
            // Calls Held.perform directly, so the image operation blocks in its own slot while the
            // Held itself is never queued.
            held.perform();
        }
    }

    @Test
    public void twoJsonSlotsBesideTwoImageSlotsAndTheFrontOfTheQueueRunsNext()
    {
        Held a = new Held(service), b = new Held(service), c = new Held(service), d = new Held(service);
        HeldImage e = new HeldImage(service, "e", true), f = new HeldImage(service, "f", true);
        for (JSONServiceOperation operation : new JSONServiceOperation[] { a, b, c })
            service.addOperationToQueue(operation, this);
        service.addOperationToFrontOfQueue(d, this);
        service.addOperationToQueue(e, this);
        service.addOperationToQueue(f, this);
        // a and b fill the two JSON slots while e and f fill the two image slots.
        waitFor(() -> a.ran && b.ran && e.held.ran && f.held.ran);
        settle(100);
        // After a pause c and d are still waiting, which shows no further slot opened.
        assertFalse(c.ran || d.ran);

        a.release.countDown();
        // d was added to the front after c was queued, yet it takes the first free JSON slot.
        waitFor(() -> d.ran);
        assertFalse(c.ran);
        b.release.countDown();
        waitFor(() -> c.ran);
        for (Held held : new Held[] { c, d, e.held, f.held })
            held.release.countDown();
    }

    @Test
    public void cancellingRemovesOnlyThatRequestersOrThatImagesPendingWork()
    {
        Held a = new Held(service), b = new Held(service), mine = new Held(service), theirs = new Held(service);
        HeldImage e = new HeldImage(service, "e", true), f = new HeldImage(service, "f", true);
        // Both use URL "x"; only the one returning data is expected to be removed by
        // cancelImageRequests.
        HeldImage shown = new HeldImage(service, "x", true), cached = new HeldImage(service, "x", false);
        Object[][] queue = { { a, "me" }, { b, "me" }, { mine, "me" }, { theirs, "them" }, { e, "me" }, { f, "me" },
                { shown, "them" }, { cached, "them" } };
        for (Object[] entry : queue)
            service.addOperationToQueue((ServiceOperation) entry[0], entry[1]);
        waitFor(() -> a.ran && b.ran && e.held.ran && f.held.ran);

        // Called while a, b, e and f are still running, so the pending entries left to cancel are
        // mine for "me" and shown for "x".
        service.cancelRequests("me");
        service.cancelImageRequests("x");
        for (Held held : new Held[] { a, b, e.held, f.held })
            held.release.countDown();
        waitFor(() -> theirs.ran && cached.held.ran);
        settle(100);
        // mine and shown never started, while theirs and cached did run.
        assertFalse(mine.ran || shown.held.ran);
        theirs.release.countDown();
        cached.held.release.countDown();
    }
}
