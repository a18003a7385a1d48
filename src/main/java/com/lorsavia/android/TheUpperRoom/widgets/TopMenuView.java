/*
 * A menu bar that inflates the top_menu layout into itself and sets up Navigator, Library and,
 * when the application reports feeds as enabled, Feeds buttons. setupViews runs from both
 * constructors and passes each button to configureTab, which sets its title and icon and attaches
 * a click listener. Navigator opens ArticleListActivity. Each other button stores its tab id in
 * the application object and then starts LorsaviaTabActivity.
 */
package com.lorsavia.android.TheUpperRoom.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.activities.ArticleListActivity;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;

public class TopMenuView extends LinearLayout {
    public TopMenuView(Context context) {
    	super(context);
    	setupViews();
    }

    public TopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }
	
	private void setupViews() {
		Context context = getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Passing this as root attaches the inflated children to this view, so layout is this view
		// and the findViewById calls below search those children.
		View layout = inflater.inflate(R.layout.top_menu, this);
		
		/* Configure the Navigator tab */
		View navigatorView = layout.findViewById(R.id.menu_nav_button);
		configureTab(navigatorView, R.string.navigator_tab, R.drawable.navigator_unselected, 
				0);

		/* Configure the Library tab */
		View libraryView = layout.findViewById(R.id.menu_library_button);
		configureTab(libraryView, R.string.library_tab, R.drawable.library_unselected, 
				1);

		/* Configure the Feeds tab */
		View feedsView = layout.findViewById(R.id.menu_feeds_button);
		// Feeds is shown only when getFeedsEnabled returns exactly 1. Any other value hides it
		// with GONE, so it takes no space. Its tab id is 3, while Library uses 1.
		if (((LorsaviaApplication) context.getApplicationContext()).getFeedsEnabled() != 
				1) {
			feedsView.setVisibility(View.GONE);
		} else {
			configureTab(feedsView, R.string.feeds_tab, R.drawable.feeds_unselected, 3);
		}
		
		layout.setBackgroundColor(Color.BLACK);
    }
	
	/**
	 * tabId is final so the anonymous listener can capture it. The title and icon are looked up by
	 * R.id.title and R.id.icon inside the given button, so each button in top_menu needs both
	 * children.
	 */
	private void configureTab(View view, int stringResId, int drawableResId, final int tabId) {
		TextView textView = (TextView) view.findViewById(R.id.title);		
		textView.setText(getResources().getString(stringResId));

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(drawableResId);

		/* Set the click listener for this tab */
		if (stringResId == R.string.navigator_tab) {
			view.setTag(stringResId);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ArticleListActivity.class);
					getContext().startActivity(intent);
				}
			});
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* Mark this tab as active */
					LorsaviaApplication application =
							(LorsaviaApplication) getContext().getApplicationContext();
					// The tab id is written before the activity is started, so it is already
					// stored when LorsaviaTabActivity comes forward.
					application.setCurrentTabId(tabId);

					/* Enter the tabview */
					Intent intent = new Intent(getContext(), LorsaviaTabActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

					getContext().startActivity(intent);
				}
			});
		}
	}
}
