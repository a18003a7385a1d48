/*
 * Holds a feed entry's title and date; only the title has a getter.
 */
package com.lorsavia.cms.data;

import java.util.Date;

public class FeedData
{
    private String title;
    private Date date;

    public String getTitle()
    {
        return title;
    }
}
