/*
 * Shows a toon's storyboard as a horizontal list of scene cards, each with an image loaded from a
 * file path, a 1-based index label and an editable note, and lets the user add, edit, delete and
 * annotate scenes. onCreate loads the Toon object from TinyDB under "Toon" plus the stored id. The
 * card listeners and result handlers change its StoryBoard lists of scene paths and notes, and
 * saveToonObject writes the whole object back. Adding or editing a scene launches SceneCanvas for
 * a result; onActivityResult then appends the returned path or refreshes the edited card's bitmap.
 * Adapter items are plain integer indices into the storyboard lists, and getWidgetIndex reads a
 * card's index back from its label text, so label, item and list positions must stay aligned;
 * deletions are queued in trashList and applied when resetLayerList rebuilds the adapter.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.ryanharter.android.tooltips.ToolTip;
import com.ryanharter.android.tooltips.ToolTipLayout;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SceneManager extends Activity {
    ImageButton addSceneBtn;
    ToolTipLayout bgTipContainer;
    /**
     * Last card tapped in the list; setTempParam resizes this view, so it stays null until an item
     * has been clicked.
     */
    View clickedWidget;
    /**
     * Storyboard index of the scene sent to SceneCanvas for editing, matched against card labels
     * when the EDIT_SCENE result arrives.
     */
    int editedSceneWidgetIndex;
    /**
     * Note slot that the text watcher writes into; the note click handlers set it before the edit
     * box gets any text.
     */
    int editingNoteIndex;
    /**
     * Path of the scene being edited, used both as the TinyDB image key and as the memory cache
     * key when the edit result returns.
     */
    String editingScenePath;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    /**
     * Bitmap cache keyed by scene file path and measured in kilobytes; it is created in the
     * adapter constructor.
     */
    LruCache<String, Bitmap> mMemoryCache;
    /**
     * Next integer item that updateListView appends; after a rebuild it equals the number of scene
     * paths.
     */
    int maxnum;
    float noteOrigTranslation;
    FrameLayout rootLayout;
    HListView sceneListView;
    /**
     * One flag per scene telling whether its note panel is shown, indexed like scenePathList and
     * refilled with false by getItems.
     */
    ArrayList<Boolean> sceneNotesVisis;
    private int screenHeight;
    private int screenWidth;
    /**
     * Divisors applied to the screen width and height by setTempParam; the resizer seek bars
     * overwrite them.
     */
    Float tempH;
    Float tempW;
    String toonID;
    String toonName;
    /**
     * Storyboard indices queued for deletion, consumed by deleteTrashedLayers and emptied by
     * crateNewLayerList.
     */
    ArrayList<Integer> trashList;
    static Context context = null;
    static Activity activity = null;
    static TinyDB tinydb = null;
    /**
     * Loaded Toon, serialized back to TinyDB as a whole on every save.
     */
    Toon toonO=null;
    Toon.StoryBoard sb=null;
    /**
     * Request codes that onActivityResult uses to tell a newly drawn scene from an edited one.
     */
    final int DRAW_NEW_SCENE = 100;
    final int EDIT_SCENE = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_manager);
        System.gc();
        setContentView(R.layout.scene_manager);

        context = this;
        // The static context ends up as the application context, which the adapter, Picasso, the
        // tooltip and the popup menu use later.
        SceneManager.context = getApplicationContext();
        tinydb = new TinyDB(context);
        //keeping track of the current running MS
        activity = this;
        // Screen size must be known before the root layout is sized and before any card is
        // measured.
        getScreenDimensions();
        // The stored toon id selects which saved Toon this screen opens.
        toonID = tinydb.getString("toonid");

        toonName = "Toon" + toonID;//key under which the toon is stored

        toonO = tinydb.getObject(toonName, Toon.class);//loading the Toon object stored in TinyDB
        // sb aliases the loaded toon's storyboard, so changes made through sb are written out
        // whenever toonO is saved.
        sb=toonO.storyBoard;

        sceneNotesVisis = new ArrayList();//used by SManager
        // Starts at the scene count so the next appended item matches the index a new scene will
        // get.
        maxnum = sb.scenePathList.size();
        trashList = new ArrayList();


        addSceneBtn = findViewById(R.id.add_scene_btn);
        sceneListView = findViewById(R.id.scene_lv);


        rootLayout = findViewById(R.id.scene_manager_root_layout);
        makeRootLayoutMatchWidht();


        // The adapter constructor creates mMemoryCache, so it has to run before anything touches
        // the cache.
        mGoogleCardsAdapter = new GoogleCardsAdapter();
        sceneListView.setAdapter(mGoogleCardsAdapter);
        // getItems also appends one false visibility flag per scene, which getView reads, so the
        // flags exist before any row binds.
        mGoogleCardsAdapter.addAll(getItems());

        // Initial divisors for the resizer: with a 1080-pixel-wide screen, 1.22 gives a card 885
        // pixels wide.
        tempW = 1.22F;
        tempH = 1.5F;

        setListeners();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restores the scroll position that onDestroy recorded in the storyboard.
        int visiblePosition = sb.lastViewedScene;

        // getActualPosition subtracts the first visible position minus the header count from the
        // saved value.
        visiblePosition = getActualPosition(visiblePosition);

        // Any exception from setSelection is printed and ignored so startup continues.
        try {
            sceneListView.setSelection(visiblePosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The first visible card is stored as lastViewedScene so onPostCreate can scroll back to
        // it next time.
        int lastViewedScene = sceneListView.getFirstVisiblePosition();
        sb.lastViewedScene = lastViewedScene;
        // Saves on the calling thread, so the write completes inside onDestroy before the activity
        // goes away.
        saveToonObject(false);
        super.onDestroy();
    }

    /**
     * Clears the adapter, applies queued deletions to the storyboard, then rebuilds items from the
     * trimmed lists; deleting must come before the rebuild reads the list sizes.
     */
    public void resetLayerList() {
        this.mGoogleCardsAdapter.clear();
        this.mGoogleCardsAdapter.notifyDataSetChanged();

        deleteTrashedLayers();
        crateNewLayerList();
    }

    public void deleteTrashedLayers() {
        // Indices are sorted in descending order so that removing a higher index never shifts one
        // still waiting to be removed; for example [1, 3] removes 3 and then 1.
        if (!this.trashList.isEmpty()) {
            Collections.sort(this.trashList);
            Collections.reverse(this.trashList);
            this.mGoogleCardsAdapter.clear();
            for (Integer nd : this.trashList) {
                // Unboxing to int makes remove pick the index overload rather than remove(Object).
                int num = nd;

                // The stored image is deleted through TinyDB before its path is dropped, since the
                // path is the only handle to it.
                tinydb.deleteImage(sb.scenePathList.get(num));
                sb.scenePathList.remove(num);
                sb.sceneNotesList.remove(num);

                // Removing the flag as well keeps sceneNotesVisis aligned with the path and note
                // lists.
                sceneNotesVisis.remove(num);


            }
        }
    }

    public void removeTrashedScenes(){
    }

    /**
     * Empties the trash queue, replaces the visibility flags with a fresh list and reloads the
     * items.
     */
    public void crateNewLayerList() {
        this.trashList.clear();
        this.mGoogleCardsAdapter.notifyDataSetChanged();

        // A new list is needed because getItems appends, and reusing the old one would leave extra
        // flags.
        this.sceneNotesVisis = new ArrayList();

        this.maxnum = sb.scenePathList.size();

        this.mGoogleCardsAdapter.addAll(getItems());
    }

    public void setListeners() {
        this.addSceneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index -1 is passed because the new-scene branch of openSceneCanvas does not read
                // it.
                SceneManager.this.openSceneCanvas(true, -1);
            }
        });
        this.sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Remembers the tapped card so the resizer seek bars know which view to resize.
                clickedWidget = view;
            }
        });

        this.sceneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
                // A long press opens the delete popup; returning false reports the long press as
                // not consumed.
                SceneManager.this.showPopupMenuSceneWidget(v, position);
                return false;
            }
        });
    }

    private ArrayList<Integer> getItems() {
        // Items are the indices 0 to n-1; with three scenes this returns [0, 1, 2] and appends
        // three false flags.
        ArrayList<Integer> layerListItems = new ArrayList();
        for (int i = 0; i < sb.scenePathList.size(); i++) {
            layerListItems.add(Integer.valueOf(i));
            this.sceneNotesVisis.add( false);
        }
        return layerListItems;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled results are ignored.
        if (resultCode == -1) {
            // A successful result without an intent carries no path and is dropped.
            if (data == null) {
                return;
            }
            if (trashList.isEmpty()) {
            }
            if (requestCode == DRAW_NEW_SCENE) {

                // SceneCanvas returns the saved file path under "editedScenePath"; it becomes the
                // new last scene.
                String scenePath = data.getStringExtra("editedScenePath");
                sb.scenePathList.add(scenePath);
                // A new scene starts with a note of a single space.
                sb.sceneNotesList.add(" ");
                sceneNotesVisis.add(false);

                sceneNotesVisis.add(false);

                // Saves in the background, then updateListView appends maxnum, which equals the
                // new scene's index.
                saveToonObject(true);
                updateListView();

                // Scrolls to the new last scene; with four paths this selects position 3.
                int visiblePosition = sb.scenePathList.size() - 1;
                sceneListView.setSelection(visiblePosition);
            }
            if (requestCode == EDIT_SCENE) {
                // Scans the visible rows for the card whose label matches the edited index, since
                // no reference to that card is kept.
                int visiblePosition1 = sceneListView.getFirstVisiblePosition();
                int cnt = sceneListView.getLastVisiblePosition();
                for (int z = visiblePosition1; z <= cnt; z++) {

                    // Turns the adapter position into a child index for getChildAt.
                    visiblePosition1 = getActualPosition(z);
                    View child = sceneListView.getChildAt(visiblePosition1);
                    if (getWidgetIndex(child) == editedSceneWidgetIndex) {
                        View sceneTV = child.findViewById(R.id.scene_tv);


                        String filePath = editingScenePath;
                        // Reloads the edited image from TinyDB using the path saved when editing
                        // began.
                        Bitmap bitmap = tinydb.getImage(filePath);


                        // resizeBitmap takes height before width; a 1080x1920 screen gives a
                        // height of 1280 and a width of 635.
                        bitmap = resizeBitmap(bitmap, (int) (((float) this.screenHeight) / 1.5F), (int) (((float) this.screenWidth) / 1.7F));

                        // The old entry is removed first because addBitmapToMemoryCache only puts
                        // when the key is absent, so the stale bitmap would otherwise stay cached.
                        this.mMemoryCache.remove(filePath);
                        this.mGoogleCardsAdapter.addBitmapToMemoryCache(filePath, bitmap);
                        ((ImageView) sceneTV).setImageBitmap(bitmap);

                        // Bounces the refreshed card so the updated scene is noticeable.
                        YoYo.with(Techniques.BounceInDown)
                                .delay(95)
                                .duration(400)
                                .playOn(child);
                    }
                }

                // Persists the storyboard after the edit round trip, including the highestSceneNum
                // bump made when editing began.
                saveToonObject(true);
            }
        }
    }

    public void createAndShowResizer(Boolean isOff) {
        // The tooltip is built only when none exists or isOff is true; isOff clears the existing
        // container and builds a fresh one.
        if (bgTipContainer == null || isOff) {
            if (isOff && bgTipContainer != null) {
                bgTipContainer.removeAllViews();
                bgTipContainer = null;//recycle garbage
            }
            bgTipContainer = this.findViewById(R.id.tooltip_container);
            View tooltipView = LayoutInflater.from(context).inflate(R.layout.widget_resizer, null);
            final TextView widthTv = tooltipView.findViewById(R.id.display_w);
            final TextView heightTv = tooltipView.findViewById(R.id.display_h);
            SeekBar widthSeeker = tooltipView.findViewById(R.id.seekbar_w);
            SeekBar heightSeeker = tooltipView.findViewById(R.id.seekbar_h);
            // The resizer tooltip is anchored above the add-scene button and holds the two seek
            // bars and their readouts.
            ToolTip tip = new ToolTip.Builder(context)
                    .anchor(addSceneBtn)
                    .gravity(Gravity.TOP)
                    .color(Color.BLACK)
                    .pointerSize(3)
                    .contentView(tooltipView)
                    .build();
            bgTipContainer.addTooltip(tip);

            // Both bars run from 0 to 50 and are read as one-decimal divisors.
            widthSeeker.setMax(50);
            heightSeeker.setMax(50);

            widthSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The first digit becomes the whole part and the rest follow the point:
                    // progress 12 gives "1.2", progress 7 gives "7." which parses as 7.0, and
                    // progress 50 gives "5.0".
                    String text = Integer.toString(i);
                    String picer = text.substring(0, 1) + "." + text.substring(1, text.length());
                    tempW = Float.valueOf(picer);
                    widthTv.setText(picer);
                    // Applies the new divisors to clickedWidget at once, so a card must have been
                    // tapped before the bars move.
                    setTempParam();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            heightSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    String text = Integer.toString(i);
                    // Same digit-to-decimal mapping as the width bar, applied to tempH.
                    String picer = text.substring(0, 1) + "." + text.substring(1, text.length());
                    tempH = Float.valueOf(picer);
                    heightTv.setText(picer);
                    setTempParam();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


        }
        // Shown whether the tooltip was just built or reused.
        bgTipContainer.setVisibility(View.VISIBLE);
    }

    public void adjustWidgetSize(View child) {
        // Default card size: on a 1080x1920 screen this gives 514 by 1280 pixels.
        int mW = (int) (((float) this.screenWidth) / 2.1F);
        int mH = (int) (((float) this.screenHeight) / 1.5F);
        child.setLayoutParams(new AbsHListView.LayoutParams(mW, mH));
    }

    public void setTempParam() {
        // Divides the screen size by the current divisors; 1080 / 1.22 gives 885 and 1920 / 1.5
        // gives 1280.
        int neww = (int) (((float) screenWidth) / tempW);
        int newh = (int) (((float) screenHeight) / tempH);
        AbsHListView.LayoutParams params = new AbsHListView.LayoutParams(neww, newh);
        clickedWidget.setLayoutParams(params);
    }


    /**
     * True writes on a background job and false writes on the calling thread; either way the whole
     * Toon is serialized under toonName.
     */
    public void saveToonObject(boolean same_thread) {
        if (same_thread) {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    tinydb.putObject(toonName, toonO);
                }
            });
        } else {
            tinydb.putObject(toonName, toonO);
        }
    }

    private void showPopupMenuSceneWidget(final View V, final int position) {
        PopupMenu popup = new PopupMenu(context, V);
        // The only menu entry is Delete, with item id 100.
        popup.getMenu().add(0, 100, 0, "Delete");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == 100) {
                    // Removes the row at its adapter position, while the queued value is the
                    // storyboard index read from the card label.
                    mGoogleCardsAdapter.remove(position);
                    trashList.add(getWidgetIndex(V));
                    // resetLayerList applies the queued deletion and rebuilds every card, so
                    // labels are renumbered from 1.
                    resetLayerList();
                    // Persists the trimmed storyboard in the background.
                    saveToonObject(true);
                }
                return false;
            }
        });
        popup.show();
    }

    public Bitmap getCroppedAssetImage(String chosenImage) {
        Bitmap bitmap = null;
        try {
            // Loads the named asset, turns it into a bitmap and rotates it 90 degrees; if reading
            // fails the exception is printed and the bitmap stays null.
            bitmap = RotateBitmap(drawableToBitmap(getAssetImage(context, chosenImage)), 90);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Center-crops to a third smaller than the screen width and a little under its height;
        // 1080x1920 gives 720 by 1745.
        return ThumbnailUtils.extractThumbnail(bitmap, (int) (((float) screenWidth) / 1.5F), (int) (((float) screenHeight) / 1.1F), 2);
    }

    public Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // A 90-degree turn swaps width and height, and the true filter flag smooths the resampled
        // pixels.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable already holds a bitmap and returns it directly; any other drawable is
        // drawn onto a new ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public Drawable getAssetImage(Context context, String chosenImage) throws IOException {
        // Reads assets/drawable/<name>.jpg through a buffered stream and wraps the decoded bitmap
        // as a drawable.
        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(context.getResources().getAssets().open("drawable/" + chosenImage + ".jpg")));
        return new BitmapDrawable(context.getResources(), bitmap);
    }


    public int getActualPositionMiniLV(int position) {
        // Same offset as getActualPosition: with the first visible position 4 and no headers,
        // position 6 maps to child 2.
        return position - (this.sceneListView.getFirstVisiblePosition() - this.sceneListView.getHeaderViewsCount());
    }

    public void makeRootLayoutMatchWidht() {
        // Fixes the root layout to the full screen size in pixels.
        FrameLayout.LayoutParams ferthaParamSlash = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        rootLayout.setLayoutParams(ferthaParamSlash);
    }

    private void getScreenDimensions() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width and height of the default display in pixels, used for every card and bitmap size
        // here.
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
    }

    // converts an adapter position into an index among the currently visible child views
    public int getActualPosition(int position) {
        // For example, with the first visible position 2 and one header, adapter position 5 maps
        // to child 4.
        return position - (sceneListView.getFirstVisiblePosition() - sceneListView.getHeaderViewsCount());
    }

    public void updateListView() {
        // Appends the next index and advances the counter; with three scenes it adds 3 and maxnum
        // becomes 4.
        mGoogleCardsAdapter.add(maxnum);
        mGoogleCardsAdapter.notifyDataSetChanged();
        maxnum += 1;
    }


    public void openSceneCanvas(Boolean drawNew, int widgetIndex) {

        Intent intent = new Intent(this, SceneCanvas.class);
        if (drawNew) {
            // Both branches increment highestSceneNum and pass the new value to SceneCanvas.
            sb.highestSceneNum += 1;
            intent.putExtra("isNewScene", true);
            intent.putExtra("highestSceneNum", this.sb.highestSceneNum);

            startActivityForResult(intent, DRAW_NEW_SCENE);
        } else {
            sb.highestSceneNum += 1;
            // Index and path are kept in fields because the EDIT_SCENE result only reports success
            // and needs them to find and refresh the card.
            editedSceneWidgetIndex = widgetIndex;
            editingScenePath = sb.scenePathList.get(editedSceneWidgetIndex);
            intent.putExtra("isNewScene", false);
            intent.putExtra("editingScenePath", sb.scenePathList.get(editedSceneWidgetIndex));
            intent.putExtra("highestSceneNum", sb.highestSceneNum);
            startActivityForResult(intent, EDIT_SCENE);
        }

        // Cached card bitmaps are evicted once the canvas activity has been started.
        clearListBitmapCache();

    }

    public void openCanvasToEditScene(){
        // Starts SceneManager itself under the edit request code, with the isNewScene flag stored
        // in TinyDB rather than in the intent.
        Intent intent = new Intent(this, SceneManager.class);
        tinydb.putBoolean("isNewScene", false);
        startActivityForResult(intent, EDIT_SCENE);
        clearListBitmapCache();
    }

    public void clearListBitmapCache() {


        // Eviction runs on a background job, and any exception it throws is swallowed.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    mMemoryCache.evictAll();
                } catch (Exception e) {

                }
            }
        });

    }


    /**
     * Items are storyboard indices rather than positions; the view and viewHolder fields hold
     * whichever row was bound last.
     */
    private class GoogleCardsAdapter extends ArrayAdapter<Integer> {
        View view;
        GoogleCardsAdapter.ViewHolder viewHolder;

        /**
         * Puts only when the key is absent, so an existing bitmap is never replaced; callers that
         * replace must remove first.
         */
        private void addBitmapToMemoryCache(String key, Bitmap Bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                SceneManager.this.mMemoryCache.put(key, Bitmap);
            }
        }

        /**
         * Any exception is treated as a cache miss and returns null.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return SceneManager.this.mMemoryCache.get(key);
            } catch (Exception E) {
                return null;
            }
        }

        public GoogleCardsAdapter() {
            // Capacity is one-twentieth of the maximum heap in kilobytes, matching sizeOf's units;
            // a 256 MB heap gives 13107 KB.
            SceneManager.this.mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024) / 20) {
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        private void setImageView(GoogleCardsAdapter.ViewHolder holder, int position) {
            String scenepath = sb.scenePathList.get(position);
            // Picasso loads the scene file straight from its path and scales it to fit the image
            // view.
            Picasso.with(context).load(new File(scenepath)).fit().into(holder.SceneTv);
        }

        @Override
        public View getView(int position,  View convertView,  ViewGroup parent) {
            // A recycled row reuses its stored holder; a new row is inflated, sized and given the
            // canvas background once.
            this.view = convertView;
            if (this.view == null) {
                this.view = LayoutInflater.from(SceneManager.context).inflate(R.layout.scene_widget, parent, false);
                this.viewHolder = new GoogleCardsAdapter.ViewHolder();
                this.viewHolder.widgetIndex = this.view.findViewById(R.id.widget_index_textview);
                this.viewHolder.noteHolder = this.view.findViewById(R.id.scene_note_holder_base);
                this.viewHolder.doneEditNote = this.view.findViewById(R.id.done_editing_scene_note);
                this.viewHolder.editSceneNote = this.view.findViewById(R.id.edit_scene_note);

                this.viewHolder.SceneTv = this.view.findViewById(R.id.scene_tv);
                this.viewHolder.noteTextBox = this.view.findViewById(R.id.scene_note_textbox);
                this.viewHolder.noteTextView = this.view.findViewById(R.id.scene_note_tv);
                this.viewHolder.showSceneComment = this.view.findViewById(R.id.show_scene_note);
                this.viewHolder.editScene = this.view.findViewById(R.id.edit_scene_frame);

                SceneManager.this.adjustWidgetSize(this.view);

                // The rotated and cropped canvas asset sits behind each scene image as its
                // background.
                Bitmap imageBM = SceneManager.this.getCroppedAssetImage("canvasa1");

                BitmapDrawable canvaDD = new BitmapDrawable(SceneManager.this.getResources(), imageBM);
                this.viewHolder.SceneTv.setBackground(canvaDD);


                // The holder is stored in the tag so a recycled row skips the view lookups.
                this.view.setTag(this.viewHolder);
            } else {
                this.viewHolder = (GoogleCardsAdapter.ViewHolder) convertView.getTag();
            }

            // The item value is the scene index, which selects the path, note and flag for this
            // row.
            int i = ((Integer) getItem(position)).intValue();
            // The label stores index plus one, and getWidgetIndex reverses it, so every handler
            // relies on this text to know which scene a card shows.
            this.viewHolder.widgetIndex.setText("" + (i + 1));//setting index value
            setImageView(this.viewHolder, i);
            // Note panel visibility comes from the per-scene flag, so toggles survive row
            // recycling.
            if (sceneNotesVisis.get(i)) {
                this.viewHolder.noteHolder.setVisibility(View.VISIBLE);
            } else {
                this.viewHolder.noteHolder.setVisibility(View.INVISIBLE);
            }
            // Every bind resets the card to display mode, since a recycled row may still be
            // showing the edit box.
            this.viewHolder.doneEditNote.setVisibility(View.GONE);
            this.viewHolder.editSceneNote.setVisibility(View.VISIBLE);
            this.viewHolder.noteTextView.setText(sb.sceneNotesList.get(i));
            this.viewHolder.noteTextView.setAlpha(1.0F);
            this.viewHolder.noteTextView.setVisibility(View.VISIBLE);
            this.viewHolder.noteTextBox.setAlpha(0.0F);
            this.viewHolder.noteTextBox.setVisibility(View.INVISIBLE);
            this.viewHolder.noteTextBox.clearFocus();

            this.viewHolder.editSceneNote.setOnClickListener(new View.OnClickListener() {
                public void onClick( View v) {
                    // Five parent hops from the pencil button reach the card root, so this count
                    // must match the nesting in the scene_widget layout.
                    View parent = (View) v.getParent().getParent().getParent().getParent().getParent();
                    final int index = SceneManager.getWidgetIndex(parent);
                    EditText noteTextBox = parent.findViewById(R.id.scene_note_textbox);
                    final TextView noteText = parent.findViewById(R.id.scene_note_tv);
                    final ImageView doneEditBtn = parent.findViewById(R.id.done_editing_scene_note);

                    // Points the text watcher at this scene before setText loads the note into the
                    // box.
                    SceneManager.this.editingNoteIndex = index;
                    noteTextBox.setText(sb.sceneNotesList.get(index));
                    noteTextBox.setFocusableInTouchMode(true);
                    noteTextBox.requestFocus();
                    noteTextBox.setVisibility(View.VISIBLE);
                    noteTextBox.setAlpha(0.0F);
                    noteTextBox.animate().alpha(1.0F).setDuration(400).start();
                    // After the fade, the done button appears and both the pencil and the note
                    // text are hidden.
                    noteText.animate().alpha(0.0F).setDuration(400).withEndAction(new Runnable() {
                        public void run() {
                            doneEditBtn.setVisibility(View.VISIBLE);
                            v.setVisibility(View.GONE);
                            noteText.setVisibility(View.GONE);
                        }
                    }).start();
                }
            });
            // Tapping the note text enters edit mode at once, swapping buttons without waiting for
            // the fade.
            this.viewHolder.noteTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View parent = (View) v.getParent().getParent().getParent().getParent().getParent();
                    int index = SceneManager.getWidgetIndex(parent);
                    EditText noteTextBox = parent.findViewById(R.id.scene_note_textbox);
                    TextView noteText = parent.findViewById(R.id.scene_note_tv);
                    ImageView doneEdit = parent.findViewById(R.id.done_editing_scene_note);
                    ImageView editText = parent.findViewById(R.id.edit_scene_note);

                    SceneManager.this.editingNoteIndex = index;
                    noteTextBox.setText(sb.sceneNotesList.get(index));
                    noteTextBox.setFocusableInTouchMode(true);
                    noteTextBox.requestFocus();
                    noteTextBox.setVisibility(View.VISIBLE);
                    noteTextBox.setAlpha(0.0F);
                    noteTextBox.animate().alpha(1.0F).setDuration(400).start();
                    noteText.animate().alpha(0.0F).setDuration(400).start();
                    v.setVisibility(View.GONE);
                    doneEdit.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                }
            });
            // A watcher is added on every bind; each write goes to editingNoteIndex rather than
            // this row's index, so the edit handlers must set that field first.
            this.viewHolder.noteTextBox.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void afterTextChanged(Editable editable) {
                    // The setText calls in the edit handlers also fire this, writing the loaded
                    // note back unchanged; each change saves the whole Toon in the background.
                    sb.sceneNotesList.set(editingNoteIndex, editable.toString());
                    saveToonObject(true);
                }


            });
            // Leaves edit mode: copies the saved note into the text view, fades the box out and
            // brings the pencil back.
            this.viewHolder.doneEditNote.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View parent = (View) v.getParent().getParent().getParent().getParent().getParent();
                    int index = SceneManager.getWidgetIndex(parent);
                    EditText noteTextBox = parent.findViewById(R.id.scene_note_textbox);
                    TextView noteText = parent.findViewById(R.id.scene_note_tv);
                    ImageView editText = parent.findViewById(R.id.edit_scene_note);

                    noteText.setText(sb.sceneNotesList.get(index));
                    noteTextBox.clearFocus();
                    noteTextBox.setVisibility(View.VISIBLE);
                    noteTextBox.setAlpha(1.0F);
                    noteTextBox.animate().alpha(0.0F).setDuration(400).start();
                    noteText.setVisibility(View.VISIBLE);
                    noteText.animate().alpha(1.0F).setDuration(400).start();
                    v.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    saveToonObject(true);
                }


            });
            this.viewHolder.editScene.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The edit frame sits two levels below the card root, so two parent hops reach
                    // the label.
                    int editedSceneWidgetIndex = SceneManager.getWidgetIndex((View) v.getParent().getParent());
                    SceneManager.this.openSceneCanvas(false, editedSceneWidgetIndex);
                }
            });
            // Toggles the note panel with a slide or bounce animation and records the new state in
            // the scene's flag.
            this.viewHolder.showSceneComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View parent = (View) v.getParent().getParent();
                    int ind = SceneManager.getWidgetIndex(parent);
                    FrameLayout noteHolder = parent.findViewById(R.id.scene_note_holder_base);
                    noteHolder.getHeight();
                    noteHolder.getTranslationY();
                    if (SceneManager.this.sceneNotesVisis.get(ind)) {
                        YoYo.with(Techniques.SlideOutDown)
                                .duration(800)
                                .playOn(noteHolder);
                        SceneManager.this.sceneNotesVisis.set(ind, false);
                    } else {
                        noteHolder.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.BounceInUp)
                                .duration(750)
                                .playOn(noteHolder);
                        SceneManager.this.sceneNotesVisis.set(ind, true);
                    }
                }
            });
            return this.view;
        }


        private class ViewHolder {
            ImageView SceneTv;
            ImageView doneEditNote;
            ImageView editSceneNote;
            ImageView editScene;
            FrameLayout noteHolder;
            EditText noteTextBox;
            TextView noteTextView;
            ImageView showSceneComment;
            TextView widgetIndex;

            private ViewHolder() {
            }
        }
    }

    /**
     * Parses the card label and subtracts one, so "3" gives 2; text that is not a whole number
     * throws NumberFormatException.
     */
    public static int getWidgetIndex(View V) {
        return Integer.valueOf(((TextView) V.findViewById(R.id.widget_index_textview))
                .getText().toString()
        ).intValue() - 1;
    }

    /**
     * Takes height before width and swaps them for createScaledBitmap; the false flag skips
     * filtering.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int scaledHeight, int scaledWidth) {
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }

    /**
     * Shows a long toast through the static context.
     */
    public void Toast(String msg) {
        Toast.makeText(SceneManager.context, msg, Toast.LENGTH_LONG).show();
    }

}
