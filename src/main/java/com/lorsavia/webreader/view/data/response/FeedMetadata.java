/*
 * Service result holding the feed entries; the getter returns the stored list itself and the
 * setter replaces it.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

public class FeedMetadata extends WSBase
{
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds()
    {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds)
    {
        this.feeds = feeds;
    }
}
