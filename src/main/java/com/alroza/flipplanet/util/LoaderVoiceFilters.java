/*
 * Loads voice-filter records from the Firebase "Objects" node under VoiceFilters into the
 * activity's filter list in pages of four ids. loadObjects orders the ids, empties the lists,
 * raises the token and fetches the first page. Further pages come from the scroll listener through
 * fetchObjects and loadObjectsCustom. Replies land in the objects map, and addNewItem appends them
 * to adaptiveList and the adapter on the UI side. Any reply or loop whose captured token no longer
 * matches loadMoreJobToken stops adding items.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.ToolBox;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LoaderVoiceFilters {
	/**
	 * While streamLoading is set, the scroll listener and fetchObjects do not start another page.
	 */
	boolean shouldLoadedMoreItems=true, streamLoading=false, processingAclick=false;
	/**
	 * loadMoreJobToken is raised on every reset, and work that captured an older value stops
	 * adding items.
	 */
	int startIndex=0, endIndex=0, loadMoreJobToken=0;
	public int category=LoaderImageObjects.STORE_ALL;
	BasePaths basePaths;
	public ArrayList<String> objIdList;
	public ArrayList<String> adaptiveList;
	/**
	 * Ids already handed to a page; the count of these ids is the start index of the next page.
	 */
	ArrayList<String> requestedObjList;
	/**
	 * Filters keyed by id; a null value marks a request that was sent but has no stored result,
	 * which keeps the id from being requested twice.
	 */
	public HashMap<String, DuckyDspObj> objects;
	GridView lv;
	ToolBox myActivity;
	ToolBox.VoiceFiltersAdapter frameManagerAdapter;
	Context context;

	public LoaderVoiceFilters(ToolBox activity) {
		basePaths = new BasePaths();
		lv = activity.filtersHlist;
		myActivity = activity;
		context = activity.getApplication();
		objIdList = new ArrayList<String>();
		adaptiveList = new ArrayList<String>();
		requestedObjList = new ArrayList<String>();
		objects = new HashMap<String, DuckyDspObj>();
		frameManagerAdapter = myActivity.voiceFiltersAdapter;
		setListeners();
	}

	public synchronized void loadObjects(ArrayList<String> objList, final int category) {
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				DuckyDspObj lhsObj = objects.get(lhs);
				DuckyDspObj rhsObj = objects.get(rhs);
				if(lhsObj==null || rhsObj==null)
					return 0;
				
				if(category==LoaderImageObjects.STORE_ALL)
					return rhsObj.postTime.compareTo(lhsObj.postTime); // Descending order

				int n1 = 0;
				int n2 = 0;
				if(category==LoaderImageObjects.STORE_TRENDING) {
					n1 = rhsObj.purchases.size();
					n2 = lhsObj.purchases.size();
				} else if(category==LoaderImageObjects.STORE_SEARCH) {
					n1 = rhsObj.queryScore;
					n2 = lhsObj.queryScore;
				} else
					return rhsObj.postTime.compareTo(lhsObj.postTime);

				// Descending: a rhs queryScore of 7 and a lhs score of 4 give 3, so lhs sorts
				// after rhs.
				return n1 - n2; // Descending order
			}
		};
		Collections.sort(objList, comparator);

		this.category = category;
		
		// Empties the old list before the new one is assigned, and raises the token once here and
		// once more in the call below.
		clearList();
		// Restores the paging listener after a possible setDummScrollListener.
		setListeners();
		this.objIdList = objList;
		loadObjectsCustom(++loadMoreJobToken, "tab");
	}
	
	public synchronized void clearList() {
		loadMoreJobToken++;
		objIdList.clear();
		myActivity.playingFilterList.clear();
		frameManagerAdapter.clear();
		frameManagerAdapter.notifyDataSetChanged();
		adaptiveList.clear();
		requestedObjList.clear();
	}

	public void setListeners() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Requests a page near the end of the list; for example, 12 items, 4 visible and
				// first 4 give 8 <= 8.
				if(!streamLoading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleItemCount)
					fetchObjects(loadMoreJobToken, "onScroll");
			}
		});
	}
	
	/**
	 * Replaces paging with a listener that does nothing, until setListeners is called.
	 */
	public void setDummScrollListener() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
	}

	public void fetchObjects(final int jobToken, final String source) {
		AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
			@Override
			public void doOnBackground() {
				// Skips the page if one started after the job was queued.
				if(!streamLoading)
					loadObjectsCustom(jobToken, source);
			}
		};
		AsyncJob.doInBackground(job);
	}

	private synchronized void loadObjectsCustom(int jobToken, final String source) {
		streamLoading = true;
		startIndex = requestedObjList.size();
		// Four ids per page: with 4 requested and 6 listed, k covers 4 and 5.
		endIndex = startIndex + 4;
		shouldLoadedMoreItems = objIdList.size() > requestedObjList.size() ? true:false;
		if(!shouldLoadedMoreItems) {
			streamLoading = false;
			return;
		}
		Log.d("Simple notice:", "loading stream\n"+source);
		
		// Stops early when a newer load raises the token.
		for(int k=startIndex; k<endIndex && k<objIdList.size() && jobToken==loadMoreJobToken; k++) {
			final String objectID = objIdList.get(k);
			if (objectID != null && objects!=null && !objects.containsKey(objectID)) {
				requestedObjList.add(objectID);
				// The null entry sends repeat visits to the else branch instead of issuing a
				// second request.
				objects.put(objectID, null);
				final int jobToken2 = jobToken;
				Firebase tempFireBase = basePaths.getNodePath(basePaths.VoiceFilters,"Objects");
				final Firebase fireBase = tempFireBase;
				tempFireBase.child(objectID).addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						// Detaching on the first call makes this a one-time read.
						fireBase.child(objectID).removeEventListener(this);
						DuckyDspObj soundClip = snapshot.getValue(DuckyDspObj.class);
						// Stale replies are cached without being shown, so a later load can show
						// them from the map.
						if(jobToken2!=loadMoreJobToken) {
							if (soundClip != null)
								objects.put(objectID, soundClip);
							return;
						}

						if (soundClip != null) {
							objects.put(objectID, soundClip);
							addNewItem(objectID);
						} else
							Log.d("Simple notice:", "object "+objectID+" is null");
					}

					// On cancellation the id stays null in the map and is never shown.
					@Override
					public void onCancelled(FirebaseError firebaseError) {}
				});
			} else {
					
					if(jobToken!=loadMoreJobToken)
						continue;
					
					if(objects==null) {
						// something went wrong - recreate the activity
						AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
							@Override
							public void doInUIThread() {
								myActivity.recreate();
							}
						};
						AsyncJob.doOnMainThread(job);
						return;
					}
					
					// A null value is a request still pending or an empty result; the item appears
					// only if that request carried the current token.
					DuckyDspObj obj = objects.get(objectID);
					if(!requestedObjList.contains(objectID))
						requestedObjList.add(objectID);
					if(obj != null) {
						addNewItem(objectID);
					}
			}
		}
		
		streamLoading=false;
	}

	public void addNewItem(final String questionID) {
		AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				// Nothing is added while cloud voice filters are not on screen.
				if(!myActivity.showingCloudVoiceFilters)
					return;
				adaptiveList.add(questionID);
				// Keeps playingFilterList the same length as adaptiveList.
				myActivity.playingFilterList.add(false);
				int index = adaptiveList.size()-1;
				// The adapter stores the new item's position in adaptiveList.
				frameManagerAdapter.add(index);
				frameManagerAdapter.notifyDataSetChanged();
			}
		};
		AsyncJob.doOnMainThread(job);
	}

	/**
	 * Lists the positions 0 through adaptiveList.size()-1.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < adaptiveList.size(); i++)
			items.add(i);
		return items;
	}
	
	public int getWidgetIndex(View widgetView) {
		// The widget text is 1-based, so "1" returns 0; text that is not a number throws
		// NumberFormatException.
		TextView vw = ((TextView)widgetView.findViewById(R.id.widget_index_textview));
		String index = vw.getText().toString();
		return Integer.valueOf(index)-1;
	}

	public void notifydataSetChangedOnUI() {
		AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				frameManagerAdapter.notifyDataSetChanged();
			}
		};
		AsyncJob.doOnMainThread(job );
	}

	public void adjustWidgetSize(View widget) {
		// A screen 720 pixels wide and 1280 high gives a width of 600 and a height of 376 after
		// truncation.
		int width = (int) (myActivity.screenWidth / (1.2f));
		int height = (int) (myActivity.screenHeight / (3.4f));
		widget.setLayoutParams(new AbsListView.LayoutParams(width, height));
	}

	public void toast(final String thetext) {
		AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				int duration = Toast.LENGTH_LONG;
				// Shown with the application context taken in the constructor.
				Toast toast = Toast.makeText(context, thetext, duration);
				toast.show();
			}
		};
		AsyncJob.doOnMainThread(job);
	}

	public void waitAndFetchQuestions() {
		Runnable runnable = new Runnable() {
			public void run() {
				// The token is read after the one-second delay, not when the wait is scheduled.
				fetchObjects(loadMoreJobToken, "tab");
			}
		};
		// The Handler uses the calling thread's Looper, so the caller needs one, such as the UI
		// thread.
		Handler handler = new Handler();
		handler.postDelayed(runnable, 1000);
	}
}
