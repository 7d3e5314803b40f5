/*
 * Holds a session's id, frame path list, highest frame number and canvas dimensions as a Jackson
 * bean that ignores unknown JSON fields.
 */
package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionData
{

    public String id;
    public ArrayList<String> framePathList;
    public int highestFrameNum;
    public int canvasRatioW;
    public int canvasRatioH;

    public int initialCanvasW;
    public int initialCanvasH;

    /**
     * Leaves id empty; Jackson fills the fields after construction.
     */
    public SessionData()
    {
        this.id = "";
        this.framePathList = new ArrayList<>();
        this.highestFrameNum = 0;

        this.canvasRatioW = 1;
        this.canvasRatioH = 1;

        this.initialCanvasW = 1;
        this.initialCanvasH = 1;
    }

    /**
     * The int is ignored and only selects the constructor that generates a random id.
     */
    public SessionData(int filler)
    {
        this.id = getEightRandomSring();
        this.framePathList = new ArrayList<>();
        this.highestFrameNum = 0;

        this.canvasRatioW = 1;
        this.canvasRatioH = 1;

        this.initialCanvasW = 1;
        this.initialCanvasH = 1;
    }


    public String getEightRandomSring()
    {
        // Takes the first eight characters of a random UUID string.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
