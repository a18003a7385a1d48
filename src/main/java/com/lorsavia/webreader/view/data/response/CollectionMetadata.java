/*
 * Service result describing a collection: the subscriber it was fetched for, the subscribe and
 * account-management links, the sign-in kinds it accepts and its documents, all exposed through
 * getters only.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

public class CollectionMetadata extends WSBase
{
    private String subscriberId;
    private String subscribeUrl;
    private String manageAccountUrl;
    /**
     * The tab test fills this with only "email" and then expects no further in-app product
     * request.
     */
    private List<String> authenticationTypes;
    private List<DocumentMetadata> documents;

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public String getSubscribeUrl()
    {
        return subscribeUrl;
    }

    public String getManageAccountUrl()
    {
        return manageAccountUrl;
    }

    public List<String> getAuthenticationTypes()
    {
        return authenticationTypes;
    }

    public List<DocumentMetadata> getDocuments()
    {
        return documents;
    }
}
