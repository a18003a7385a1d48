/*
 * Inherits binding and the article request from ArticleListActivity, but keeps the result instead
 * of showing it as a list, and filters the titles with the inherited getTitles after every edit of
 * the field.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * A search field over the list of the current document's articles whose titles hold the words
 * typed; the articles are fetched as the navigator fetches them.
 */
public class SearchActivity extends ArticleListActivity
{
    private EditText searchField;
    private ListView results;
    /**
     * Null until the first result arrives; showResults shows nothing until then.
     */
    private ArticlesMetadata articles;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchField = new EditText(this);
        results = new ListView(this);
        layout.addView(searchField);
        layout.addView(results);
        // This layout survives because the overriding didFinishServiceOperation below never calls
        // showList, which would replace it.
        setContentView(layout);
        searchField.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // Filters again after every keystroke.
                showResults();
            }
        });
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
        // A new result replaces the old one and is filtered with the text typed so far, so typing
        // before the articles arrive still works.
        articles = (ArticlesMetadata) operationResult;
        showResults();
    }

    private void showResults()
    {
        String query = searchField.getText().toString();
        // A blank query clears the list: "  " trims to "", splitting gives one empty word, and
        // every title contains "", so all titles would match.
        if (articles != null && query.trim().length() > 0)
            results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    getTitles(articles, query)));
        else
            results.setAdapter(null);
    }
}
