package com.lorsavia.webreader.view.data.response;

/**
 * A document of the collection. The server marks it free, or entitled for this device's
 * subscriber.
 */
public class DocumentMetadata extends WSBase
{
    private String name;
    private String url;
    /**
     * Web login page for this document. UaeLoginActivity adds app, platform, version and, when
     * set, subscriberId to it.
     */
    private String uaeLoginUrl;
    private boolean free;
    private boolean entitled;

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getUaeLoginUrl()
    {
        return uaeLoginUrl;
    }

    public boolean isFree()
    {
        return free;
    }

    public boolean isEntitled()
    {
        return entitled;
    }
}
