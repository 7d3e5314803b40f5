/*
 * Routes drawing-canvas and settings-panel events between components through one Guava EventBus,
 * which this manager creates and registers itself on. A sender builds one of the inner event
 * classes and passes it to post. Because Guava matches subscribers by supertype, the bus delivers
 * the event on the posting thread to the @Subscribe handler declared for the event's base class.
 * Each handler hands its work to runOnUiThread2, which either runs it at once on the main thread
 * or posts it to a view and blocks the caller briefly. That work then calls listeners held by the
 * current canvasView or settingView, so both views should be attached through the setters before
 * events arrive.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.text.Layout;
import android.view.View;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class EventBusManager {
	EventBus eventBus;
	/**
	 * Target of most handlers and also the view used to schedule their work. It is read when each
	 * task runs, not when the event is posted, and a null here makes runOnUiThread2 drop the task.
	 */
	CanvasView canvasView;
	/**
	 * Receives setting, color, preset and expand callbacks. Handlers scheduled on canvasView still
	 * need this set, and handleExpandEvent schedules on it directly.
	 */
	AbstractSettingView settingView;

	/**
	 * Shared between the SelectedPresetItem constructor, which writes it, and handlePresetEvent,
	 * which reads it for position -1. It starts at 0, so a cancel before any recorded selection
	 * restores position 0.
	 */
	private int selectedPreset = 0;

	/**
	 * Sets only alignment, so the inherited value, clearHistory and fontName keep their defaults.
	 * Like every event here it is a non-static inner class, so it needs an enclosing manager
	 * instance to be constructed.
	 */
	public class OnTextAlignmentChanged extends SettingChangedEvent {
		public OnTextAlignmentChanged(Layout.Alignment alignment) {
			this.alignment = alignment;
		}
	}

	/**
	 * Reaches handleSettingChangedEvent through its base class, which forwards fontName to
	 * settingChangeListener.onTextFontChanged.
	 */
	public class OnTextFontChanged extends SettingChangedEvent {
		public OnTextFontChanged(String fontName) {
			this.fontName = fontName;
		}
	}

	/**
	 * Forwarded only to settingChangeListener.onTextSizeChanged; the stroke setting listener never
	 * hears about text changes.
	 */
	public class OnTextSizeChanged extends SettingChangedEvent {
		public OnTextSizeChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * Text color goes to settingChangeListener only, unlike OnPenColorChanged, which is also
	 * mirrored to the stroke listener.
	 */
	public class OnTextColorChanged extends SettingChangedEvent {
		public OnTextColorChanged(int value) {
			this.value = value;
		}
	}

	public class OnTextTypeChanged extends SettingChangedEvent {
		public OnTextTypeChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * Posts the given event on the event bus.
	 */
	public void post(Object event) {
		// Guava delivers on the calling thread. Because the handler then waits in runOnUiThread2,
		// a post from a background thread can block for up to about 500 ms.
		eventBus.post(event);
	}

	/**
	 * Base for preset events; handlePresetEvent receives every subclass and branches on the
	 * concrete type.
	 */
	public abstract class PresetEvent {
		protected int position;
	}

	/**
	 * Asks settingView to refresh the preset at position through notifyPresetDataChanged.
	 */
	public class NotifyDataChanged extends PresetEvent {
		public NotifyDataChanged(int position) {
			this.position = position;
		}
	}

	/**
	 * Its effect happens when it is constructed, by writing the outer selectedPreset. Its own
	 * position stays 0, and handlePresetEvent has no branch for this type.
	 */
	public class SelectedPresetItem extends PresetEvent {
		public SelectedPresetItem(int position) {
			// only remembers the selection, used when a later selection is canceled
			selectedPreset = position;
		}
	}

	/**
	 * handlePresetEvent treats position -1 as a cancel. Any other position selects that item and
	 * notifies presetListener.
	 */
	public class SelectPresetItem extends PresetEvent {
		public SelectPresetItem(int position) {
			this.position = position;
		}
	}

	/**
	 * settingView deletes the item itself unless getCustomDeletePreset() returns true; in that
	 * case only presetListener is told.
	 */
	public class DeletePresetItem extends PresetEvent {
		public DeletePresetItem(int position) {
			this.position = position;
		}
	}

	/**
	 * Routed to objectListener.onObjectChanged; the inherited selected, clearAll and fromUndo
	 * flags are not read for this type.
	 */
	public class OnObjectChanged extends ObjectEvent {
		public OnObjectChanged(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw) {
			this.objectInfo = objectInfo;
			this.notifyHistory = notifyHistory;
			this.redraw = redraw;
		}
	}

	/**
	 * Extends objectDepthChangeEvent rather than ObjectEvent, so handleObjectDepthChange receives
	 * it instead of handleObjectEvent.
	 */
	public class OnObjectDepthChange extends objectDepthChangeEvent {
		public OnObjectDepthChange(ObjectInfo objectInfo, ObjectInfo relativeTo) {
			this.objectInfo = objectInfo;
			this.relativeTo = relativeTo;
		}
	}

	/**
	 * Both delete overloads of objectListener receive it, and fromUndo reaches only the
	 * five-argument one.
	 */
	public class OnObjectDeleted extends ObjectEvent {
		public OnObjectDeleted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw, boolean fromUndo, boolean clearAll) {
			this.objectInfo = objectInfo;
			this.notifyHistory = notifyHistory;
			this.redraw = redraw;
			this.clearAll = clearAll;
			this.fromUndo = fromUndo;
		}
	}

	/**
	 * Only objectInfo and selected are read, and they are passed to
	 * objectListener.onObjectSelected.
	 */
	public class OnObjectSelected extends ObjectEvent {
		public OnObjectSelected(ObjectInfo objectInfo, boolean selected) {
			this.objectInfo = objectInfo;
			this.selected = selected;
		}
	}

	/**
	 * Carries no objectInfo; only the clearAll flag reaches objectListener.onObjectClearAll.
	 */
	public class OnObjectClearAll extends ObjectEvent {
		public OnObjectClearAll(boolean clearAll) {
			this.clearAll = clearAll;
		}
	}

	/**
	 * Empty marker handled by handleOutOfMemoryEvent, which notifies outOfMemoryListener. It is
	 * separate from OnOutOfMemory, which calls canvasView.handleOutOfMemory instead.
	 */
	public class OutOfMemoryEvent {
	}

	/**
	 * Handled by handledropperModeEnabledEvent through its dropperModeEnabledEvent base.
	 */
	public class onDropperModeEnabled extends dropperModeEnabledEvent {

		public onDropperModeEnabled(boolean enabled) {
			this.enabled = enabled;
		}

	}

	/**
	 * Has no base hierarchy: handleModeChangedEvent subscribes to this class directly and reads
	 * the private mode, which the enclosing class may access.
	 */
	public class ModeChangedEvent {
		private int mode;

		public ModeChangedEvent(int mode) {
			this.mode = mode;
		}
	}

	/**
	 * Subscribed to directly; the color is handed unchanged to dropperColorChangeListener.
	 */
	public class DropperColorChangeEvent {
		private int color;

		public DropperColorChangeEvent(int color) {
			this.color = color;
		}
	}

	/**
	 * Both flags are passed in this order to the history listener's onHistoryChanged.
	 */
	public class HistoryChangeEvent {
		private boolean canUndo;
		private boolean canRedo;

		public HistoryChangeEvent(boolean canUndo, boolean canRedo) {
			this.canUndo = canUndo;
			this.canRedo = canRedo;
		}
	}

	/**
	 * The coordinates go to the two-argument onLongPress; the no-argument overload receives
	 * nothing from this event.
	 */
	public class LongPressEvent {
		private float x;
		private float y;

		public LongPressEvent(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Handled by handleOutOfMemory, which calls canvasView.handleOutOfMemory without any listener
	 * check.
	 */
	public class OnOutOfMemory {
	}

	/**
	 * Base for matrix events; handleMatrixChangeEvent picks the listener method from the concrete
	 * type.
	 */
	public abstract class MatrixChangeEvent {
		protected Matrix matrix;
	}

	public class OnMatrixChanged extends MatrixChangeEvent {
		public OnMatrixChanged(Matrix matrix) {
			this.matrix = matrix;
		}
	}

	/**
	 * Delivered only when the canvas has a videoObjectListener; otherwise the event has no effect.
	 */
	public class onVideoObjectPlay extends VideoEvent {

		public onVideoObjectPlay(ObjectInfo _objInfo) {
			objectInfo = _objInfo;
		}
	}

	/**
	 * The landscape flag is passed as given to orientationChangeListener.
	 */
	public class OnOrientationChanged extends OrientationChangedEvent {
		public OnOrientationChanged(boolean landscape) {
			this.landscape = landscape;
		}
	}

	/**
	 * Its handler is scheduled on settingView rather than canvasView.
	 */
	public class onPenSettingViewExpanded extends ExpandEvent {
		public onPenSettingViewExpanded(boolean expand) {
			this.expanded = expand;
		}
	}

	/**
	 * Has no constructor that takes a matrix, so matrix stays null; the handler calls
	 * onMatrixChangeEnd without it.
	 */
	public class OnMatrixChangeEnd extends MatrixChangeEvent {
	}

	/**
	 * Kept separate from OnMatrixChanged so that the listener's onMatrixChangedByScrollbar
	 * receives it.
	 */
	public class OnMatrixChangedByScrollbar extends MatrixChangeEvent {
		public OnMatrixChangedByScrollbar(Matrix matrix) {
			this.matrix = matrix;
		}
	}

	/**
	 * The constants are the viewType values compared in handleColorChangedEvent, and any other
	 * viewType is ignored. Picker events fill point and fromUser; select events fill color.
	 */
	public abstract class ColorChangedEvent {
		public static final int PEN_VIEW = 0;
		public static final int TEXT_VIEW = 1;
		public static final int FILL_VIEW = 2;

		protected Point point;
		protected int viewType;
		protected int settingIndex;
		protected boolean fromUser;
		protected int color;
	}

	/**
	 * Shared payload for setting events. Each subclass sets one field and the handler reads only
	 * that field: for example, OnTextFontChanged uses fontName while OnPenWidthChanged uses value.
	 */
	public abstract class SettingChangedEvent {
		protected int value;
		protected boolean clearHistory;
		protected String fontName;
		protected Layout.Alignment alignment;
	}

	/**
	 * Payload for events that handleSettingInfoChangedEvent applies straight to canvasView. Each
	 * subclass sets only the fields its apply method needs.
	 */
	public abstract class SettingInfoChangedEvent {
		public static final int CANVAS_VIEW = 0;
		public static final int SETTING_VIEW = 1;

		protected int penIndex;
		protected int value;
		protected String fontName;
		protected Layout.Alignment alignment;
		protected int styleId;
		protected int effectParamA;
		protected int effectParamB;
		protected int styleParamKey;
		protected int styleParamValue;
	}

	/**
	 * Fields are package-private, unlike the other bases, and are read by handleObjectDepthChange.
	 */
	public abstract class objectDepthChangeEvent {
		ObjectInfo objectInfo;
		ObjectInfo relativeTo;
	}

	public abstract class dropperModeEnabledEvent {
		protected boolean enabled;
	}

	public abstract class VideoEvent {
		protected ObjectInfo objectInfo;
	}

	public abstract class OrientationChangedEvent {
		protected boolean landscape;
	}

	public abstract class ExpandEvent {
		protected boolean expanded;
	}

	/**
	 * Shared fields for object events; handleObjectEvent reads a different subset for each
	 * subtype.
	 */
	public abstract class ObjectEvent {
		protected ObjectInfo objectInfo;
		protected boolean notifyHistory;
		protected boolean redraw;
		protected boolean selected;
		protected boolean clearAll;
		protected boolean fromUndo;
	}

	/**
	 * Base for scale events; handleScaleEvent receives every subclass, and only OnChangeScale
	 * fills matrix.
	 */
	public abstract class ScaleEvent {
		protected Matrix matrix;
	}

	/**
	 * Base for setting-view visibility events, all received by handleSettingViewShowEvent.
	 */
	public abstract class SettingViewShowEvent {
		protected boolean visible;
	}

	/**
	 * Forwarded to settingChangeListener.onPenTypeChanged and, if a stroke listener is set, to its
	 * onPenTypeChanged too.
	 */
	public class OnPenTypeChanged extends SettingChangedEvent {
		public OnPenTypeChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * Forwarded as onPenColorChanged to settingChangeListener and, if set, as onColorChanged to
	 * strokeSettingChangeListener.
	 */
	public class OnPenColorChanged extends SettingChangedEvent {
		public OnPenColorChanged(int value) {
			this.value = value;
		}
	}

	public class OnPenWidthChanged extends SettingChangedEvent {
		public OnPenWidthChanged(int value) {
			this.value = value;
		}
	}

	public class OnPenAlphaChanged extends SettingChangedEvent {
		public OnPenAlphaChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * One of the few setting changes also mirrored to the stroke listener, alongside clear-all,
	 * pen type, color, width and alpha.
	 */
	public class OnEraserWidthChanged extends SettingChangedEvent {
		public OnEraserWidthChanged(int value) {
			this.value = value;
		}
	}

	public class OnFillingColorChanged extends SettingChangedEvent {
		public OnFillingColorChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * Goes only to settingChangeListener.onBeautifyStyleChanged; the stroke listener is not told.
	 */
	public class OnBeautifyStyleChanged extends SettingChangedEvent {
		public OnBeautifyStyleChanged(int value) {
			this.value = value;
		}
	}

	public class OnCursiveChanged extends SettingChangedEvent {
		public OnCursiveChanged(int value) {
			this.value = value;
		}
	}

	public class OnSustenanceChanged extends SettingChangedEvent {
		public OnSustenanceChanged(int value) {
			this.value = value;
		}
	}

	public class OnModulationChanged extends SettingChangedEvent {
		public OnModulationChanged(int value) {
			this.value = value;
		}
	}

	public class OnDummyChanged extends SettingChangedEvent {
		public OnDummyChanged(int value) {
			this.value = value;
		}
	}

	public class OnBeautifyFillStyleChanged extends SettingChangedEvent {
		public OnBeautifyFillStyleChanged(int value) {
			this.value = value;
		}
	}

	/**
	 * Carries clearHistory to settingChangeListener.onClearAll; the stroke listener's onClearAll
	 * takes no argument.
	 */
	public class OnClearAll extends SettingChangedEvent {
		public OnClearAll(boolean clearHistory) {
			this.clearHistory = clearHistory;
		}
	}

	/**
	 * Makes the canvas apply the pen at penIndex through applyPenType; value stays 0.
	 */
	public class OnPenTypeChangedByPSI extends SettingInfoChangedEvent {
		public OnPenTypeChangedByPSI(int penIndex) {
			this.penIndex = penIndex;
		}
	}

	/**
	 * Example: OnPenColorChangedByPSI(2, c) makes the handler call canvasView.applyPenColor(2, c).
	 */
	public class OnPenColorChangedByPSI extends SettingInfoChangedEvent {
		public OnPenColorChangedByPSI(int penIndex, int value) {
			this.penIndex = penIndex;
			this.value = value;
		}
	}

	public class OnPenWidthChangedByPSI extends SettingInfoChangedEvent {
		public OnPenWidthChangedByPSI(int penIndex, int value) {
			this.penIndex = penIndex;
			this.value = value;
		}
	}

	public class OnPenAlphaChangedByPSI extends SettingInfoChangedEvent {
		public OnPenAlphaChangedByPSI(int penIndex, int value) {
			this.penIndex = penIndex;
			this.value = value;
		}
	}

	/**
	 * Carries no penIndex, because applyEraserWidth takes only the value.
	 */
	public class OnEraserWidthChangedByPSI extends SettingInfoChangedEvent {
		public OnEraserWidthChangedByPSI(int value) {
			this.value = value;
		}
	}

	public class OnFillingColorChangedByFSI extends SettingInfoChangedEvent {
		public OnFillingColorChangedByFSI(int value) {
			this.value = value;
		}
	}

	public class OnTextTypeChangedByTSI extends SettingInfoChangedEvent {
		public OnTextTypeChangedByTSI(int value) {
			this.value = value;
		}
	}

	public class OnTextColorChangedByTSI extends SettingInfoChangedEvent {
		public OnTextColorChangedByTSI(int value) {
			this.value = value;
		}
	}

	public class OnTextSizeChangedByTSI extends SettingInfoChangedEvent {
		public OnTextSizeChangedByTSI(int value) {
			this.value = value;
		}
	}

	public class OnTextAlignmentChangedByTSI extends SettingInfoChangedEvent {
		public OnTextAlignmentChangedByTSI(Layout.Alignment alignment) {
			this.alignment = alignment;
		}
	}

	public class OnTextFontChangedByTSI extends SettingInfoChangedEvent {
		public OnTextFontChangedByTSI(String fontName) {
			this.fontName = fontName;
		}
	}

	public class OnBeautifyStyleIdChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyStyleIdChangedByPSI(int styleId) {
			this.styleId = styleId;
		}
	}

	/**
	 * Both parameters are passed in order to canvasView.applyBeautifyEffectParams.
	 */
	public class OnBeautifyEffectParamsChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyEffectParamsChangedByPSI(int effectParamA, int effectParamB) {
			this.effectParamA = effectParamA;
			this.effectParamB = effectParamB;
		}
	}

	/**
	 * The key and value pair is passed as is to canvasView.applyBeautifyStyleParam.
	 */
	public class OnBeautifyStyleParamChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyStyleParamChangedByPSI(int styleParamKey, int styleParamValue) {
			this.styleParamKey = styleParamKey;
			this.styleParamValue = styleParamValue;
		}
	}

	/**
	 * point must not be null, because the handler reads point.x and point.y for all three view
	 * types. Example: viewType FILL_VIEW (2) with settingIndex 1 reaches
	 * settingView.onFillPickerColorChanged(1, x, y, fromUser).
	 */
	public class PickerColorChangedEvent extends ColorChangedEvent {
		public PickerColorChangedEvent(int viewType, int settingIndex, Point point, boolean fromUser) {
			this.viewType = viewType;
			this.settingIndex = settingIndex;
			this.point = point;
			this.fromUser = fromUser;
		}
	}

	/**
	 * point stays null here, which works because the select branch never reads it; fromUser stays
	 * false.
	 */
	public class SelectColorChangedEvent extends ColorChangedEvent {
		public SelectColorChangedEvent(int viewType, int settingIndex, int color) {
			this.viewType = viewType;
			this.settingIndex = settingIndex;
			this.color = color;
		}
	}

	/**
	 * The handler passes 1 to canvasView.onSettingViewShown even when no settingViewShowListener
	 * is set.
	 */
	public class OnPenSettingViewShow extends SettingViewShowEvent {
		public OnPenSettingViewShow(boolean visible) {
			this.visible = visible;
		}
	}

	public class OnEraserSettingViewShow extends SettingViewShowEvent {
		public OnEraserSettingViewShow(boolean visible) {
			this.visible = visible;
		}
	}

	public class OnTextSettingViewShow extends SettingViewShowEvent {
		public OnTextSettingViewShow(boolean visible) {
			this.visible = visible;
		}
	}

	public class OnFillingSettingViewShow extends SettingViewShowEvent {
		public OnFillingSettingViewShow(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Carries no matrix; the handler only calls canvasView.invalidate().
	 */
	public class InvalidateCanvasView extends ScaleEvent {
	}

	/**
	 * edge and scale are declared here, not on ScaleEvent, so the handler casts to read them.
	 */
	public class OnScaleEdged extends ScaleEvent {
		protected int edge;
		protected float scale;

		public OnScaleEdged(int edge, float scale) {
			this.edge = edge;
			this.scale = scale;
		}
	}

	/**
	 * The matrix is handed to canvasView.applyScaleMatrix when the task runs.
	 */
	public class OnChangeScale extends ScaleEvent {
		public OnChangeScale(Matrix matrix) {
			this.matrix = matrix;
		}
	}

	public EventBusManager() {
		eventBus = new EventBus();
		eventBus.register(this);
	}

	/**
	 * May be called at any time; tasks already queued on the UI thread use whichever view is set
	 * when they run.
	 */
	public void setCanvasView(CanvasView view) {
		canvasView = view;
	}

	public void setSettingView(AbstractSettingView view) {
		settingView = view;
	}

	/**
	 * Bypasses the bus and the UI-thread handoff: both listener overloads run on the caller's
	 * thread, the three-argument one first. Nothing happens when canvasView or objectListener is
	 * null.
	 */
	public void onObjectInserted(ObjectInfo objectInfo, boolean notifyHistory, boolean redraw, boolean fromUndo) {
		if (canvasView != null && canvasView.objectListener != null) {
			canvasView.objectListener.onObjectInserted(objectInfo, notifyHistory, redraw);
			canvasView.objectListener.onObjectInserted(objectInfo, notifyHistory, redraw, fromUndo);
		}
	}

	/**
	 * Also called directly rather than through the bus. Returns the listener's answer, or false
	 * when there is no canvas or listener to ask.
	 */
	public boolean onStrokeInserting(StrokeInfo strokeInfo) {
		if (canvasView != null && canvasView.objectListener != null) {
			return canvasView.objectListener.onStrokeInserting(strokeInfo);
		}

		return false;
	}

	/**
	 * canvasView is read again inside the task, and the event is dropped if objectListener is
	 * absent then. Each branch matches one concrete subclass, and none of them extends another, so
	 * branch order does not matter.
	 */
	@Subscribe
	public void handleObjectEvent(final ObjectEvent objectEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.objectListener != null) {
					if (objectEvent instanceof OnObjectChanged) {
						canvasView.objectListener.onObjectChanged(objectEvent.objectInfo, objectEvent.notifyHistory, objectEvent.redraw);
					} else if (objectEvent instanceof OnObjectSelected) {
						canvasView.objectListener.onObjectSelected(objectEvent.objectInfo, objectEvent.selected);
					} else if (objectEvent instanceof OnObjectDeleted) {
						canvasView.objectListener.onObjectDeleted(objectEvent.objectInfo, objectEvent.notifyHistory, objectEvent.redraw, objectEvent.clearAll);
						// Runs after the four-argument call, so a listener that handles both
						// overloads sees each deletion twice.
						canvasView.objectListener.onObjectDeleted(objectEvent.objectInfo, objectEvent.notifyHistory, objectEvent.redraw, objectEvent.fromUndo, objectEvent.clearAll);
					} else if (objectEvent instanceof OnObjectClearAll) {
						canvasView.objectListener.onObjectClearAll(objectEvent.clearAll);
					}
				}
			}

		});

	}

	/**
	 * Reads the private mode of the event; it is delivered only if a modeChangeListener is set.
	 */
	@Subscribe
	public void handleModeChangedEvent(final ModeChangedEvent modeEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.modeChangeListener != null)
					canvasView.modeChangeListener.onModeChanged(modeEvent.mode);
			}

		});
	}

	/**
	 * A matrix event without a listener is dropped, and OnMatrixChangeEnd passes no matrix.
	 */
	@Subscribe
	public void handleMatrixChangeEvent(final MatrixChangeEvent matrixEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.matrixChangeListener != null) {
					if (matrixEvent instanceof OnMatrixChanged) {
						canvasView.matrixChangeListener.onMatrixChanged(matrixEvent.matrix);
					} else if (matrixEvent instanceof OnMatrixChangeEnd) {
						canvasView.matrixChangeListener.onMatrixChangeEnd();
					} else if (matrixEvent instanceof OnMatrixChangedByScrollbar) {
						canvasView.matrixChangeListener.onMatrixChangedByScrollbar(matrixEvent.matrix);
					}
				}
			}

		});
	}

	/**
	 * historyListenerHolder itself is not checked, so the canvas must have one by the time the
	 * task runs.
	 */
	@Subscribe
	public void handleHistoryChangeEvent(final HistoryChangeEvent historyEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.historyListenerHolder.mHistoryChangeListener != null) {
					canvasView.historyListenerHolder.mHistoryChangeListener.onHistoryChanged(historyEvent.canUndo, historyEvent.canRedo);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread without the bus or a UI-thread handoff, and canvasView must
	 * already be set. The primary listener always runs before the secondary one.
	 */
	public void initializeFinishEvent() {
		if (canvasView.initializeFinishListener != null) {
			canvasView.initializeFinishListener.onFinish();
		}
		if (canvasView.secondaryInitializeFinishListener != null) {
			canvasView.secondaryInitializeFinishListener.onFinish();
		}
	}

	@Subscribe
	public void handleDropperColorChangeEvent(final DropperColorChangeEvent colorEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.dropperColorChangeListener != null) {
					canvasView.dropperColorChangeListener.onDropperColorChanged(colorEvent.color);
				}
			}
		});
	}

	/**
	 * Both onLongPress overloads fire, the coordinate one first.
	 */
	@Subscribe
	public void handleLongPressEvent(final LongPressEvent longPressEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.longPressListener != null) {
					canvasView.longPressListener.onLongPress(longPressEvent.x, longPressEvent.y);
					canvasView.longPressListener.onLongPress();
				}
			}
		});
	}

	/**
	 * Each visibility event calls its listener method when one is set, then always reports a fixed
	 * code to canvasView.onSettingViewShown: text 3, pen 1, eraser 2, filling 4.
	 */
	@Subscribe
	public void handleSettingViewShowEvent(final SettingViewShowEvent showEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {

				if (showEvent instanceof OnTextSettingViewShow) {
					if (canvasView.settingViewShowListener != null) {
						canvasView.settingViewShowListener.onTextSettingViewShow(showEvent.visible);
					}
					canvasView.onSettingViewShown(3);
				} else if (showEvent instanceof OnPenSettingViewShow) {
					if (canvasView.settingViewShowListener != null) {
						canvasView.settingViewShowListener.onPenSettingViewShow(showEvent.visible);
					}
					canvasView.onSettingViewShown(1);

				} else if (showEvent instanceof OnEraserSettingViewShow) {
					if (canvasView.settingViewShowListener != null) {
						canvasView.settingViewShowListener.onEraserSettingViewShow(showEvent.visible);
					}
					canvasView.onSettingViewShown(2);

				} else if (showEvent instanceof OnFillingSettingViewShow) {
					if (canvasView.settingViewShowListener != null) {
						canvasView.settingViewShowListener.onFillingSettingViewShow(showEvent.visible);
					}
					canvasView.onSettingViewShown(4);
				}
			}

		});
	}

	/**
	 * Only notifies outOfMemoryListener; nothing is freed here.
	 */
	@Subscribe
	public void handleOutOfMemoryEvent(final OutOfMemoryEvent event) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (canvasView.outOfMemoryListener != null) {
					canvasView.outOfMemoryListener.onOutOfMemory();
				}
			}
		});
	}

	/**
	 * Scheduled on canvasView but delivered to settingView, so both must be set. A missing
	 * settingChangeListener also silences strokeSettingChangeListener, because the stroke call
	 * sits inside that check.
	 */
	@Subscribe
	public void handleSettingChangedEvent(final SettingChangedEvent settingEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (settingView != null && settingView.settingChangeListener != null) {
					if (settingEvent instanceof OnClearAll) {
						settingView.settingChangeListener.onClearAll(settingEvent.clearHistory);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onClearAll();
						}
					} else if (settingEvent instanceof OnPenTypeChanged) {
						settingView.settingChangeListener.onPenTypeChanged(settingEvent.value);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onPenTypeChanged(settingEvent.value);
						}
					} else if (settingEvent instanceof OnPenColorChanged) {
						settingView.settingChangeListener.onPenColorChanged(settingEvent.value);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onColorChanged(settingEvent.value);
						}
					} else if (settingEvent instanceof OnPenWidthChanged) {
						settingView.settingChangeListener.onPenWidthChanged(settingEvent.value);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onPenWidthChanged(settingEvent.value);
						}
					} else if (settingEvent instanceof OnPenAlphaChanged) {
						settingView.settingChangeListener.onPenAlphaChanged(settingEvent.value);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onPenAlphaChanged(settingEvent.value);
						}
					} else if (settingEvent instanceof OnEraserWidthChanged) {
						settingView.settingChangeListener.onEraserWidthChanged(settingEvent.value);
						if (settingView.strokeSettingChangeListener != null) {
							settingView.strokeSettingChangeListener.onEraserWidthChanged(settingEvent.value);
						}
					} else if (settingEvent instanceof OnTextTypeChanged) {
						settingView.settingChangeListener.onTextTypeChanged(settingEvent.value);
					} else if (settingEvent instanceof OnTextColorChanged) {
						settingView.settingChangeListener.onTextColorChanged(settingEvent.value);
					} else if (settingEvent instanceof OnTextSizeChanged) {
						settingView.settingChangeListener.onTextSizeChanged(settingEvent.value);
					} else if (settingEvent instanceof OnTextFontChanged) {
						settingView.settingChangeListener.onTextFontChanged(settingEvent.fontName);
					} else if (settingEvent instanceof OnTextAlignmentChanged) {
						settingView.settingChangeListener.onTextAlignmentChanged(settingEvent.alignment);
					} else if (settingEvent instanceof OnFillingColorChanged) {
						settingView.settingChangeListener.onFillingColorChanged(settingEvent.value);
					} else if (settingEvent instanceof OnCursiveChanged) {
						settingView.settingChangeListener.onCursiveChanged(settingEvent.value);
					} else if (settingEvent instanceof OnSustenanceChanged) {
						settingView.settingChangeListener.onSustenanceChanged(settingEvent.value);
					} else if (settingEvent instanceof OnDummyChanged) {
						settingView.settingChangeListener.onDummyChanged(settingEvent.value);
					} else if (settingEvent instanceof OnModulationChanged) {
						settingView.settingChangeListener.onModulationChanged(settingEvent.value);
					} else if (settingEvent instanceof OnBeautifyStyleChanged) {
						settingView.settingChangeListener.onBeautifyStyleChanged(settingEvent.value);
					} else if (settingEvent instanceof OnBeautifyFillStyleChanged) {
						settingView.settingChangeListener.OnBeautifyFillStyleChanged(settingEvent.value);
					}
				}
			}

		});
	}

	/**
	 * Applies values straight to canvasView with no listener checks; each branch reads only the
	 * fields its event's constructor set.
	 */
	@Subscribe
	public void handleSettingInfoChangedEvent(final SettingInfoChangedEvent settingInfoEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (settingInfoEvent instanceof OnPenTypeChangedByPSI) {
					canvasView.applyPenType(settingInfoEvent.penIndex);
				} else if (settingInfoEvent instanceof OnPenColorChangedByPSI) {
					canvasView.applyPenColor(settingInfoEvent.penIndex, settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnPenWidthChangedByPSI) {
					canvasView.applyPenWidth(settingInfoEvent.penIndex, settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnPenAlphaChangedByPSI) {
					canvasView.applyPenAlpha(settingInfoEvent.penIndex, settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnEraserWidthChangedByPSI) {
					canvasView.applyEraserWidth(settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnFillingColorChangedByFSI) {
					canvasView.applyFillingColor(settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnTextTypeChangedByTSI) {
					canvasView.applyTextType(settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnTextColorChangedByTSI) {
					canvasView.applyTextColor(settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnTextSizeChangedByTSI) {
					canvasView.applyTextSize(settingInfoEvent.value);
				} else if (settingInfoEvent instanceof OnTextFontChangedByTSI) {
					canvasView.applyTextFont(settingInfoEvent.fontName);
				} else if (settingInfoEvent instanceof OnTextAlignmentChangedByTSI) {
					canvasView.applyTextAlignment(settingInfoEvent.alignment);
				} else if (settingInfoEvent instanceof OnBeautifyStyleIdChangedByPSI) {
					canvasView.applyBeautifyStyleId(settingInfoEvent.styleId);
				} else if (settingInfoEvent instanceof OnBeautifyEffectParamsChangedByPSI) {
					canvasView.applyBeautifyEffectParams(settingInfoEvent.effectParamA, settingInfoEvent.effectParamB);
				} else if (settingInfoEvent instanceof OnBeautifyStyleParamChangedByPSI) {
					canvasView.applyBeautifyStyleParam(settingInfoEvent.styleParamKey, settingInfoEvent.styleParamValue);
				}
			}

		});
	}

	/**
	 * Returns early when settingView is missing. Picker events pass the point's coordinates and
	 * fromUser; select events pass the color.
	 */
	@Subscribe
	public void handleColorChangedEvent(final ColorChangedEvent colorChangedEvent) {

		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (settingView == null) {
					return;
				}
				if (colorChangedEvent instanceof PickerColorChangedEvent) {
					if (colorChangedEvent.viewType == ColorChangedEvent.PEN_VIEW) {
						settingView.onPenPickerColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.point.x, colorChangedEvent.point.y, colorChangedEvent.fromUser);
					} else if (colorChangedEvent.viewType == ColorChangedEvent.TEXT_VIEW) {
						settingView.onTextPickerColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.point.x, colorChangedEvent.point.y, colorChangedEvent.fromUser);
					} else if (colorChangedEvent.viewType == ColorChangedEvent.FILL_VIEW) {
						settingView.onFillPickerColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.point.x, colorChangedEvent.point.y, colorChangedEvent.fromUser);
					}
				} else if (colorChangedEvent instanceof SelectColorChangedEvent) {
					if (colorChangedEvent.viewType == ColorChangedEvent.PEN_VIEW) {
						settingView.onPenSelectColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.color);
					} else if (colorChangedEvent.viewType == ColorChangedEvent.TEXT_VIEW) {
						settingView.onTextSelectColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.color);
					} else if (colorChangedEvent.viewType == ColorChangedEvent.FILL_VIEW) {
						settingView.onFillSelectColorChanged(colorChangedEvent.settingIndex, colorChangedEvent.color);
					}
				}
			}

		});
	}

	/**
	 * OnChangeScale applies its matrix, InvalidateCanvasView only redraws, and OnScaleEdged
	 * forwards edge and scale.
	 */
	@Subscribe
	public void handleScaleEvent(final ScaleEvent scaleEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (scaleEvent instanceof OnChangeScale) {
					canvasView.applyScaleMatrix(scaleEvent.matrix);
				} else if (scaleEvent instanceof InvalidateCanvasView) {
					canvasView.invalidate();
				} else if (scaleEvent instanceof OnScaleEdged) {
					canvasView.onScaleEdged(((OnScaleEdged) scaleEvent).edge, ((OnScaleEdged) scaleEvent).scale);
				}
			}
		});
	}

	/**
	 * settingView is used without a null check, so it must be attached before preset events
	 * arrive.
	 */
	@Subscribe
	public void handlePresetEvent(final PresetEvent presetEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				if (presetEvent instanceof NotifyDataChanged) {
					settingView.notifyPresetDataChanged(presetEvent.position);
				} else if (presetEvent instanceof SelectPresetItem) {
					// -1 means the selection was canceled: restore the last selected preset
					if (presetEvent.position == -1) {
						// Example: after SelectedPresetItem(3) was constructed,
						// SelectPresetItem(-1) reselects position 3 and presetListener is not
						// called.
						settingView.selectPresetItem(selectedPreset);
					} else {
						// A real selection updates the view first, then informs presetListener.
						settingView.selectPresetItem(presetEvent.position);
						if (settingView.presetListener != null) {
							settingView.presetListener.onSelectBtnClick(presetEvent.position);
						}
					}
				} else if (presetEvent instanceof DeletePresetItem) {
					// When the custom flag is set, the view keeps the item and presetListener
					// decides what to delete.
					if (settingView.getCustomDeletePreset()) {
						if (settingView.presetListener != null) {
							settingView.presetListener.onDeleteBtnClick(presetEvent.position);
						}
					} else {
						settingView.deletePresetItem(presetEvent.position);
					}
				}
			}
		});
	}

	/**
	 * Runs the task on the UI thread; from other threads it is posted to the view
	 * and the caller waits for it at most 500 ms.
	 */
	protected void runOnUiThread2(View view, final Runnable runnable) {
		// With no view the task is dropped, not deferred.
		if (view == null) {
			return;
		}
		// Runs inline on the main thread, because posting and then waiting there would block the
		// very thread that must run the task, so the wait would always time out.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			// Starts with zero permits, so the caller moves on only after the posted task releases
			// one or the wait gives up.
			final Semaphore done = new Semaphore(0);
			view.post(new Runnable() {
				@Override
				public void run() {
					runnable.run();
					// Released after run returns, so if the task throws, no permit is given and
					// the caller waits out the timeout.
					done.release();
				}
			});
			try {
				// The boolean result is not checked: after 500 ms the caller returns while the
				// task may still run later on the UI thread.
				done.tryAcquire(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and is only logged.
				LogUtil.log("EventBusManager runOnUiThread(View, final Runnable) InterruptedException");
			}
		}
	}

	@Subscribe
	public void handleExpandEvent(final ExpandEvent expandEvent) {
		// Scheduled on settingView, so this handler runs even when canvasView is null.
		runOnUiThread2(settingView, new Runnable() {
			@Override
			public void run() {
				if (expandEvent instanceof onPenSettingViewExpanded) {
					if (settingView.settingExpandListener != null)
						settingView.settingExpandListener.onPenSettingViewExpanded(expandEvent.expanded);
				}
			}
		});
	}

	@Subscribe
	public void handleVideoEvent(final VideoEvent videoEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				// Only onVideoObjectPlay is handled, and only when a videoObjectListener is set.
				if (videoEvent instanceof onVideoObjectPlay) {
					if (canvasView.videoObjectListener != null)
						canvasView.videoObjectListener.onVideoObjectPlay(videoEvent.objectInfo);
				}
			}
		});
	}

	@Subscribe
	public void handledropperModeEnabledEvent(final dropperModeEnabledEvent dropperEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				// Only onDropperModeEnabled is handled; its flag is passed on unchanged.
				if (dropperEvent instanceof onDropperModeEnabled) {
					if (canvasView.dropperModeListener != null)
						canvasView.dropperModeListener.onDropperModeEnabled(dropperEvent.enabled);
				}
			}
		});
	}

	@Subscribe
	public void handleObjectDepthChange(final objectDepthChangeEvent depthEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				// objectInfo and relativeTo are passed in that order to onObjectDepthChanged.
				if (depthEvent instanceof OnObjectDepthChange) {
					if (canvasView.objectDepthChangeListener != null)
						canvasView.objectDepthChangeListener.onObjectDepthChanged(depthEvent.objectInfo, depthEvent.relativeTo);
				}
			}
		});
	}

	@Subscribe
	public void handleOutOfMemory(final OnOutOfMemory memory) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				// Calls canvasView.handleOutOfMemory with no listener check, unlike
				// handleOutOfMemoryEvent, which goes through outOfMemoryListener.
				canvasView.handleOutOfMemory();
			}
		});
	}

	@Subscribe
	public void handleOrientationChangedEvent(final OrientationChangedEvent orientationEvent) {
		runOnUiThread2(canvasView, new Runnable() {
			@Override
			public void run() {
				// Only OnOrientationChanged is handled, and only when an orientationChangeListener
				// is set.
				if (orientationEvent instanceof OnOrientationChanged)
					if (canvasView.orientationChangeListener != null)
						canvasView.orientationChangeListener.onOrientationChanged(orientationEvent.landscape);
			}
		});
	}
}
