/*
 * A project record stored as Gson JSON: top-level metadata plus four nested groups for frames,
 * sound, haptics and the storyboard. Each group is created by its field default, so a new Toon, or
 * one read from JSON that leaves a group out, has a non-null group. Its only behaviour is a
 * frame-count check based on fps and a counter increment in the sound group. All other state is
 * plain public fields that callers read and write directly.
 */
package com.alroza.flipplanet.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// A toon project: frames, sound layers, haptics, storyboard and build state.
// Kept in TinyDB as JSON under "Toon" + id.
public class Toon {

    public String id = "";
    public String title = "";
    public String description = "";
    /**
     * Frames per second. With the default 7, animationReachedSixAndHalfSecs needs 46 foreground
     * frames, because 7 × 6.5 = 45.5 and the test uses >=.
     */
    public int fps = 7;
    public int maxAnimTime = 7;

    public String previewVideoPath = "";
    public String readyToonPath = "";
    public String coverPath = "";
    public int coverIndex = 0;
    public boolean toonVideoBuilt = false;

    public String cloudVidOnDriveId = "";
    public String cloudZipOnDriveId = "";
    public String toonDocID = "";
    public ArrayList<String> parentsToonDocID = new ArrayList<String>();
    public int versionNumber = 0;
    public boolean isMod = false;
    public boolean published = false;
    public boolean editMade = false;

    public String externalStorageDirectory = "";
    public String creatorUserName = "";
    public String canvasName = "";
    public int appBuildVersion = 0;

    // ids of the tools used, with when they were added
    public HashMap<String, Calendar> imageObjects = new HashMap<String, Calendar>();
    public HashMap<String, Calendar> backgroundObjects = new HashMap<String, Calendar>();
    public HashMap<String, Calendar> soundCLips = new HashMap<String, Calendar>();
    public HashMap<String, Calendar> voiceFilters = new HashMap<String, Calendar>();

    public Frames frames = new Frames();
    public Sound sound = new Sound();
    public Haptics haptics = new Haptics();
    public StoryBoard storyBoard = new StoryBoard();

    /**
     * No-argument constructor, so Gson keeps the field defaults for values the JSON lacks.
     */
    public Toon() {
    }

    /**
     * Sets only id and title; every other field keeps its default.
     */
    public Toon(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Counts foregroundpathList, not framePathList. The int fps is multiplied by a float, so fps
     * 10 needs 65 frames and fps 3 needs 20 (19.5 rounded up by the >= test).
     */
    public boolean animationReachedSixAndHalfSecs() {
        return frames.foregroundpathList.size() >= fps * 6.5f;
    }

    public void incrementAudCompileCount() {
        // Changes only this in-memory object; the count lasts only if the Toon is stored again.
        sound.compileCount++;
    }

    public static class Frames {
        public ArrayList<String> framePathList = new ArrayList<String>();
        /**
         * This is the list that animationReachedSixAndHalfSecs measures.
         */
        public ArrayList<String> foregroundpathList = new ArrayList<String>();
        public ArrayList<String> backgroundPathList = new ArrayList<String>();
        public ArrayList<String> foremostPathList = new ArrayList<String>();
        public String shadowFramePath = "";
        public String LastShadowPathFg = "";
        public String histFramePath = "";
        public String baseBg = "";
        public String prevCroppingBgPath = "";
        public String croppedVirginBgPath = "";
        public String croppedVirginFmgPath = "";
        public boolean toonReachedSixPointFiveSec = false;
        public float progress = 0;
    }

    public static class Sound {
        public String originalAudioPath = "";
        public String compiledAudioPath = "";
        public ArrayList<String> auxLayerPathList = new ArrayList<String>();
        public ArrayList<Double> layerVolumes = new ArrayList<Double>();
        public boolean layersCompiled = false;
        public boolean previewVideoBuilt = false;
        public int compileCount = 0;
        public int highestAudNum = 0;
    }

    public static class Haptics {
        // per frame: effect id, -1 none, below -1 stop
        public ArrayList<Integer> hapticInts = new ArrayList<Integer>();
        public ArrayList<String> effectNames = new ArrayList<String>();
        public ArrayList<Integer> effectColors = new ArrayList<Integer>();
        public ArrayList<Integer> resIDs = new ArrayList<Integer>();
        public boolean readyToonBuilt = false;
        public boolean activeAudIsUpToDate = false;
    }

    public static class StoryBoard {
        public ArrayList<String> scenePathList = new ArrayList<String>();
        public ArrayList<String> sceneNotesList = new ArrayList<String>();
        public int highestSceneNum = 0;
        public int lastViewedScene = 0;
    }
}
