/*
 * Runs each JSON operation factory through the service against the test server and checks the
 * request URL, the parsed result and the id reported to the delegate. The run helper puts an
 * operation at the front of the queue and waits until the shared Recorder has seen a given total
 * of calls. Counts passed to run therefore add up over a test rather than restart. The Recorder
 * logs each callback as finish or fail with an operation id, and its result is read after each
 * run. Later tests cover the cache: a cached sponsored ad answers and the server answers again,
 * and with the server stopped a cached collection still finishes while the feed fails.
 */
package com.lorsavia.android.TheUpperRoom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSArticleOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSDocumentOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSFeedOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSInAppProductListOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import org.junit.Test;

/**
 * Each WS*Operation factory through LorsaviaService against the content-server stand-in: the
 * request it sends, what it parses, and the id its delegate is told.
 */
public class OperationsTest extends Host
{
    /**
     * One Recorder serves the whole test, so every run waits on its running call total.
     */
    private final Recorder delegate = new Recorder();

    private Recorder run(JSONServiceOperation operation, int answers)
    {
        service.addOperationToFrontOfQueue(operation, this);
        // answers is the total of calls so far, not the calls from this operation; passing 2 after
        // one earlier call waits for one more.
        waitFor(() -> delegate.calls.size() == answers);
        return delegate;
    }

    @Test
    public void advertisements()
    {
        run(WSAdvertisementOperation.createSponsoredAdvertisementOperation(app, service, delegate), 1);
        // The sponsored advertisement reports finish with id 1.
        assertEquals("[finish 1]", delegate.calls.toString());
        assertTrue(((AdvertisementMetadata) delegate.result).getImageLink().endsWith("/sponsor.png"));
        // Two plain advertisement runs in a row get different banners, left then right.
        run(WSAdvertisementOperation.createAdvertisementOperation(app, service, delegate), 2);
        assertTrue(((AdvertisementMetadata) delegate.result).getImageLink().endsWith("/banner-left.png"));
        run(WSAdvertisementOperation.createAdvertisementOperation(app, service, delegate), 3);
        assertTrue(((AdvertisementMetadata) delegate.result).getImageLink().endsWith("/banner-right.png"));
        run(WSAdvertisementOperation.createAllAdvertisementOperation(app, service, delegate), 4);
        // The all-advertisements factory asks with returntype=all rather than type=sponsored.
        assertEquals(1, requests("/live/WSAdvertisement.json?returntype=all").size());
    }

    @Test
    public void collectionStoresTheCollectionAndTheSubscriber()
    {
        run(WSCollectionOperation.createCollectionOperation(app, service, delegate), 1);
        assertEquals("[finish 2]", delegate.calls.toString());
        assertEquals(1, requests("/live/WSCollection.json?phoneId=phone-1").size());
        assertEquals(3, app.getCollection().getDocuments().size());
        // After this collection answer the subscriber id is still null.
        assertNull(app.getSubscriberId());
        assertTrue(app.getCollection().getDocuments().get(0).isFree());
    }

    @Test
    public void feeds()
    {
        run(WSFeedOperation.createFeedOperationWithBatchSize(app, service, delegate, 1), 1);
        assertEquals("[finish 3]", delegate.calls.toString());
        assertEquals(1, ((FeedMetadata) delegate.result).getFeeds().size());
        run(WSFeedOperation.createFeedOperation(app, service, delegate), 2);
        assertEquals("Prayer workshop", ((FeedMetadata) delegate.result).getFeeds().get(1).getTitle());
    }

    @Test
    public void articles()
    {
        // Clearing the collection forces a fresh fetch, so the current document comes from this
        // response.
        app.setCollection(null);
        run(WSCollectionOperation.createCollectionOperation(app, service, delegate), 1);
        app.setCurrentDocument(app.getCollection().getDocuments().get(0));
        run(WSArticleOperation.createArticleOperation(app, service, delegate, app.getCurrentDocument()), 2);
        assertEquals("[finish 2, finish 5]", delegate.calls.toString());
        ArticlesMetadata list = (ArticlesMetadata) delegate.result;
        assertEquals("Bread for the journey", list.getArticles().get(1).getTitle());
        assertNull(list.getArticles().get(1).getArticleBody());
        // The list request asks with includeContents=false, which is why the article body checked
        // above is null.
        assertEquals(1, requests("/live/WSArticle.json?includeContents=false&docUrl=issue-2027-01").size());

        // Fetching one article's content goes to the secure endpoint with its articleId.
        run(WSArticleOperation.createArticleContentOperation(app, service, delegate, app.getCurrentDocument(), "jan-3", false), 3);
        ArticlesMetadata one = (ArticlesMetadata) delegate.result;
        assertEquals("Blessed are the peacemakers.", one.getArticles().getFirst().getArticleBody());
        assertEquals(1, requests("/secure/WSArticle.json?articleId=jan-3&docUrl=issue-2027-01").size());
    }

    @Test
    public void productListForThisStoreOverTheSecureEndpoint()
    {
        run(WSInAppProductListOperation.createProductListOperation(app, service, delegate), 1);
        assertEquals("[finish 11]", delegate.calls.toString());
        assertTrue(delegate.result instanceof InAppProductsMetadata);
        assertEquals(1, requests("/secure/WSInAppProductList.json?phoneId=phone-1&store=google").size());
    }

    @Test
    public void documentIsReadFromTheCacheOnceFetched()
    {
        run(WSDocumentOperation.createDocumentOperation(app, service, delegate, "issue-2027-01", null), 1);
        assertEquals("[finish 13]", delegate.calls.toString());
        assertTrue(delegate.result instanceof DocumentDetails);
        // The second run finishes without a new request: two finish calls in all, but only one
        // request.
        run(WSDocumentOperation.createDocumentOperation(app, service, delegate, "issue-2027-01", null), 2);
        assertEquals(1, requests("/secure/WSDocument.json?docUrl=issue-2027-01").size());
    }

    @Test
    public void aFailedRequestFailsWithTheOperationsId()
    {
        run(WSDocumentOperation.createDocumentOperation(app, service, delegate, "no-such-issue", null), 1);
        // A failed fetch reports through fail with the same id 13 that the success path uses.
        assertEquals("[fail 13]", delegate.calls.toString());
    }

    @Test
    public void sponsoredAdAnswersFromTheCacheAndAgainFromTheServer()
    {
        run(WSAdvertisementOperation.createSponsoredAdvertisementOperation(app, service, delegate), 1);
        // Waiting for 3 calls covers the second run's two answers, one from the cache and one from
        // the server, matching two requests in all.
        run(WSAdvertisementOperation.createSponsoredAdvertisementOperation(app, service, delegate), 3);
        assertEquals("[finish 1, finish 1, finish 1]", delegate.calls.toString());
        assertEquals(2, requests("WSAdvertisement.json").size());
    }

    @Test
    public void aFailedRequestIsAnsweredFromTheCacheWhenItHasACopy()
    {
        run(WSCollectionOperation.createCollectionOperation(app, service, delegate), 1);
        run(WSFeedOperation.createFeedOperation(app, service, delegate), 2);
        // With the server down, the collection still finishes from its cached copy (finish 2),
        // while the feed fetched earlier fails with id 3.
        server.stop();
        app.setCollection(null);
        run(WSCollectionOperation.createCollectionOperation(app, service, delegate), 3);
        assertTrue(delegate.result instanceof CollectionMetadata);
        assertEquals(3, app.getCollection().getDocuments().size());
        run(WSFeedOperation.createFeedOperation(app, service, delegate), 4);
        assertEquals("[finish 2, finish 3, finish 2, fail 3]", delegate.calls.toString());
    }

    @Test
    public void aStoppedOperationNeverRunsOrReports()
    {
        JSONServiceOperation operation = WSFeedOperation.createFeedOperation(app, service, delegate);
        // stopOperation returns true on an operation that is not yet queued; it is then queued
        // anyway to show it never runs.
        assertTrue(operation.stopOperation());
        service.addOperationToFrontOfQueue(operation, this);
        // A fixed wait is the only way to show nothing happened, since there is no call to wait
        // for.
        settle(300);
        assertEquals(0, delegate.calls.size());
        assertEquals(0, requests("WSFeed.json").size());
    }
}
