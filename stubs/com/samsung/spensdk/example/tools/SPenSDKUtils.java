package com.samsung.spensdk.example.tools;

import android.view.View;

import com.samsung.spensdk.SCanvasView;

import java.util.HashMap;

// Stand-in for SPenSDKUtils of the S Pen SDK samples: marks the pen or eraser button as selected from the canvas
// mode; the setting-view resource maps are empty, as the stand-in SCanvasView has no setting views.
public class SPenSDKUtils {
    public static void updateModeState(SCanvasView canvas, View selectBtn, View moveBtn, View penBtn, View eraserBtn,
                                       View textBtn, View fillingBtn, View insertBtn, View dropperBtn, View extraBtn) {
        if (penBtn != null) penBtn.setSelected(canvas.getCanvasMode() == 10);
        if (eraserBtn != null) eraserBtn.setSelected(canvas.getCanvasMode() == 11);
    }

    public static HashMap<String, Integer> getSettingLayoutLocaleResourceMap(boolean pen, boolean penLevelBar, boolean eraser, boolean settingInfo) {
        return new HashMap<>();
    }

    public static HashMap<String, String> getSettingLayoutStringResourceMap(boolean pen, boolean penLevelBar, boolean eraser, boolean settingInfo) {
        return new HashMap<>();
    }

    public static void addTalkbackAndDescriptionStringResourceMap(HashMap<String, Integer> map) {
    }
}
