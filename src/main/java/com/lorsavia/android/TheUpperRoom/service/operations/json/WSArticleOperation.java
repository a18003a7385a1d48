/*
 * Requests article lists and single-article contents from the WSArticle.json service and turns the
 * JSON reply into an ArticlesMetadata. Both factories build the operation, fill its parameter map,
 * and derive the URL from the document's URL when a document is given. ArticleHandler replaces the
 * generic parsing. It checks how the payload text begins to decide whether the reply holds a list
 * of articles or a single article, and in both cases it hands back a list, so callers see one
 * shape.
 */
package com.lorsavia.android.TheUpperRoom.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

public class WSArticleOperation extends JSONServiceOperation
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ArticleOperation";
    private static final String SERVICE_PATH = "WSArticle.json";
    private static final String FEED_PATH = "WSFeed.json";

    @SuppressWarnings("rawtypes")
    private static final Class METADATA_CLASS = ArticlesMetadata.class;

    /**
     * Only the handler is fixed here; the URL is left for the factory methods to set.
     */
    public WSArticleOperation(Context context, LorsaviaService service, ServiceDelegate uiDelegate,
            DocumentMetadata docMetadata)
    {
        super(service, 5);

        handler = new ArticleHandler(uiDelegate);
    }

    /**
     * Lists articles without their bodies by sending includeContents=false. With no document, the
     * URL is built with neither a document URL nor parameters, so in that case the includeContents
     * flag is not sent.
     */
    public static WSArticleOperation createArticleOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, DocumentMetadata docMetadata)
    {
        WSArticleOperation operation = new WSArticleOperation(context, service, uiDelegate, docMetadata);
        Map<String, String> params = operation.getParamMap();
        params.put("includeContents", "false");

        if (docMetadata != null)
            operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, docMetadata.getUrl(), params);
        else
            operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, null);

        return operation;
    }

    public static WSArticleOperation createArticleContentOperation(Context context, LorsaviaService service,
            ServiceDelegate uiDelegate, DocumentMetadata docMetadata, String articleId, boolean loadSecurePages)
    {
        WSArticleOperation operation = new WSArticleOperation(context, service, uiDelegate, docMetadata);
        Map<String, String> params = operation.getParamMap();
        // A null articleId leaves the parameter out of the map rather than sending an empty value.
        if (articleId != null)
            params.put("articleId", articleId);

        // Unlike the listing factory, this one sends the parameters even when there is no
        // document.
        if (docMetadata != null)
            operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, docMetadata.getUrl(), params);
        else
            operation.url = JSONServiceOperation.createServiceUrl(context, SERVICE_PATH, null, params);

        operation.setSecure(!loadSecurePages);

        return operation;
    }

    /**
     * Overrides the generic parsing so that both reply shapes handled below end up as a list of
     * ArticleData inside an ArticlesMetadata.
     */
    static class ArticleHandler extends JSONServiceHandler
    {
        @SuppressWarnings("rawtypes")
        public ArticleHandler(ServiceDelegate uiDelegate)
        {
            super(uiDelegate, METADATA_CLASS);
        }

        @Override
        public WSBase populatePayload(String payload, ObjectMapper mapper)
                throws Exception
        {
            // Types come from the mapper's own factory when a mapper is given, and from Jackson's
            // default factory otherwise.
            TypeFactory factory = TypeFactory.defaultInstance();
            if (mapper != null)
                factory = mapper.getTypeFactory();
            @SuppressWarnings("rawtypes")
            LinkedList docList = null;
            // The test is on the raw text, so the reply must begin with exactly this key and no
            // leading whitespace. For example, {"linked-list":[{...},{...}]} takes this branch and
            // yields a two-element list.
            if (payload.startsWith("{\"linked-list\""))
            {
                @SuppressWarnings("rawtypes")
                CollectionType type = factory.constructCollectionType(LinkedList.class, ArticleData.class);
                @SuppressWarnings({ "rawtypes", "unchecked" })
                MapType mapType = factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class), type);
                @SuppressWarnings("unchecked")
                Map<String, LinkedList<ArticleData>> docListMap =
                        (Map<String, LinkedList<ArticleData>>) mapper.readValue(payload, mapType);
                // If the entry is missing or null, the article list stays null.
                docList = docListMap.get("linked-list");
            }
            else
            {
                // Any other payload is read as a map whose values are single ArticleData objects,
                // for example {"ArticleData":{...}}; only the ArticleData key is used.
                JavaType type = factory.constructType(ArticleData.class);
                @SuppressWarnings({ "rawtypes", "unchecked" })
                MapType mapType = factory.constructMapType(Map.class, factory.uncheckedSimpleType(String.class), type);
                @SuppressWarnings("unchecked")
                Map<String, ArticleData> docListMap = (Map<String, ArticleData>) mapper.readValue(payload, mapType);
                docList = new LinkedList<ArticleData>();
                // If that key is absent, the result is an empty list rather than null.
                ArticleData data = docListMap.get("ArticleData");
                if (data != null)
                {
                    String articleBody = data.getArticleBody();
                    // Only the body text is re-encoded; every other field stays as Jackson parsed
                    // it.
                    if (articleBody != null)
                        data.setArticleBody(StringUtils.fixCharEncoding(articleBody));
                    docList.add(data);
                }
            }

            // The result is a fresh ArticlesMetadata that holds just the list; no other fields are
            // set here.
            ArticlesMetadata articles = new ArticlesMetadata();
            articles.setArticles(docList);
            return articles;
        }
    }
}
