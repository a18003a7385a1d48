/*
 * Tests the library, navigator, feeds and search screens against the stub server's data by reading
 * the strings in their list adapters. list, items and searchField dig views out of an activity's
 * content frame, and LorsaviaTabActivityTest and SignInTest reuse list and items. The first test
 * goes through the tab activity; the second builds each screen's activity on its own.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorsavia.android.TheUpperRoom.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The library, navigator, feeds and search tabs, each showing what the server has.
 */
public class ScreensTest extends Host
{
    static ListView list(Activity activity)
    {
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The content's first child is either the list itself or a container whose second child
        // (index 1) is the list; null when no content is set yet.
        return shown instanceof ListView || shown == null ? (ListView) shown : (ListView) ((ViewGroup) shown).getChildAt(1);
    }

    /**
     * Returns an empty list, never null, when there is no list or adapter yet; each item is cast
     * to String, so the adapters must hold strings.
     */
    static List<String> items(Activity activity)
    {
        List<String> items = new ArrayList<String>();
        ListAdapter adapter = list(activity) == null ? null : list(activity).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    private static EditText searchField(Activity search)
    {
        // Relies on the search layout's first child being a container whose own first child is the
        // text field.
        return (EditText) ((ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void libraryListsTheDocumentsAndOpensThePickedOneInTheNavigatorAndSearch()
    {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        final Activity library = tabs.getLocalActivityManager().getActivity("library");
        waitFor(() -> items(library).size() == 3);
        assertEquals("[January 2027, February 2027, March 2027]", items(library).toString());
        tabs.getTabHost().setCurrentTab(2);
        final Activity search = tabs.getCurrentActivity();
        // The query is typed before any document is picked; the single hit is expected only after
        // the first document is picked, so search follows the current document.
        searchField(search).setText("peace");
        waitFor(() -> list(search).getAdapter() != null);
        tabs.getTabHost().setCurrentTab(1);

        // Picking row 0 switches to tab 0, the navigator, and makes the first document current.
        list(library).performItemClick(null, 0, 0);
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertEquals("issue-2027-01", app.getCurrentDocument().getUrl());
        final Activity navigator = tabs.getCurrentActivity();
        waitFor(() -> items(navigator).size() == 3);
        tabs.getTabHost().setCurrentTab(2);
        waitFor(() -> items(search).size() == 1);
        assertEquals("[The path of peace]", items(search).toString());
    }

    @Test
    public void navigatorFeedsAndSearch()
    {
        final Activity navigator = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitFor(() -> app.getCollection() != null);
        // The navigator only serves to load the collection into the app; the first document is
        // then made current by hand for the article list.
        app.setCurrentDocument(app.getCollection().getDocuments().get(0));
        final Activity articles = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final Activity feeds = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        waitFor(() -> items(articles).size() == 3 && items(feeds).size() == 2);
        assertEquals("[Light for the path, Bread for the journey, The path of peace]", items(articles).toString());
        assertEquals("[Today's devotional, Prayer workshop]", items(feeds).toString());

        final Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = searchField(search);
        // Matching ignores case: "PATH" finds both titles that contain "path".
        field.setText("PATH");
        waitFor(() -> items(search).size() == 2);
        assertEquals("[Light for the path, The path of peace]", items(search).toString());
        // Every word must match, even when separated by two spaces; the assertion follows with no
        // wait because the articles are already loaded and filtering happens at once.
        field.setText("path  peace");
        assertEquals("[The path of peace]", items(search).toString());
        navigator.finish();
    }
}
