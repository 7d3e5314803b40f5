/*
 * Ties a drawing screen's buttons, a CanvasView and a background ImageView into one pen, eraser
 * and image-insert workflow. The constructor finds the views, wires the click listeners and
 * restores the saved pen colour and width from TinyDB. Inserted images are kept as movable
 * ImageViews in a FrameLayout holder, keyed by tag in imageObjects, until a mode switch or capture
 * flattens them into the canvas bitmap. Background bitmaps are held in currentBG, and each
 * replacement recycles the previous one. Several setters copy the incoming bitmap and apply it on
 * the main thread through AsyncJob, so the caller keeps ownership of its own bitmap.
 */
package com.alroza.learnstation.util;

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
import android.media.ExifInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.Image_Object_Manager;
import com.alroza.soundwand.R;
import com.squareup.picasso.Picasso;
import com.thuytrinh.android.collageviews.ImageObjectMultiTouchListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Just an object that aggregates pen-related stuffs
 */
public class PenServiceRcanvas {

    /**
     * Bitmap behind bgView, used when merging a page; it is recycled whenever a new background
     * replaces it, so callers receive copies rather than this instance.
     */
    public Bitmap currentBG;
    Bitmap currentFG;
    /**
     * Inserted image views keyed by the Integer stored in each view's tag, which is how
     * removeImage finds its entry.
     */
    HashMap<Integer, ImageView> imageObjects;
    TinyDB tinydb;

    private Context mContext;

    Activity activity;
    public ImageView mPenBtn;
    public ImageView mEraserBtn;
    public ImageView mImageObjectBtn;

    public PopupMenu popupMenu2, popupMenu3;
    ArrayList<Integer> colors;
    /**
     * Fallback palette; showColourPicker and justAddBlackAndWhite both reassign it, so its length
     * is not fixed.
     */
    int[] dColors;
    int currentPenColor = Color.BLACK;
    boolean haveDerivedPallete;

    public FrameLayout imageObjectsHolder;
    private ImageView mUndoBtn;
    private ImageView mRedoBtn;

    public CanvasView rawCanvasView;
    public ImageView bgView;

    public PenServiceRcanvas(Activity mActivity, Context context){
        this.activity = mActivity;
        mContext = context;
        tinydb = new TinyDB(context);

        colors = new ArrayList<Integer>();

        dColors = new int[]{0xfff44336, 0xff8bc34a, 0xffffeb3b, 0xfffafafa,
                0xffe91e63, 0xffff7043, 0xffffc107, 0xffcddc39,
                0xff00bcd4, 0xff9d9d9d, 0xff01942e, 0xff04672e,
                0xff727272, 0xff303030, 0xff131313, 0xff70690f};


        mPenBtn = (ImageView) activity.findViewById(R.id.penBtn);
        mPenBtn.setOnClickListener(mPenBtnClickListener);
        mEraserBtn = (ImageView) activity.findViewById(R.id.eraseBtn);
        mEraserBtn.setOnClickListener(mEraserBtnClickListener);

        mImageObjectBtn = (ImageView) activity.findViewById(R.id.insertBtn);
        // A detached ImageView stands in when the layout has no insert button, so the listeners,
        // selectButton and the isSelected checks still work.
        if(mImageObjectBtn == null)mImageObjectBtn = new ImageView(context);
        mImageObjectBtn.setOnClickListener(mImageObjectBtnClickListener);
        mImageObjectBtn.setOnLongClickListener(mInsertBtnLongClickListener);


        imageObjectsHolder = (FrameLayout) activity.findViewById(R.id.image_objects_table);
        setupImageObjectSpace();

        mUndoBtn = (ImageView) activity.findViewById(R.id.undoBtn);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mUndoBtn.setEnabled(true);

        mRedoBtn = (ImageView) activity.findViewById(R.id.redoBtn);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setEnabled(true);

        rawCanvasView = (CanvasView) activity.findViewById(R.id.customCanvasView);
        rawCanvasView.setAlpha(0.99f);
        bgView = (ImageView) activity.findViewById(R.id.customCanvasBGView);

        haveDerivedPallete = false;

        // The stored width is treated as pixels and divided by the screen density factor before it
        // is applied to the canvas.
        int pen_size = pixelsToDp(getDefaultPenSize(context));

        rawCanvasView.setPaintStrokeWidth(pen_size);
        int selectedColor = tinydb.getInt("selectedColor");
        // TinyDB yields 0 for an unset int, so 0 means no saved colour and the pen falls back to
        // black.
        if(selectedColor != 0){
            currentPenColor = selectedColor;
        }else{
            currentPenColor = Color.BLACK;
        }
        rawCanvasView.setPaintStrokeColorForNativeUser(currentPenColor);

        rawCanvasView.setBackgroundView(bgView);

        // Must run after mEraserBtn is assigned, because that button anchors the popup.
        initializePopupMenu(); //for eraser dropdown menu
    }

    /**
     * Builds the eraser's dropdown with a single item, id 1; choosing it wipes the canvas and any
     * inserted images, then returns to pen mode.
     */
    public void initializePopupMenu(){
        //for eraser dropdown menu
        popupMenu2 = new PopupMenu(mContext, mEraserBtn);
        popupMenu2.getMenu().add(Menu.NONE, 1, Menu.NONE, "clear all");
        //registering popup with OnMenuItemClickListener
        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 1){
                    clearCanvas();
                    setModeBackToPen();
                }
                return true;
            }
        });
    }

    /**
     * Opens the colour and width dialog, using the palette saved under "myColors" or seeding it
     * with 17 defaults on first use. A chosen colour becomes the pen colour at once, and a chosen
     * width passes through pixelsToDp before it reaches the canvas. The 4 and 2 are handed
     * straight to the dialog's initialize call.
     */
    public void showColourPicker()
    {
        ColorPickerDialog d = new ColorPickerDialog();

        ArrayList<Integer> myColors = tinydb.getListInt("myColors");
        // First use: the defaults are shown and also persisted, so later calls take the else
        // branch.
        if(myColors.isEmpty()) {
            d.initialize(
                    R.string.color_picker_default_title,
                    dColors = new int[]{
                        0xfff44336, 0xff8bc34a, 0xffffeb3b, 0xfffafafa,
                        0xffe91e63, 0xffff7043, 0xffffc107, 0xffcddc39,
                        0xff00bcd4, 0xff9d9d9d, 0xff022873, 0xff01942e,
                        0xff04672e, 0xff727272, 0xff303030, 0xff131313,
                        0xff70690f
                    },
                    currentPenColor, 4, 2);

            for (int i = 0; i < dColors.length; i++) {
                myColors.add(dColors[i]);
            }
            tinydb.putListInt("myColors", myColors);
        }else{
            // Trims the stored list to at most 36 entries and persists it before the list is
            // copied into the int array the dialog needs.
            deductColorsIfTooMuch(myColors);
            int[] arrayColors = new int[myColors.size()];
            for(int i=0;i<arrayColors.length; i++){
                arrayColors[i] =  myColors.get(i);
            }
            d.initialize(R.string.color_picker_default_title, arrayColors, currentPenColor, 4, 2);
        }

        d.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            public void onColorSelected(int color) {
                currentPenColor = color;
                rawCanvasView.setPaintStrokeColorForNativeUser(currentPenColor);
            }

        });
        d.setOnWidthSelectedListener(new ColorPickerDialog.OnWidthSelectedListener() {
            public void onWidthSelected(int width) {
                int assignWidth = pixelsToDp(width);
                rawCanvasView.setPaintStrokeWidth(assignWidth);
            }
        });

        d.show(activity.getFragmentManager(), "colorpicker");
    }

    /**
     * Returns the saved pen width, or computes and saves a default the first time. Screens with
     * density 3.0 or more get 270 / 2.5 = 108, all others 95 / 2.5 = 38. Because the result is
     * stored, later calls skip the density check until the preference is reset to 0.
     */
    public int getDefaultPenSize(Context context){
        int widthFromPref = tinydb.getInt("penWidthPref");
        if(widthFromPref == 0){
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;

            int defaultPixel = 95;
            if(density >= 3.0) {
                defaultPixel = 270;
            }
            widthFromPref = (int)(defaultPixel / 2.5f);
            tinydb.putInt("penWidthPref", widthFromPref);
        }
        return widthFromPref;
    }

    public void setBackgroundTransparency(float transparencyRatio){
        ImageView bg = (ImageView) activity.findViewById(R.id.customCanvasBGView);
        bg.setAlpha(transparencyRatio);
    }

    /**
     * Divides by the density factor dpi/160 and truncates toward zero. Example: at 480 dpi the
     * factor is 3, so 108 becomes 36; at 160 dpi the value is unchanged.
     */
    public int pixelsToDp(float penWidthPixels){
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int dpi = displayMetrics.densityDpi;
        int widthInDp = (int) (penWidthPixels/(dpi/160f));
        return widthInDp;
    }

    /**
     * Keeps exactly one of the pen, eraser and insert buttons selected. Selection state also acts
     * as the mode flag that the click listeners and isErasing read.
     */
    public void selectButton(View button){
        mPenBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        mImageObjectBtn.setSelected(false);
        button.setSelected(true);
        // A fresh random 4-character value is written on every call, so the stored string changes
        // with each button selection.
        tinydb.putString("command-HideCropWindow", getRandomSring(4));
    }

    public void setPenInfo(int penColor, float penWidth, String blotWidth){
        // Black is treated as the eraser signal: instead of being used as a colour, it switches
        // the canvas into eraser mode at the given width.
        if(penColor == Color.BLACK) //ERASER MODE
        {
            selectButton(mEraserBtn); //select eraser button
            rawCanvasView.setPaintStrokeWidth(penWidth);
            rawCanvasView.setModeToEraser();
        } else {
            rawCanvasView.setPaintStrokeColor(penColor);
            rawCanvasView.setPaintStrokeWidth(penWidth);
        }
    }

    /**
     * Same black-means-eraser rule as setPenInfo. Other colours are applied and saved under
     * "myLastPenColor"; the eraser case saves nothing.
     */
    public void setPenColor(int penColor){
        if(penColor == Color.BLACK){ //ERASER MODE
            selectButton(mEraserBtn); //select eraser button
            rawCanvasView.setModeToEraser();
        } else {
            rawCanvasView.setPaintStrokeColor(penColor);
            tinydb.putInt("myLastPenColor", penColor);
        }
    }

    /**
     * Before leaving image-insert mode with images still pending, they are flattened into the
     * canvas and the holder is hidden. A click on an already-selected pen button opens the colour
     * picker instead of reselecting it.
     */
    private final View.OnClickListener mPenBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mImageObjectBtn.isSelected() && !imageObjects.isEmpty()){
                processAddedImage();
                hideImageObjectsArea();
            }
            if(v.isSelected()){
                showColourPicker();
            }else{
                selectButton(mPenBtn); //select pen button
            }
            rawCanvasView.setModeToDraw();
        }
    };

    private final View.OnClickListener mImageObjectBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The insert activity launches on every click; the mode switch happens only when the
            // button was not already selected.
            if(!mImageObjectBtn.isSelected()){
                selectButton(mImageObjectBtn); //select image object button
                rawCanvasView.setModeToImageObject();
            }

            Intent intent = new Intent(activity, Image_Object_Manager.class);
            intent.putExtra("calledFromEditor", true);
            // The result comes back to the activity's onActivityResult under request code 200.
            activity.startActivityForResult(intent, 200);

        }
    };

    /**
     * Re-inserts the last stamp saved under "lastStampPath" if that file still exists. Returning
     * false leaves the long press unconsumed when there is no stamp to add.
     */
    private View.OnLongClickListener mInsertBtnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(!mImageObjectBtn.isSelected()){
                selectButton(mImageObjectBtn); //select image object button
                rawCanvasView.setModeToImageObject();
            }
            String stampPath = tinydb.getString("lastStampPath");
            if(!stampPath.isEmpty()){
                if(new File(stampPath).exists()) {
                    Bitmap lastSticker = tinydb.getImage(stampPath);
                    addImageObject(lastSticker);
                    return true;
                }
            }
            return false;
        }
    };

    private final View.OnClickListener mEraserBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Same flattening step as the pen button, so pending images are committed before
            // erasing starts.
            if(mImageObjectBtn.isSelected() && !imageObjects.isEmpty()){
                processAddedImage();
                hideImageObjectsArea();
            }
            // The first click switches to eraser mode; a click on the already-selected eraser
            // opens the "clear all" dropdown.
            if(!mEraserBtn.isSelected()){
                selectButton(mEraserBtn); //select eraser button
                rawCanvasView.setModeToEraser();
            }else{
                popupMenu2.show();
            }

        }
    };

    private final View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both buttons, so it dispatches on which view was clicked; any
            // other view is ignored.
            if(v.equals(mUndoBtn))  rawCanvasView.undo();
            else if (v.equals(mRedoBtn)) rawCanvasView.redo();
        }
    };

    public void setModeBackToPen(){
        selectButton(mPenBtn);
        rawCanvasView.setModeToDraw();
    }

    /**
     * Reads the eraser button's selection state rather than asking the canvas for its mode.
     */
    public boolean isErasing(){
            return mEraserBtn.isSelected();
    }

    /**
     * Recycles the canvas's current bitmap before clear(), removes all inserted images, and resets
     * the pan, zoom and rotation of both the canvas and background views.
     */
    public void clearCanvas() {
        recycleBitmap(rawCanvasView.bitmap);
        rawCanvasView.clear();
        clearImageObjects();
        resetViewTransformation(bgView);
        resetViewTransformation(rawCanvasView);
    }

    /**
     * Blocks the calling thread; an interruption is printed and swallowed, so the method returns
     * early without rethrowing.
     */
    public void sleepThread(int milliseconds){
        try {
            java.lang.Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setupImageObjectSpace(){
        imageObjects = new HashMap<>();
    }

    /**
     * Offers a "Remove" item for an inserted image. Showing is scheduled 3 s later and only
     * happens if insert mode is still active and the view is still on screen; dismissal is
     * scheduled independently after 1 s.
     */
    public void showDeletePopUpMenu(final View view){
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Remove");
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 1){
                    removeImage((ImageView) view);
                }
                return true;
            }
        });
        waitAndShowPopUp(popup, view);
        waitAndDismissPopUp(popup);
    }

    /**
     * Inflates a new movable view for the bitmap, centres it in the holder and registers it in
     * imageObjects under a tag equal to the map's current size. Large bitmaps are scaled to fit
     * the canvas rectangle. A wave animation starts after 400 ms, and both canvas views are reset
     * to identity transforms.
     */
    public ImageView addImageObject(Bitmap bm){
        imageObjectsHolder.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ImageView newImage = (ImageView) inflater.inflate(R.layout.image_object_view, null);

        imageObjectsHolder.addView(newImage);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        newImage.setLayoutParams(params);

        int index = imageObjects.size();
        newImage.setTag(index);
        imageObjects.put(index, newImage);

        // The collage touch listener is what lets the user drag, scale and rotate the image before
        // it is flattened.
        ImageObjectMultiTouchListener t = new ImageObjectMultiTouchListener();
        newImage.setOnTouchListener(t);
        int width = bm.getWidth();
        int height = bm.getHeight();

        if(width*height > rawCanvasView.getHeight()* rawCanvasView.getHeight()) {
            Bitmap resizedBitmap = resizeImageToFitCanvasRect(bm, rawCanvasView.getWidth(), rawCanvasView.getHeight());
            newImage.setImageBitmap(resizedBitmap);
        }else{
            newImage.setImageBitmap(bm);
        }

        YoYo.with(Techniques.Wave)
                .duration(400)
                .delay(400)
                .playOn(newImage);

        resetViewTransformation(bgView);
        resetViewTransformation(rawCanvasView);

        return newImage;
    }

    /**
     * Same as the single-argument version, except it caps how far the touch listener lets the
     * image be scaled and delays the wave animation by 500 ms.
     */
    public ImageView addImageObject(Bitmap bm, int maximumScale){
        imageObjectsHolder.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ImageView newImage = (ImageView) inflater.inflate(R.layout.image_object_view, null);

        imageObjectsHolder.addView(newImage);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        newImage.setLayoutParams(params);

        int index = imageObjects.size();
        newImage.setTag(index);
        imageObjects.put(index, newImage);

        ImageObjectMultiTouchListener t = new ImageObjectMultiTouchListener();
        t.maximumScale = maximumScale;

        newImage.setOnTouchListener(t);
        int width = bm.getWidth();
        int height = bm.getHeight();
        if(width*height > rawCanvasView.getHeight()* rawCanvasView.getHeight()) {
            Bitmap resizedBitmap = resizeImageToFitCanvasRect(bm, rawCanvasView.getWidth(), rawCanvasView.getHeight());
            newImage.setImageBitmap(resizedBitmap);
        }else{
            newImage.setImageBitmap(bm);
        }

        YoYo.with(Techniques.Wave)
                .duration(400)
                .delay(500)
                .playOn(newImage);

        resetViewTransformation(bgView);
        resetViewTransformation(rawCanvasView);

        return newImage;
    }

    /**
     * Posts the wave animation 500 ms later on a Handler bound to the calling thread's looper; the
     * animation's own 100 ms delay means it starts about 600 ms after the call.
     */
    public void waitAndShakeAddedImage(final View view){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.Wave)
                        .duration(400)
                        .delay(100)
                        .playOn(view);
            }
        };

        Handler h = new Handler();
        long delayBeforeShake = 500;
        h.postDelayed(r, delayBeforeShake);
    }

    /**
     * Guard used by the capture methods, so a page with no inserted images skips the snapshot and
     * merge work.
     */
    public void processAnyAddedImage(){
        if(!imageObjects.isEmpty()){
            processAddedImage();
        }
    }
    /**
     * Commits inserted images into the drawing. The holder is snapshotted first and laid over the
     * canvas bitmap, then the canvas is cleared and the merged bitmap is drawn back in. The image
     * views are hidden and removed only after that, because removing them earlier would leave
     * nothing to snapshot.
     */
    public void processAddedImage(){
        Bitmap imagesMerged = getMergeofCurrentForegroundAndImageObjects(getBitmapOfImageObjectsTable());
        rawCanvasView.clear();
        rawCanvasView.drawBitmap(imagesMerged);
        hideImageObjectsArea();
        clearImageObjects();
    }

    public void clearImageObjects() {
        if (imageObjects.isEmpty()) {
            return;
        }
        // Iterates over a copy because removeImage deletes entries from imageObjects, and removing
        // them while looping over the map's own values view would fail.
        ArrayList<ImageView> allObjects = new ArrayList<>(imageObjects.values());
        for (ImageView imageView : allObjects) {
            removeImage(imageView);
            Drawable imageViewDrawable = imageView.getDrawable();
            if (imageViewDrawable instanceof BitmapDrawable) {
                recycleBitmap(((BitmapDrawable) imageViewDrawable).getBitmap());
            }
        }
        imageObjectsHolder.removeAllViews();
        imageObjects.clear();
    }

    /**
     * Returns a mutable copy with the source's config, so the caller can recycle or draw on it
     * without affecting the source.
     */
    public Bitmap getCopyOfBitmap(Bitmap resource){
        return resource.copy(resource.getConfig(), true);
    }

    public void hideImageObjectsArea(){
        imageObjectsHolder.setVisibility(View.GONE);
    }

    /**
     * Clears the drawable, hides the view and drops its map entry by tag. The view itself stays in
     * the holder until clearImageObjects calls removeAllViews.
     */
    public void removeImage(ImageView imageObject) {
        imageObject.setImageDrawable(null);
        imageObject.setVisibility(View.GONE);
        imageObjects.remove((Integer) imageObject.getTag());
    }

    /**
     * Snapshots everything in the holder. The drawing cache is tried first; if it yields null, the
     * view is drawn manually into a new bitmap. The result is copied either way, because the cache
     * bitmap belongs to the view.
     */
    public Bitmap getBitmapOfImageObjectsTable(){
        imageObjectsHolder.setDrawingCacheEnabled(true);
        imageObjectsHolder.buildDrawingCache();
        Bitmap b = imageObjectsHolder.getDrawingCache();
        if(b == null){
            return getCopyOfBitmap(getViewBitmapAlt(imageObjectsHolder));
        }
        return getCopyOfBitmap(b);
    }

    public void resetViewTransformation(View view){
        view.setScaleX(1);
        view.setScaleY(1);
        view.setRotation(0);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size; width or height 0 would make
     * createBitmap throw.
     */
    public Bitmap getViewBitmapAlt(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    /**
     * Scales the image so that its longer side matches the same side of the bounds, keeping the
     * aspect ratio. Example: 2000x1000 into 1080x1920 is landscape, so the scale is 1080/2000 =
     * 0.54 and the result is 1080x540. A 1000x3000 image gives 1920/3000 = 0.64, so the result is
     * 640x1920.
     */
    public Bitmap resizeImageToFitCanvasRect(Bitmap image, int boundsWidth, int boundsHeight){
        System.nanoTime();
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        // Scale relative to the longer side of the image.
        float scale;
        if(sourceWidth>=sourceHeight)
        {
            scale = (float)boundsWidth/sourceWidth;
        }
        else
        {
            scale = (float)boundsHeight/sourceHeight;
        }
        int finalWidth = Math.round(sourceWidth * scale);
        int finalHeight = Math.round(sourceHeight * scale);

        // Now resize the image
        Bitmap rescaledImage = resizeBitmap(image, finalHeight, finalWidth);

        return rescaledImage;
    }

    /**
     * inJustDecodeBounds reads only the image header, so the size is known without allocating
     * pixel memory. The pixel count is then compared with the square of the holder's height.
     */
    public boolean imageGreaterThanCanvas(String path, View imageObjectsHolder){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        if(imageWidth*imageHeight > imageObjectsHolder.getHeight()*imageObjectsHolder.getHeight())return true;
        else return false;
    }

    /**
     * Takes height before width, the reverse of createScaledBitmap; filtering is off, so the
     * scaling is nearest-neighbour.
     */
    public Bitmap resizeBitmap(Bitmap image, int height, int width){
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    /**
     * Applies the EXIF orientation tag from the file at path to an already decoded bitmap. Returns
     * null if the EXIF data cannot be read, and returns the input unchanged for normal or unlisted
     * orientations such as mirrored ones.
     */
    public Bitmap fixRotateImageHaveingPath(String path, Bitmap image){
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            default:
            case ExifInterface.ORIENTATION_NORMAL:
                return image;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(image, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(image, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(image, 270);
        }
    }

    /**
     * Rotates with filtering into a new bitmap; 90 and 270 swap width and height.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),matrix, true);
    }

    /**
     * Flattens pending inserted images first, so the returned bitmap includes them.
     */
    public Bitmap getForegroundImage(){
        processAnyAddedImage();
        return rawCanvasView.getBitmap();
    }

    public Bitmap getBackgroundImage(){
        return getCopyOfBitmap(currentBG);
    }

    public Bitmap getBgAndFgMerge(){
        return capturePage();
    }

    /**
     * Flattens pending images, then lays the canvas bitmap over a copy of the background. With no
     * background the canvas bitmap is returned as is. Otherwise the background is stretched to the
     * foreground's size, and the foreground bitmap is recycled after merging.
     */
    public Bitmap capturePage(){
        processAnyAddedImage();
        Bitmap foreground = rawCanvasView.getBitmap();
        if(currentBG == null)return foreground;
        Bitmap background = getCopyOfBitmap(currentBG);
        Bitmap overlaid = getOverlayedBm(background, foreground);
        recycleBitmap(foreground);
        return overlaid;
    }

    /**
     * The canvas bitmap is the base layer and bmOverlay goes on top; the output takes the
     * overlay's size, and the canvas bitmap obtained here is recycled.
     */
    public Bitmap getMergeofCurrentForegroundAndImageObjects(Bitmap bmOverlay){
        Bitmap foreground = rawCanvasView.getBitmap();
        if(bmOverlay == null)return foreground;
        Bitmap overlaid = getOverlayedBm(foreground, bmOverlay);
        recycleBitmap(foreground);
        return overlaid;
    }

    /**
     * The drawable is cleared before the old bitmap is recycled, so the view never draws a
     * recycled bitmap. FIT_XY stretches the image to fill the view.
     */
    public void setBackgroundImage(String path){
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        bgView.setImageDrawable(null);
        recycleBitmap(currentBG);
        currentBG = tinydb.getImage(path);
        bgView.setImageBitmap(currentBG);
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * currentBG is decoded from the file for later merges, while the on-screen image is loaded
     * separately and asynchronously by Picasso with FIT_CENTER.
     */
    public void setBackgroundImageNoStretch(String path){
        bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bgView.setImageDrawable(null);
        recycleBitmap(currentBG);
        currentBG = tinydb.getImage(path);
        Picasso.with(mContext).load(new File(path)).into(bgView);
    }

    /**
     * Copies the bitmap first, so recycling currentBG later does not touch the caller's bitmap.
     */
    public void setBackgroundImageStretch(Bitmap bm){
        setBackgroundImageStretch2(getCopyOfBitmap(bm));
    }

    /**
     * Runs on the main thread because it touches bgView; safe to call from a worker thread.
     */
    private void setBackgroundImageStretch2(final Bitmap bm){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                bgView.setScaleType(ImageView.ScaleType.FIT_XY);
                bgView.setImageDrawable(null);
                recycleBitmap(currentBG);
                currentBG = bm;
                bgView.setImageBitmap(currentBG);
            }
        });
    }

    /**
     * Copies the bitmap and, unlike the stretch variant, shows it with FIT_CENTER.
     */
    public void setBackgroundImage(Bitmap bm){
        setBackgroundImage2(getCopyOfBitmap(bm));
    }

    private void setBackgroundImage2(final Bitmap bm){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bgView.setImageDrawable(null);
                recycleBitmap(currentBG);
                currentBG = bm;
                bgView.setImageBitmap(currentBG);
            }
        });
    }

    public void setForegroundImage(Bitmap bm){
        setForegroundImage2(getCopyOfBitmap(bm));
    }

    /**
     * Clears the canvas and removes any inserted images before drawing the copied bitmap, so
     * earlier strokes are discarded.
     */
    private void setForegroundImage2(final Bitmap bm){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                clearCanvas();
                currentFG = bm;
                rawCanvasView.drawBitmap(currentFG);
            }
        });
    }

    public boolean isInImageObjectMode(){
        return rawCanvasView.isInImageObjectMode();
    }

    public void waitAndDismissPopUp(final PopupMenu popupMenu){

        Runnable r = new Runnable() {
            @Override
            public void run() {
                popupMenu.dismiss();
            }
        };

        Handler h = new Handler();
        long delayHideAfter = 1000;
        h.postDelayed(r, delayHideAfter);

    }

    /**
     * Shows the popup after 3 s only if insert mode is still selected and the target view is still
     * on screen; otherwise nothing is shown.
     */
    public void waitAndShowPopUp(final PopupMenu popupMenu, final View view){

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(mImageObjectBtn.isSelected() && view.isShown())popupMenu.show();
            }
        };

        Handler h = new Handler();
        long delayShowAfter = 3000;
        h.postDelayed(r, delayShowAfter);

    }

    /**
     * Halves each dimension with filtering, so a 1080x1920 bitmap becomes 540x960, a quarter of
     * the pixels.
     */
    public Bitmap getReducedBitmap(Bitmap bm){
        return Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*0.5), (int)(bm.getHeight()*0.5), true);
    }

    /**
     * Posts the toast to the main thread so it can be called from any thread.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(mContext, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Repeatedly removes the entry at index 17 until at most 36 remain, keeping the first 17 and
     * the newest entries. Example: 40 colours lose 4 entries at that position. The list is
     * persisted even when nothing was removed, and a list with 36 or fewer entries is left
     * unchanged.
     */
    public void deductColorsIfTooMuch(ArrayList<Integer> myColors){
        while (myColors.size()>36)
        {
            myColors.remove(17);
        }
        tinydb.putListInt("myColors", myColors);
    }

    /**
     * Appends black and white to colors on every call, then rebuilds dColors as the first two
     * entries of colors followed by 10 fixed colours, giving 12 in total.
     */
    public void justAddBlackAndWhite(){
        colors.add(Color.BLACK);
        colors.add(Color.WHITE);
        int[] theColors = new int[]{0xfff44336, 0xff8bc34a, 0xffffeb3b, 0xfffafafa,
                0xffe91e63, 0xffff7043, 0xffffc107, 0xffcddc39,
                0xff00bcd4, 0xff9d9d9d};
        dColors = concat(new int[]{colors.get(0), colors.get(1)}, theColors);
    }

    /**
     * Returns a new array holding a followed by b. Example: lengths 2 and 10 give 12, with b
     * starting at index 2.
     */
    public static int[] concat(int[] a, int[] b) {
        int aLen = a.length;
        int bLen = b.length;
        int[] c= Arrays.copyOf(a, aLen+bLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Stretches bmp1 to bmp2's size, without filtering or keeping the aspect ratio, and draws it
     * under bmp2 on a new ARGB_8888 bitmap, so bmp2's transparent areas show bmp1.
     */
    private Bitmap getOverlayedBm(Bitmap bmp1, Bitmap bmp2) {
        int width = bmp2.getWidth();
        int height = bmp2.getHeight();
        bmp1= Bitmap.createScaledBitmap(bmp1, width, height, false);
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Accepts null so callers can pass fields that were never set.
     */
    public void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null)bitmap.recycle();
    }

    /**
     * Returns the first maxlength characters of a random UUID string; maxlength must be between 0
     * and 36, and for 4 the result is always hex digits.
     */
    public String getRandomSring(int maxlength) {
        return UUID.randomUUID().toString().substring(0, maxlength);
    }
}
