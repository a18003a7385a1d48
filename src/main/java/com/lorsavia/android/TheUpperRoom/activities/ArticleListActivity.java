package com.lorsavia.android.TheUpperRoom.activities;

import android.os.Bundle;

import com.lorsavia.android.TheUpperRoom.service.operations.json.WSArticleOperation;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigator: lists the titles of the current document's articles.
 */
public class ArticleListActivity extends LorsaviaActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doBindService();
    }

    /**
     * Once bound, fetches the articles again each time the screen is shown, for the document
     * current now.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The first time, the service is not bound yet and serviceConnected runs on binding; later
        // resumes fetch again here.
        if (lorsaviaService != null)
            serviceConnected();
    }

    @Override
    public void serviceConnected()
    {
        // Put at the front so this screen's list comes before work already queued.
        lorsaviaService.addOperationToFrontOfQueue(WSArticleOperation.createArticleOperation(this,
                lorsaviaService, this, getLorsaviaApp().getCurrentDocument()), this);
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
        // The empty query keeps every title.
        showList(getTitles((ArticlesMetadata) operationResult, ""));
    }

    /**
     * The titles of the articles that hold every word of the query, ignoring case.
     */
    static List<String> getTitles(ArticlesMetadata articles, String query)
    {
        List<String> titles = new ArrayList<String>();
        if (articles.getArticles() == null)
            return titles;
        // An empty or blank query splits to one empty word, which every title contains, so all
        // titles are kept. "upper room" needs both "upper" and "room" in the title.
        String[] words = query.trim().toLowerCase().split("\\s+");
        for (ArticleData article : articles.getArticles())
        {
            boolean matches = true;
            for (String word : words)
                matches &= article.getTitle().toLowerCase().contains(word);
            if (matches)
                titles.add(article.getTitle());
        }
        return titles;
    }
}
