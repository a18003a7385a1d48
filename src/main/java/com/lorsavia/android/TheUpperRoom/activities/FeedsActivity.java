/*
 * Binds the service on create; once it is connected, queues a feed request at the front of the
 * queue and shows each feed's title as a list when the result arrives.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.os.Bundle;

import com.lorsavia.android.TheUpperRoom.service.operations.json.WSFeedOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of the feeds.
 */
public class FeedsActivity extends LorsaviaActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doBindService();
    }

    @Override
    public void serviceConnected()
    {
        // Front of the queue, so this request runs before work already waiting.
        lorsaviaService.addOperationToFrontOfQueue(WSFeedOperation.createFeedOperation(this, lorsaviaService, this), this);
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
        List<String> titles = new ArrayList<String>();
        for (FeedData feed : ((FeedMetadata) operationResult).getFeeds())
            titles.add(feed.getTitle());
        // Each result replaces the whole screen content with a new list.
        showList(titles);
    }
}
