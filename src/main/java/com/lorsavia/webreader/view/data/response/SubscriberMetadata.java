/*
 * Service result of a subscriber lookup: a status and message, the subscriber id, and whether an
 * existing subscriber was found, all exposed through read-only accessors.
 */
package com.lorsavia.webreader.view.data.response;

public class SubscriberMetadata extends WSBase
{
    private String status;
    private String message;
    private boolean foundExistingSubscriber;
    private String subscriberId;

    public String getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean foundExistingSubscriber()
    {
        return foundExistingSubscriber;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }
}
