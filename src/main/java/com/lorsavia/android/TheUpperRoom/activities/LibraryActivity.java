package com.lorsavia.android.TheUpperRoom.activities;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSCollectionOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the collection's documents, as stored and again once the server has sent it. A picked document becomes the current one and opens in the
 * navigator tab, or, when the reader may not access it, the no-access dialog shows.
 */
public class LibraryActivity extends LorsaviaActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doBindService();
    }

    /**
     * Shows the collection as it stands each time the screen is shown.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Shows the stored collection at once, before the server answers.
        showIssues();
    }

    @Override
    public void serviceConnected()
    {
        lorsaviaService.addOperationToFrontOfQueue(
                WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this), this);
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
        // Reads the collection the application holds, not the operation result.
        showIssues();
    }

    public void showIssues()
    {
        CollectionMetadata collection = getLorsaviaApp().getCollection();
        // No collection, or one without documents, gives an empty list.
        final List<DocumentMetadata> documents = collection == null || collection.getDocuments() == null
                ? new ArrayList<DocumentMetadata>() : collection.getDocuments();
        List<String> names = new ArrayList<String>();
        for (DocumentMetadata document : documents)
            names.add(document.getName());
        showList(names).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list shown is held here, so a position maps to the document on screen even
                // if the application's collection is replaced meanwhile.
                DocumentMetadata document = documents.get(position);
                getLorsaviaApp().setCurrentDocument(document);
                if (AuthenticationHelper.canAccessDocument(document))
                    ((TabActivity) getParent()).getTabHost().setCurrentTab(0);
                else
                    NoAccessDialog.showNoAccessDialog(LibraryActivity.this, false, document);
            }
        });
    }
}
