/*
 * A SeekBar that maps its integer progress, which runs from 0 to getMax(), linearly onto the float
 * range from min to max.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class FloatSeekBar extends SeekBar {
    public float min = 0;
    public float max = 1;
    public FloatSeekBar(Context context){
        super(context);
    }
    public FloatSeekBar(Context context, AttributeSet ats){
        super(context,ats);
    }
    public FloatSeekBar(Context context, AttributeSet ats, int defStyle){
        super(context,ats,defStyle);
    }
    public float getValue(){
        return min + (max-min)*((float)getProgress()/(float)getMax());
    }
    public void setValue(float value){
        // The result is truncated toward zero. For example, with min 0, max 1 and getMax() 100,
        // setValue(0.255f) gives progress 25. Set min and max before calling this.
        setProgress((int)(((float)(value - min)/(float)(max-min))*((float)getMax())));
    }
    public void setMin(float min){
        this.min = min;
    }
    /**
     * An int argument resolves to ProgressBar's setMax(int) instead, which changes the step count
     * rather than this bound.
     */
    public void setMax(float max){
        this.max = max;
    }
}
