/*
 * Four public listener fields, null until assigned, receive the panel's events. Their interfaces
 * cover general pen, eraser, text and fill changes, stroke-only changes, preset buttons and panel
 * expansion, and every picker, colour and preset action is left to a subclass.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.text.Layout;
import android.widget.LinearLayout;

// Stand-in for the S Pen SDK's internal AbstractSettingView: the pen/text/fill setting panel that EventBusManager
// notifies. The panel itself is not part of the stand-in, so its members are abstract.
public abstract class AbstractSettingView extends LinearLayout {
    public SettingChangeListener settingChangeListener;
    public StrokeSettingChangeListener strokeSettingChangeListener;
    public PresetListener presetListener;
    public SettingExpandListener settingExpandListener;

    public AbstractSettingView(Context context) {
        super(context);
    }

    public interface SettingChangeListener {
        void onClearAll(boolean clearHistory);

        void onPenTypeChanged(int value);

        void onPenColorChanged(int value);

        void onPenWidthChanged(int value);

        void onPenAlphaChanged(int value);

        void onEraserWidthChanged(int value);

        void onTextTypeChanged(int value);

        void onTextColorChanged(int value);

        void onTextSizeChanged(int value);

        void onTextFontChanged(String fontName);

        void onTextAlignmentChanged(Layout.Alignment alignment);

        void onFillingColorChanged(int value);

        void onCursiveChanged(int value);

        void onSustenanceChanged(int value);

        void onDummyChanged(int value);

        void onModulationChanged(int value);

        void onBeautifyStyleChanged(int value);

        void OnBeautifyFillStyleChanged(int value);
    }

    public interface StrokeSettingChangeListener {
        void onClearAll();

        void onPenTypeChanged(int value);

        void onColorChanged(int value);

        void onPenWidthChanged(int value);

        void onPenAlphaChanged(int value);

        void onEraserWidthChanged(int value);
    }

    public interface PresetListener {
        void onSelectBtnClick(int position);

        void onDeleteBtnClick(int position);
    }

    public interface SettingExpandListener {
        void onPenSettingViewExpanded(boolean expanded);
    }

    public abstract void onPenPickerColorChanged(int settingIndex, int x, int y, boolean fromUser);

    public abstract void onTextPickerColorChanged(int settingIndex, int x, int y, boolean fromUser);

    public abstract void onFillPickerColorChanged(int settingIndex, int x, int y, boolean fromUser);

    public abstract void onPenSelectColorChanged(int settingIndex, int color);

    public abstract void onTextSelectColorChanged(int settingIndex, int color);

    public abstract void onFillSelectColorChanged(int settingIndex, int color);

    public abstract void notifyPresetDataChanged(int position);

    public abstract void selectPresetItem(int position);

    public abstract void deletePresetItem(int position);

    public abstract boolean getCustomDeletePreset();
}
