package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.soundwand.R;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    ImageButton addImageObjectBtn;
    ImageButton addBackgroundBtn;
    ImageButton addSoundCLipBtn;
    ImageButton addVoiceFilterBtn;
    ImageButton shopImageObjectBtn;
    ImageButton shopBackgroundBtn;
    ImageButton shopSoundCLipBtn;
    ImageButton shopVoiceFilterBtn;
    ImageButton expandImageObjectBtn;
    ImageButton expandBackgroundsBtn;
    ImageButton expandSoundClipBtn;
    ImageButton expandVoiceFilterBtn;
    EditText searchTbIO;
    EditText searchTbBG;
    EditText searchTbSC;
    EditText searchTbVF;
    TextView imageObjectTitleTV;
    TextView soundCLipsTitleTV;
    TextView voiceFilterTitleTV;
    TextView backgroundsTitleTV;
    public boolean showingCloudImageObjects = false;
    public boolean showingCloudBgObjects = false;
    public boolean showingCloudSclipsObjects = false;
    public boolean showingCloudVoiceFilters = false;
    public void setMainActionBtnsListeners(){
        addImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_addImageObject);
        addBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_addBackground);
        addSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_addSoundClip);
        addVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_addVoiceFilter);

        shopImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_shopImageObject);
        shopBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_shopBackground);
        shopSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_shopSoundClip);
        shopVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_shopVoiceFilter);

        expandImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_expandImageObject);
        expandBackgroundsBtn = (ImageButton)findViewById(R.id.toolbox_expandBackground);
        expandSoundClipBtn = (ImageButton)findViewById(R.id.toolbox_expandSoundClip);
        expandVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_expandVoiceFilter);

        searchTbIO = (EditText) findViewById(R.id.search_tb_imageobjects);
        searchTbBG = (EditText) findViewById(R.id.search_tb_backgrounds);
        searchTbSC = (EditText) findViewById(R.id.search_tb_soundclips);
        searchTbVF = (EditText) findViewById(R.id.search_tb_voiceFilter);

        imageObjectTitleTV = (TextView) findViewById(R.id.image_objects_title);
        backgroundsTitleTV = (TextView) findViewById(R.id.backgrounds_title);
        soundCLipsTitleTV = (TextView) findViewById(R.id.soundclips_title);
        voiceFilterTitleTV = (TextView) findViewById(R.id.voiceFilter_title);

        searchTbIO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedObjectsOnCloud(query);
                        hideKeyboard();
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        searchTbBG.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedBackgroundsOnCloud(query);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        searchTbSC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedSoundClipsOnCloud(query);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        searchTbVF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = v.getText().toString().trim();
                    if(!query.isEmpty()){
                        loadSearchedVoiceFiltersOnCloud(query);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }

                    return true;
                }
                return false;
            }
        });
        addImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects) {
                    String query = searchTbIO.getText().toString().trim();
                    if (searchTbIO.isShown() && !query.isEmpty()) {
                        loadSearchedObjectsOnCloud(query);
                        hideKeyboard();
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbIO.isShown()) {
                        searchTbIO.setVisibility(View.VISIBLE);
                        imageObjectTitleTV.setVisibility(View.GONE);
                        searchTbIO.requestFocus();
                    }else {
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 100);
                }


            }
        });
        addBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects) {
                    String query = searchTbBG.getText().toString().trim();
                    if (searchTbBG.isShown() && !query.isEmpty()) {
                        loadSearchedBackgroundsOnCloud(query);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbBG.isShown()) {
                        searchTbBG.setVisibility(View.VISIBLE);
                        backgroundsTitleTV.setVisibility(View.GONE);
                        searchTbBG.requestFocus();
                    }else {
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, BackgroundManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 200);
                }
            }
        });
        addSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects) {
                    String query = searchTbSC.getText().toString().trim();
                    if (searchTbSC.isShown() && !query.isEmpty()) {
                        loadSearchedSoundClipsOnCloud(query);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbSC.isShown()) {
                        searchTbSC.setVisibility(View.VISIBLE);
                        soundCLipsTitleTV.setVisibility(View.GONE);
                        searchTbSC.requestFocus();
                    }else {
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 300);
                }
            }
        });
        addVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters) {
                    String query = searchTbVF.getText().toString().trim();
                    if (searchTbVF.isShown() && !query.isEmpty()) {
                        loadSearchedVoiceFiltersOnCloud(query);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbVF.isShown()) {
                        searchTbVF.setVisibility(View.VISIBLE);
                        voiceFilterTitleTV.setVisibility(View.GONE);
                        searchTbVF.requestFocus();
                    }else {
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                } else {
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });
        shopImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle back to local items only from the unfiltered cloud view; otherwise (re)load all cloud items
                if(showingCloudImageObjects && (cloudImageObjectsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbIO.isShown()) {
                    showingCloudImageObjects = false;
                    cloudImageObjectsLoader.setDummScrollListener();
                    showMylocalImageObjects();
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandImageObjectBtn.setImageResource(R.drawable.expand_32);
                }else {
                    objectsGridAdapter.clear();
                    showingCloudImageObjects = true;
                    shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
                    searchTbIO.setVisibility(View.GONE);
                    imageObjectTitleTV.setVisibility(View.VISIBLE);
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        shopBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects && (cloudBgObjectsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbBG.isShown()) {
                    showingCloudBgObjects = false;
                    cloudBgObjectsLoader.setDummScrollListener();
                    showMylocalBgObjects();
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.expand_32);
                }else {
                    backgroundsAdapter.clear();
                    showingCloudBgObjects = true;
                    shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
                    searchTbBG.setVisibility(View.GONE);
                    backgroundsTitleTV.setVisibility(View.VISIBLE);
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        shopSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                if(showingCloudSclipsObjects && (cloudSoundClipsLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbSC.isShown()) {
                    showingCloudSclipsObjects = false;
                    cloudSoundClipsLoader.setDummScrollListener();
                    showMyLocalSoundClipObjects();
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                    addSoundCLipBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandSoundClipBtn.setImageResource(R.drawable.expand_32);
                }else {
                    soundClipsAdapter.clear();
                    showingCloudSclipsObjects = true;
                    shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
                    addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
                    searchTbSC.setVisibility(View.GONE);
                    soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });
        shopVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                if(showingCloudVoiceFilters && (cloudVoiceFilterLoader.category == LoaderImageObjects.STORE_ALL) && !searchTbVF.isShown()) {
                    showingCloudVoiceFilters = false;
                    cloudVoiceFilterLoader.setDummScrollListener();
                    showMyLocalVoiceFilterObjects();
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.expand_32);
                }else {
                    voiceFiltersAdapter.clear();
                    showingCloudVoiceFilters = true;
                    shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
                    searchTbVF.setVisibility(View.GONE);
                    voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });

        expandImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects){
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 100);
                }
            }
        });

        expandBackgroundsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects){
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, BackgroundManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 200);
                }
            }
        });

        expandSoundClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects){
                    getAllSoundClipsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 300);
                }
            }
        });

        expandVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters){
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                }else{
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });
    }
}
