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

public class LoaderBackgroundObjects {
	HListView lv;
	Context context;

	boolean shouldLoadedMoreItems = true;
	boolean streamLoading = false;
	boolean processingAclick=false;
	
	int startIndex = 0;
	int endIndex = 0;
	int loadMoreJobToken=0;
	public int category = LoaderImageObjects.STORE_ALL;

	BasePaths basePaths = new BasePaths();	

	ToolBox myActivity;
	ArrayList<String> objIdList;
	public ArrayList<String> adaptiveList;// for use with the adapter
	ArrayList<String> requestedObjList;
	public HashMap<String,BackgroundObject> objects;

	ToolBox.BackgroundsAdapter frameManagerAdapter;

	public LoaderBackgroundObjects(ToolBox myActivity){		
		this.lv=myActivity.bgHlist;
		this.myActivity=myActivity;
		this.context=myActivity.getApplication();

		objIdList = new ArrayList<String>();
		adaptiveList= new ArrayList<String>();
		requestedObjList = new ArrayList<String>();
		objects = new HashMap<String,BackgroundObject>();
		frameManagerAdapter=myActivity.backgroundsAdapter;

		setListeners();
	}	

	public synchronized void loadObjects(ArrayList<String> objIdList,final int category){
		
		Collections.sort(objIdList, new Comparator<String>() {				
			@Override
			public int compare(String objectId1, String objectId2) {
				BackgroundObject obj1 = objects.get(objectId1);
				BackgroundObject obj2 = objects.get(objectId2);
				if (obj1==null && obj2==null)
					return 0;
				if (obj1==null)
					return 1;
				if (obj2==null)
					return -1;

				if (category==LoaderImageObjects.STORE_ALL)
					return obj2.postTime.compareTo(obj1.postTime);

				else if (category==LoaderImageObjects.STORE_TRENDING)
					return obj2.purchases.size()-obj1.purchases.size();

				else if(category==LoaderImageObjects.STORE_SEARCH)
					return obj2.queryScore-obj1.queryScore;

				return obj2.postTime.compareTo(obj1.postTime);
			}
		});

		this.category=category;
		clearList();
		setListeners();
		this.objIdList = objIdList;
		loadMoreJobToken+=1;
		loadObjectsCustom(loadMoreJobToken, "tab");
	}

	public synchronized void clearList(){
		loadMoreJobToken+=1;
		objIdList.clear();
		frameManagerAdapter.clear();
		frameManagerAdapter.notifyDataSetChanged();
		adaptiveList.clear();
		requestedObjList.clear();
		if (objects!=null)
			objects.values().removeAll(Collections.singleton(null));
	}

	public void setListeners(){
		lv.setOnScrollListener(new AbsHListView.OnScrollListener(){
			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int loadedItems = firstVisibleItem+visibleItemCount;
				if(streamLoading==false && (totalItemCount-visibleItemCount)<=loadedItems){
					fetchObjects(loadMoreJobToken,"onScroll");
				}
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {				
			}

		});
	}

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

	public void fetchObjects(final int jobToken,final String source){
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {	
			@Override
			public void doOnBackground() {
				if(!streamLoading)
					loadObjectsCustom(jobToken, source);
			}
		});
	}

	private synchronized void loadObjectsCustom(final int jobToken,String source){
		streamLoading = true;
		startIndex = requestedObjList.size();
		endIndex = startIndex + 4;
		shouldLoadedMoreItems = objIdList.size() > requestedObjList.size();

		if(shouldLoadedMoreItems){
			Log.d("Simple notice:","loading stream\n"+source);
			for(int i=startIndex;i<endIndex && i<objIdList.size() && jobToken==loadMoreJobToken;i++){
				final String objectID = objIdList.get(i);
				if (objectID!= null && objects!=null && !objects.containsKey(objectID)) {
					requestedObjList.add(objectID);
					objects.put(objectID, null);
					
					final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds,"Objects");
					fireBase.child(objectID).addValueEventListener(new ValueEventListener() {

						@Override
						public void onDataChange(DataSnapshot snapshot) {
							fireBase.child(objectID).removeEventListener(this);
							// results from an outdated load are ignored
							if (jobToken!=loadMoreJobToken) {
								return;
							}

							BackgroundObject retrievedObj = snapshot.getValue(BackgroundObject.class);
							
							if (retrievedObj!=null) {
								objects.put(objectID, retrievedObj);
								addNewItem(objectID);
							}else{
								Log.d("Simple notice:","object "+objectID+" is null");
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
					if (objects==null) {
						AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {							
							@Override
							public void doInUIThread() {
								myActivity.recreate();
							}
						});
						return;
					}

					BackgroundObject object = objects.get(objectID);
					if (object != null) {
						if (!requestedObjList.contains(objectID)) {
							requestedObjList.add(objectID);
						}
						addNewItem(objectID);
					}			
				}			
			}
		}
		streamLoading=false;	
	}

	public void addNewItem(final String questionID) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				if (myActivity.showingCloudBgObjects) {
					adaptiveList.add(questionID);
					int index = adaptiveList.size()-1;
					frameManagerAdapter.add(index);
					frameManagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private ArrayList<Integer> getItems(){
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < adaptiveList.size(); i++) {
			items.add(Integer.valueOf(i));
		}
		return items;
	}

	public int getWidgetIndex(View v){
		TextView thetv = (TextView) v.findViewById(R.id.widget_index_textview);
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
				fetchObjects(loadMoreJobToken,"tab");
			}
		};
		Handler handler = new Handler();
		handler.postDelayed(fetchTask, 1000);
	}	

	
}
/*
 * Firebase stage...
 * Store 4 objects at a time. using addListener and removeListeners...
 * 
 */
