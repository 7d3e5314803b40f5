/*
 * Pages image objects from the Firebase "Objects" node into a horizontal list, four IDs at a time.
 * loadQuestions sorts the ID list for a category, resets state and loads the first batch; after
 * that the scroll listener calls fetchQuestions near the list's end, which runs loadToonsCustom in
 * the background. Fetched objects are cached in imageObjects, and addNewItem appends their IDs to
 * adaptiveList and the adapter on the main thread. Every reset bumps loadMoreJobToken, so loops
 * and callbacks started under an older token stop adding items.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.ToolBox;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LoaderImageObjects {
	HListView lv;
	Context context;

	public static int STORE_ALL = 1, STORE_SEARCH = 2, STORE_TRENDING = 3;
	boolean shouldLoadedMoreItems = true;
	/**
	 * Set while a batch is being issued; fetchQuestions and the scroll listener skip new requests
	 * while it is true.
	 */
	boolean streamLoading = false;
	boolean processingAclick=false;
	
	int startIndex = 0;
	int endIndex = 0;
	/**
	 * Each batch captures this value and compares it again before displaying, so a bump
	 * invalidates all earlier work.
	 */
	int loadMoreJobToken=0;
	public int category = STORE_ALL;

	BasePaths basePaths = new BasePaths();	

	ToolBox myActivity;
	ArrayList<String> questionList;
	/**
	 * The adapter is given positions into this list, not the IDs themselves.
	 */
	public ArrayList<String> adaptiveList;// for use with the adapter
	/**
	 * IDs already handled; its size is where the next batch starts.
	 */
	ArrayList<String> requestedObjList;
	/**
	 * A null value marks a request still pending, so the ID is not requested twice.
	 */
	public HashMap<String,ImageObject> imageObjects;

	ToolBox.ImageObjsAdapter frameManagerAdapter;

	public LoaderImageObjects(ToolBox myActivity){		
		this.lv=myActivity.imageObjHList;
		this.myActivity=myActivity;
		this.context=myActivity.getApplication();

		questionList = new ArrayList<String>();
		adaptiveList= new ArrayList<String>();
		requestedObjList = new ArrayList<String>();
		imageObjects = new HashMap<String,ImageObject>();
		frameManagerAdapter=myActivity.objectsGridAdapter;

		setListeners();
	}	

	public synchronized void loadQuestions(ArrayList<String> questionList,final int category){
		
		// Missing objects sort last: obj1 null and obj2 present gives 1 - 0 = 1. Present objects
		// go newest postTime first, most purchases first for trending, or highest queryScore first
		// for search.
		Collections.sort(questionList, new Comparator<String>() {				
			@Override
			public int compare(String questionId1, String questionId2) {
				ImageObject obj1 = imageObjects.get(questionId1);
				ImageObject obj2 = imageObjects.get(questionId2);
				if (obj1==null || obj2==null)
					return (obj1==null ? 1 : 0) - (obj2==null ? 1 : 0);

				if (category==STORE_ALL)
					return obj2.postTime.compareTo(obj1.postTime);

				else if (category==STORE_TRENDING)
					return obj2.purchases.size()-obj1.purchases.size();

				else if(category==STORE_SEARCH)
					return obj2.queryScore-obj1.queryScore;

				return obj2.postTime.compareTo(obj1.postTime);
			}
		});

		this.category=category;
		// Runs before the new list is assigned, because it clears the current questionList.
		clearList();
		// Reinstalls the paging listener in case setDummScrollListener replaced it.
		setListeners();
		this.questionList = questionList;
		loadMoreJobToken+=1;
		loadToonsCustom(loadMoreJobToken, "tab");
	}

	public synchronized void clearList(){
		loadMoreJobToken+=1;
		questionList.clear();
		frameManagerAdapter.clear();
		frameManagerAdapter.notifyDataSetChanged();
		adaptiveList.clear();
		requestedObjList.clear();
	}

	public void setListeners(){
		lv.setOnScrollListener(new AbsHListView.OnScrollListener(){
			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int loadedItems = firstVisibleItem+visibleItemCount;
				// Example: 10 items with 3 visible gives 7, so a fetch starts once
				// firstVisibleItem reaches 4.
				if(streamLoading==false && (totalItemCount-visibleItemCount)<=loadedItems){
					fetchQuestions(loadMoreJobToken,"onScroll");
				}
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {				
			}

		});
	}

	/**
	 * Swaps in a listener that does nothing, which stops scroll paging until setListeners runs
	 * again.
	 */
	public void setDummScrollListener(){
		lv.setOnScrollListener(new AbsHListView.OnScrollListener(){

			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {		
			}
		});
	}

	public void fetchQuestions(final int jobToken,final String source){
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {	
			@Override
			public void doOnBackground() {
				// loadToonsCustom is synchronized, so without this check each scroll event would
				// queue another batch.
				if(!streamLoading)
					loadToonsCustom(jobToken, source);
			}
		});
	}

	private synchronized void loadToonsCustom(final int jobToken,String source){
		streamLoading = true;
		// With 8 IDs already requested, the batch covers indices 8 to 11.
		startIndex = requestedObjList.size();
		endIndex = startIndex + 4;
		shouldLoadedMoreItems = questionList.size() > requestedObjList.size();

		if(shouldLoadedMoreItems){
			Log.d("Simple notice:","loading stream\n"+source);
			// Stops mid-batch if a reset bumps the token.
			for(int i=startIndex;i<endIndex && i<questionList.size() && jobToken==loadMoreJobToken;i++){
				final String questionID = questionList.get(i);
				if (questionID!= null && imageObjects!=null && !imageObjects.containsKey(questionID)) {
					requestedObjList.add(questionID);
					// Placeholder until the snapshot arrives.
					imageObjects.put(questionID, null);
					
					final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects,"Objects");
					fireBase.child(questionID).addValueEventListener(new ValueEventListener() {

						@Override
						public void onDataChange(DataSnapshot snapshot) {
							// Removing itself makes the listener fire once, like a single read.
							fireBase.child(questionID).removeEventListener(this);
							// results from an outdated load are only cached, not displayed
							if (jobToken!=loadMoreJobToken) {
								ImageObject staleObj = snapshot.getValue(ImageObject.class);
								if (staleObj!=null) {
									imageObjects.put(questionID, staleObj);
								} else {
									// Dropping the placeholder lets a later load request this ID
									// again.
									imageObjects.remove(questionID);
								}
								return;
							}

							ImageObject retrievedObj = snapshot.getValue(ImageObject.class);
							
							if (retrievedObj!=null) {
								imageObjects.put(questionID, retrievedObj);
								addNewItem(questionID);
							}else{
								// The null placeholder stays, so later batches treat this ID as
								// known and never show it.
								Log.d("Simple notice:","object "+questionID+" is null");
							}

						}

						@Override
						public void onCancelled(FirebaseError arg0) {
						}
					});					
				}else{
					if (jobToken!=loadMoreJobToken) {
						continue;
					}
					if (imageObjects==null) {
						AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {							
							@Override
							public void doInUIThread() {
								myActivity.recreate();
							}
						});
						return;
					}

					ImageObject object = imageObjects.get(questionID);
					if (!requestedObjList.contains(questionID)) {
						requestedObjList.add(questionID);
					}
					// A pending placeholder is only recorded here; its own callback adds it when
					// the data arrives.
					if (object != null) {
						addNewItem(questionID);
					}			
				}			
			}
		}
		// Not reached on the early return above, which leaves the flag set.
		streamLoading=false;	
	}

	public void addNewItem(final String questionID) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				// Items that arrive while cloud objects are not being shown are cached but not
				// listed.
				if (myActivity.showingCloudImageObjects) {
					adaptiveList.add(questionID);
					int index = adaptiveList.size()-1;
					frameManagerAdapter.add(index);
					frameManagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Returns the positions 0 to adaptiveList.size() - 1.
	 */
	private ArrayList<Integer> getItems(){
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < adaptiveList.size(); i++) {
			items.add(Integer.valueOf(i));
		}
		return items;
	}

	public int getWidgetIndex(View v){
		TextView thetv = (TextView) v.findViewById(R.id.widget_index_textview);
		// The view's text holds a 1-based position, so "3" gives index 2.
		int index = Integer.valueOf(thetv.getText().toString())-1;
		return index;
	}

	public void notifydataSetChangedOnUI(){
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				frameManagerAdapter.notifyDataSetChanged();
			}
		});
	}

	public void adjustWidgetSize(View v){
		// Example: a screen 1080 by 1920 gives a widget 900 by 564.
		int Wd=(int)(myActivity.screenWidth/1.2f);
		int Ht=(int)(myActivity.screenHeight/3.4f);
		v.setLayoutParams(new AbsListView.LayoutParams(Wd, Ht));		
	}

	public void toast(final String thetext){
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {		
			@Override
			public void doInUIThread() {
				Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
			}
		});		
	}

	public void waitAndFetchQuestions(){
		Runnable fetchTask = new Runnable() {			
			@Override
			public void run() {			
				// The token is read when the task runs, not when it is posted, so a reset during
				// the delay is respected.
				fetchQuestions(loadMoreJobToken,"tab");
			}
		};
		// A Handler built with no arguments uses the calling thread's Looper, so this must be
		// called from a thread that has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(fetchTask, 1000);
	}	

	
}
/*
 * Firebase stage...
 * Store 4 objects at a time. using addListener and removeListeners...
 * 
 */
