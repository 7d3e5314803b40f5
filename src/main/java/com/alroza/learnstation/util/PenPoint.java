/*
 * One sample of a pen stroke, mapped by Jackson, which ignores unknown fields. It holds the
 * position, pressure, pen name, size and colour, flags for stroke end, erasing and the fromSpen
 * source, plus the user name and device density. The no-argument constructor stamps only the time
 * and leaves the rest at defaults, while the full constructor fills every field.
 */
package com.alroza.learnstation.util;

import android.graphics.PointF;
import android.os.SystemClock;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PenPoint {

    public String userName = "";
    public boolean actionUp = true;
    public boolean erasing = false;
    public boolean fromSpen = false;
    public PointF point = null;
    public float pressure = 1;
    public int deviceDP = 1;
    public String penName2;
    public float penSize;
    public int penColor;

    public int timestamp;

    public PenPoint(){

        // Milliseconds since boot cast to int, so these times can only be compared on the same
        // device session.
        this.timestamp = (int) SystemClock.uptimeMillis();
    }

    /**
     * pressure and timestamp are boxed, so a null for either throws when it is unboxed into the
     * primitive field.
     */
    public PenPoint(String UserName, int screenDensityDp ,PointF point, Float pressure, Integer timestamp , String penName ,float penSize, int penColor, boolean ActionUp, boolean isErasing, boolean isFromSpen){
        this.deviceDP =  screenDensityDp ;
        this.actionUp = ActionUp;
        this.erasing = isErasing;
        this.point = point;
        this.pressure= pressure;
        this.timestamp = timestamp;
        this.userName = UserName;
        this.fromSpen = isFromSpen;
        this.penName2 = penName;
        this.penSize = penSize;
        this.penColor = penColor;
    }

    /**
     * Leaves penName2 unchanged; the pen name is set only through the full constructor or direct
     * field access.
     */
    public void setPenName(String penName) {
        // no-op
    }

    public void setPenSize(float penSize){
        this.penSize = penSize;
    }


    public void setPenColor(int color){
        this.penColor = color;
    }

}
