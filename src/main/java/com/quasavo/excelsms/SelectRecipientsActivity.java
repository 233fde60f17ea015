/*
 * Hosts the groups, all-contacts and favorites screens as tabs, each an embedded activity run by a
 * LocalActivityManager whose lifecycle this activity forwards. The action-bar menu shows its
 * search and choose-all items according to the current tab. Choosing those items sends broadcasts
 * tagged with the current tab index, so only the matching tab reacts. Submitted search text is
 * broadcast the same way.
 */
package com.quasavo.excelsms;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TabHost;

public class SelectRecipientsActivity extends BaseActivity implements SearchView.OnQueryTextListener 
{
	LocalActivityManager mLam;
	TabHost mTabHost;
	SearchView mSearchView;
	
    /**
     * Broadcast actions that the tab activities register for.
     */
    public static final String ACTION_CHOOSE_ALL_CONTACTS = "com.quasavo.excelsms.choose_all_contacts";
    public static final String ACTION_UNCHOOSE_ALL_CONTACTS = "com.quasavo.excelsms.unchoose_all_contacts";
	public static final String ACTION_SEARCH_CONTACTS = "com.quasavo.excelsms.search_contacts";	
	
	private String mQuery;
    private Menu mMenu;
    
	public static final int MENU_ID_CHOOSE_ALL = 2;
	public static final int MENU_ID_UNCHOOSE_ALL = 3;
	public static final int MENU_ID_SEARCH = 1;
    
    /**
     * Compared against TabHost.getCurrentTab, so they must match the order in which the tabs are
     * added below: groups 0, contacts 1, favorites 2.
     */
    public static final int TAB_ALL_CONTACTS = 1;
    public static final int TAB_ALL_FAVORITES = 2;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_selectrecipients);
		super.onCreate(savedInstanceState);
		
	    getSupportActionBar().setTitle(getString(R.string.tab_contacts));	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		 // Initializing the TabHost
		mLam = new LocalActivityManager(this, true);
		// The manager must receive create, pause and resume calls so the embedded tab activities
		// follow this activity's lifecycle.
		mLam.dispatchCreate(savedInstanceState);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(mLam);
                        
        // Tab for groups
        TabHost.TabSpec spec1 = mTabHost.newTabSpec("groups");        
        spec1.setIndicator(getString(R.string.allgroups));
        spec1.setContent(new Intent(this, SelectFromAllGroupsActivity.class));
        mTabHost.addTab(spec1);
         
        // Tab for contacts
        TabHost.TabSpec spec2 = mTabHost.newTabSpec("contacts");       
        spec2.setIndicator(getString(R.string.allcontacts));
        spec2.setContent(new Intent(this, SelectFromAllContactsActivity.class));
        mTabHost.addTab(spec2);
         
        // Tab for favorites
        TabHost.TabSpec spec3 = mTabHost.newTabSpec("favorites");
        spec3.setIndicator(getString(R.string.favorites));
        spec3.setContent(new Intent(this, SelectFromFavoritesContactsActivity.class));
        mTabHost.addTab(spec3);     
        
        mQuery = null;
        
        // Prepares the menu again so item visibility follows the new tab, and sends resume again
        // to the hosted activities.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {		
			@Override
			public void onTabChanged(String arg0) {
				// call onPrepareOptionsMenu to update menu items
				SelectRecipientsActivity.this.invalidateOptionsMenu();  
				// need to notify activity of its destruction/creation cycle
		        mLam.dispatchResume();
			}
		});
    }

	@Override
	protected void onPause() {
		mLam.dispatchPause(this.isFinishing());
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mLam.dispatchResume();
		super.onResume();
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		int tabIdx = mTabHost.getCurrentTab();
		// Items are taken by position, so the menu resource must list search first and choose-all
		// second. The groups tab hides both, the contacts tab shows both, and the favorites tab
		// shows only choose-all.
		MenuItem search = menu.getItem(0);
		MenuItem chooseall = menu.getItem(1);		
		if (tabIdx==TAB_ALL_CONTACTS) {
			search.setVisible(true);
			chooseall.setVisible(true);
		} else
		if (tabIdx ==  TAB_ALL_FAVORITES) {
			search.setVisible(false);
			chooseall.setVisible(true);
		} else
		if (tabIdx == 0) {
			search.setVisible(false);
			chooseall.setVisible(false);
		}
		
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selectrecipients, menu);
        // SearchView
        MenuItem item = (MenuItem) menu.findItem(R.id.menu_search);
        // Query submits from the search action view are delivered to this activity.
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setOnQueryTextListener(this);
        
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int currentTabIdx = mTabHost.getCurrentTab();
    	if (item.getItemId() == R.id.action_choose_all) {
    		// Both actions carry the current tab index in _tabid, and each receiver compares it
    		// with its own tab constant.
    		Intent i = new Intent(ACTION_CHOOSE_ALL_CONTACTS);
    		i.putExtra("_tabid", currentTabIdx);
    		sendBroadcast(i);
    		return true;
    	}else
    	if (item.getItemId() == R.id.action_unchoose_all) {
    		Intent i = new Intent(ACTION_UNCHOOSE_ALL_CONTACTS);
    		i.putExtra("_tabid", currentTabIdx);
    		sendBroadcast(i);
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onQueryTextChange(final String text) {
    	// Returning false leaves text changes to the default handling; only submitted queries are
    	// broadcast.
    	return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
    	// nothing to search when both the previous and the new query are empty
    	if ((mQuery==null || mQuery.length()==0) && (query==null || query.length()==0)) {
    		return true;
    	}
    
    	// A non-empty previous query followed by an empty submit still broadcasts, which lets
    	// listeners clear the search.
    	mQuery = query;
    	
		Intent i = new Intent(SelectRecipientsActivity.ACTION_SEARCH_CONTACTS);
		i.putExtra("_query", mQuery);
		sendBroadcast(i);
	    
	    return true;
    }    	     
}
