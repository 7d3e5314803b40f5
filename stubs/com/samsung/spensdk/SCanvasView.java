/*
 * The drawn layer and its Canvas are made on the first non-empty size, or by createSCanvasView.
 * That method stretches any old layer into the new size and calls the initialize listener only
 * when no layer existed before. Touch-down, clearScreen, setClearImageBitmap and insertSAMMImage
 * copy the layer onto the undo list and empty the redo list before changing it. Undo and redo move
 * the current layer to the other list and redraw the popped copy, and both report the new
 * undo/redo state to the history listener. Moves and lifts draw a line from the last point with
 * the shared StrokeInfo's width; mode 11 clears pixels along it.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.samm.common.SObjectImage;
import com.samsung.samm.common.SOptionSCanvas;
import com.samsung.sdraw.StrokeInfo;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;

import java.util.ArrayList;
import java.util.HashMap;

// Stand-in for the Samsung S Pen SDK 2.x SCanvasView. There is no S Pen here: it is a plain drawing view where the
// finger draws (mode 10, pen) or erases (mode 11) on a drawn layer over a background image, with undo/redo of the
// layer. The SDK's setting views, app ID and title are accepted and not shown.
public class SCanvasView extends View {
    private Bitmap layer;
    private Bitmap background;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final StrokeInfo strokeInfo = new StrokeInfo();
    private final ArrayList<Bitmap> undos = new ArrayList<>();
    private final ArrayList<Bitmap> redos = new ArrayList<>();
    private SOptionSCanvas option = new SOptionSCanvas();
    private int mode = 10;
    private float lastX, lastY;
    private SCanvasInitializeListener initializeListener;
    private HistoryUpdateListener historyListener;
    private SCanvasModeChangedListener modeListener;

    public SCanvasView(Context context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Makes the drawn layer width x height (keeping what was drawn); the first time, the canvas is initialized. */
    public void createSCanvasView(int width, int height) {
        Bitmap old = layer;
        layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(layer);
        invalidate();
        if (old != null) {
            canvas.drawBitmap(old, null, new Rect(0, 0, width, height), null);
        } else if (initializeListener != null) {
            initializeListener.onInitialized();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (layer == null && w > 0 && h > 0) createSCanvasView(w, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (background != null) c.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), null);
        if (layer != null) c.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (canvas == null) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            keepForUndo();
        } else {
            paint.setStrokeWidth(strokeInfo.getStrokeWidth());
            paint.setXfermode(mode == 11 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            canvas.drawLine(lastX, lastY, e.getX(), e.getY(), paint);
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    private void keepForUndo() {
        undos.add(layer.copy(Bitmap.Config.ARGB_8888, true));
        redos.clear();
        historyChanged();
    }

    private void historyChanged() {
        if (historyListener != null) historyListener.onHistoryChanged(isUndoable(), isRedoable());
    }

    private void restore(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty()) return;
        to.add(layer.copy(Bitmap.Config.ARGB_8888, true));
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(from.remove(from.size() - 1), 0, 0, null);
        invalidate();
        historyChanged();
    }

    public void undo() {
        restore(undos, redos);
    }

    public void redo() {
        restore(redos, undos);
    }

    public boolean isUndoable() {
        return !undos.isEmpty();
    }

    public boolean isRedoable() {
        return !redos.isEmpty();
    }

    public boolean closeSCanvasView() {
        layer = null;
        canvas = null;
        background = null;
        undos.clear();
        redos.clear();
        return true;
    }

    public void clearScreen() {
        if (canvas == null) return;
        keepForUndo();
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void clearSCanvasView() {
        clearScreen();
        undos.clear();
        redos.clear();
        historyChanged();
    }

    public void clearClipboardSObjectList() {
        // the stand-in has no object clipboard
    }

    /** Replaces the drawn layer with the image, stretched to the layer. */
    public void setClearImageBitmap(Bitmap bitmap) {
        keepForUndo();
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, layer.getWidth(), layer.getHeight()), null);
        invalidate();
    }

    public boolean insertSAMMImage(SObjectImage image, boolean select) {
        if (canvas == null || image.getImageBitmap() == null || image.getRect() == null) return false;
        keepForUndo();
        canvas.drawBitmap(image.getImageBitmap(), null, image.getRect(), null);
        invalidate();
        return true;
    }

    public void setBGImage(Bitmap bitmap) {
        background = bitmap;
        invalidate();
    }

    public void setBackgroundImageExpress(Bitmap bitmap) {
        setBGImage(bitmap);
    }

    public Bitmap getBackgroundImage() {
        return background;
    }

    /** The drawn layer alone, or merged over the background. */
    public Bitmap getCanvasBitmap(boolean onlyForeground) {
        Bitmap b = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (!onlyForeground && background != null) c.drawBitmap(background, null, new Rect(0, 0, b.getWidth(), b.getHeight()), null);
        c.drawBitmap(layer, 0, 0, null);
        return b;
    }

    public StrokeInfo getSettingViewStrokeInfo() {
        return strokeInfo;
    }

    public int getCanvasMode() {
        return mode;
    }

    public void setCanvasMode(int mode) {
        this.mode = mode;
        if (modeListener != null) modeListener.onModeChanged(mode);
    }

    public SOptionSCanvas getOption() {
        return option;
    }

    public void setOption(SOptionSCanvas option) {
        this.option = option;
    }

    public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
        initializeListener = listener;
    }

    public void setHistoryUpdateListener(HistoryUpdateListener listener) {
        historyListener = listener;
    }

    public void setSCanvasModeChangedListener(SCanvasModeChangedListener listener) {
        modeListener = listener;
    }

    // The SDK's setting views and sample-app settings: nothing to show or keep without the SDK.
    public void createSettingView(ViewGroup container, HashMap<String, Integer> localeResources, HashMap<String, String> layoutStrings) {
    }

    public void setSettingViewSizeOption(int settingView, int sizeOption) {
    }

    public void showSettingView(int settingView, boolean show) {
    }

    public void toggleShowSettingView(int settingView) {
    }

    public boolean setAppID(String name, int major, int minor, String patchName) {
        return true;
    }

    public boolean setTitle(String title) {
        return true;
    }

    public void setFingerControlPenDrawing(boolean enable) {
        // without an S Pen the finger always draws
    }

    public void setEnableBoundaryTouchScroll(boolean enable) {
    }
}
