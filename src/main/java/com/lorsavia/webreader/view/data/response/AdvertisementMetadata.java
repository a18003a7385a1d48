/*
 * Service result that carries the link of one advertisement image.
 */
package com.lorsavia.webreader.view.data.response;

public class AdvertisementMetadata extends WSBase
{
    private String imageLink;

    public String getImageLink()
    {
        return imageLink;
    }
}
