/*
 * Holds the effect numbers 0 to 36 in order, two or three per category. Each array is the same
 * length as its counterpart in HapticAccessNames, so any index valid in one is valid in the other;
 * e.g. collisionInt[1] is 4, the effect named Soft Hit.
 */
package com.alroza.flipplanet.util;

import com.immersion.uhl.Launcher;

// Effect ids that the Launcher plays, per category, index-aligned with HapticAccessNames.
public class HapticAccessInts {
    public Integer[] textureInt = {0, 1, 2};
    public Integer[] collisionInt = {3, 4, 5};
    public Integer[] engineInt = {6, 7, 8};
    public Integer[] weaponsInt = {9, 10, 11};
    public Integer[] explosionInt = {12, 13, 14};
    public Integer[] buzzInt = {15, 16, 17};
    public Integer[] buzzBumpInt = {18, 19};
    public Integer[] singleClickInt = {20, 21, 22};
    public Integer[] doubleClickInt = {23, 24};
    public Integer[] trippleClickInt = {25, 26};
    public Integer[] alertInt = {27, 28, 29};
    public Integer[] rampUpInt = {30, 31};
    public Integer[] rampDownInt = {32, 33};
    public Integer[] punlsesInt = {34, 35, 36};

    public HapticAccessInts(Launcher launcher) {
    }
}
