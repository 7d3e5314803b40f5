/*
 * Thirteen of the fourteen public listener fields start null. historyListenerHolder is final and
 * made with the view, so only the single history listener inside it is ever swapped. The abstract
 * apply methods take a pen index for pen type, colour, width and alpha, while eraser width, fill
 * colour and the text settings take none.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.text.Layout;
import android.view.View;

// Stand-in for the S Pen SDK's internal CanvasView: the listener fields EventBusManager dispatches to and the pen
// settings it applies. The SDK's drawing engine is not part of the stand-in, so those members are abstract.
public abstract class CanvasView extends View {
    public ObjectListener objectListener;
    public ModeChangeListener modeChangeListener;
    public MatrixChangeListener matrixChangeListener;
    public final HistoryListenerHolder historyListenerHolder = new HistoryListenerHolder();
    public InitializeFinishListener initializeFinishListener;
    public InitializeFinishListener secondaryInitializeFinishListener;
    public DropperColorChangeListener dropperColorChangeListener;
    public LongPressListener longPressListener;
    public SettingViewShowListener settingViewShowListener;
    public OutOfMemoryListener outOfMemoryListener;
    public VideoObjectListener videoObjectListener;
    public DropperModeListener dropperModeListener;
    public ObjectDepthChangeListener objectDepthChangeListener;
    public OrientationChangeListener orientationChangeListener;

    public CanvasView(Context context) {
        super(context);
    }

    public interface ObjectListener {
        void onObjectInserted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw);

        void onObjectInserted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw, boolean fromUndo);

        boolean onStrokeInserting(StrokeInfo strokeInfo);

        void onObjectChanged(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw);

        void onObjectSelected(ObjectInfo objectInfo, boolean selected);

        void onObjectDeleted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw, boolean clearAll);

        void onObjectDeleted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw, boolean fromUndo, boolean clearAll);

        void onObjectClearAll(boolean clearAll);
    }

    public interface ModeChangeListener {
        void onModeChanged(int mode);
    }

    public interface MatrixChangeListener {
        void onMatrixChanged(Matrix matrix);

        void onMatrixChangeEnd();

        void onMatrixChangedByScrollbar(Matrix matrix);
    }

    public interface HistoryChangeListener {
        void onHistoryChanged(boolean canUndo, boolean canRedo);
    }

    public static class HistoryListenerHolder {
        public HistoryChangeListener mHistoryChangeListener;
    }

    public interface InitializeFinishListener {
        void onFinish();
    }

    public interface DropperColorChangeListener {
        void onDropperColorChanged(int color);
    }

    public interface LongPressListener {
        void onLongPress(float x, float y);

        void onLongPress();
    }

    public interface SettingViewShowListener {
        void onPenSettingViewShow(boolean visible);

        void onEraserSettingViewShow(boolean visible);

        void onTextSettingViewShow(boolean visible);

        void onFillingSettingViewShow(boolean visible);
    }

    public interface OutOfMemoryListener {
        void onOutOfMemory();
    }

    public interface VideoObjectListener {
        void onVideoObjectPlay(ObjectInfo objectInfo);
    }

    public interface DropperModeListener {
        void onDropperModeEnabled(boolean enabled);
    }

    public interface ObjectDepthChangeListener {
        void onObjectDepthChanged(ObjectInfo objectInfo, ObjectInfo relativeTo);
    }

    public interface OrientationChangeListener {
        void onOrientationChanged(boolean landscape);
    }

    public abstract void onSettingViewShown(int settingView);

    public abstract void applyPenType(int penIndex);

    public abstract void applyPenColor(int penIndex, int color);

    public abstract void applyPenWidth(int penIndex, int width);

    public abstract void applyPenAlpha(int penIndex, int alpha);

    public abstract void applyEraserWidth(int width);

    public abstract void applyFillingColor(int color);

    public abstract void applyTextType(int type);

    public abstract void applyTextColor(int color);

    public abstract void applyTextSize(int size);

    public abstract void applyTextFont(String fontName);

    public abstract void applyTextAlignment(Layout.Alignment alignment);

    public abstract void applyBeautifyStyleId(int styleId);

    public abstract void applyBeautifyEffectParams(int effectParamA, int effectParamB);

    public abstract void applyBeautifyStyleParam(int key, int value);

    public abstract void applyScaleMatrix(Matrix matrix);

    public abstract void onScaleEdged(int edge, float scale);

    public abstract void handleOutOfMemory();
}
