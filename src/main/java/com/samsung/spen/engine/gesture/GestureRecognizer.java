package com.samsung.spen.engine.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.samsung.spen.lib.gesture.SPenGestureInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Wraps the native gesture engine and keeps a parallel list of templates (name, engine id,
 * normalized strokes) in a text file. Calls share pointBuffer and the gesture list, so one
 * instance serves one thread at a time, and open must succeed before any other call.
 */
public class GestureRecognizer {

    private byte[] pointBuffer = null;
    private int pointCount = 0;
    public int maxPointCount = 1024;// max point count
    public int minPointCount = 10;// min point count
    public int bitmapSize = 220;// bitmap size
    public int maxStrokes = 10;// max stroke count
    public int maxStrokePoints = 1000;// max stroke point count
    private SPenGestureEngineJni engine = null;
    private String dataFilePath = null;
    private ArrayList<GestureTemplate> gestures = null;
    public int gestureCount = 0;
    private PointF[][] lastStrokes = null;

    public GestureRecognizer() {
    }

    /**
     * Opens a gesture engine
     *
     * @param directoryPath a directory path where gesture DB file is
     * @return true if the engine opens successfully, false otherwise
     */
    public boolean open(String directoryPath) {
        boolean ret = false;
        if (directoryPath == null || directoryPath.compareTo("") == 0) {
            return false;
        }
        // No separator is added, so directoryPath must already end with one.
        dataFilePath = directoryPath + "TCCUI.txt";
        // Must exist before loadFromFile, which starts by clearing it.
        gestures = new ArrayList<GestureTemplate>();
        // Holds maxPointCount (x, y) byte pairs; maxPointCount must not grow after open, or the
        // size checks in recognize and register stop protecting this buffer.
        pointBuffer = new byte[maxPointCount * 2];
        try {
            engine = new SPenGestureEngineJni();
            ret = engine.jni_TCC_OpenSPenGestureEngine(directoryPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ret == false) {
            return false;
        }
        loadFromFile(dataFilePath);
        return true;
    }

    /**
     * Closes the engine
     *
     * @return true if the engine closes successfully, false otherwise
     */
    public boolean close() {
        return engine.jni_TCC_CloseSPenGestureEngine();
    }

    /**
     * Recognizes gesture strokes and returns information of recognized gestures.
     * The information contains the index, score and image of recognized gestures.
     *
     * Parameters
     * @param strokes gesture strokes
     * Returns
     * @return a list of the SPenGestureInfo objects that have the information of recognized gestures.
     */
    public ArrayList<SPenGestureInfo> recognize(PointF[][] strokes) {
        // Rewrites the caller's points in place, even when null is returned below.
        normalizeStrokes(strokes);
        if (gestureCount < 1) {
            return null;
        }
        lastStrokes = strokes;
        int index = 0;
        int totalCount = 0;
        for (int i = 0; i < strokes.length; i++) {
            totalCount += strokes[i].length;
        }
        // Each stroke adds one end marker and the gesture adds one terminator. With maxPointCount
        // 1024 and 3 strokes, at most 1020 real points fit.
        if (totalCount >= maxPointCount || totalCount <= minPointCount
                || totalCount + strokes.length + 1 > maxPointCount) {
            return null;
        }
        pointCount = 0;
        for (int i = 0; i < strokes.length; i++) {
            for (int j = 0; j < strokes[i].length; j++) {
                // Normalized coordinates lie in about 40..180. They fit in 8 unsigned bits and
                // never reach 255, whose byte pattern is the -1 used by the markers.
                pointBuffer[pointCount * 2] = (byte) (strokes[i][j].x + 0.5f);
                pointBuffer[pointCount * 2 + 1] = (byte) (strokes[i][j].y + 0.5f);
                pointCount++;
            }
            // (-1, 0) marks the end of a stroke
            pointBuffer[pointCount * 2] = -1;
            pointBuffer[pointCount * 2 + 1] = 0;
            pointCount++;
        }
        // (-1, -1) marks the end of the gesture
        pointBuffer[pointCount * 2] = -1;
        pointBuffer[pointCount * 2 + 1] = -1;
        pointCount++;
        // The engine fills 10 (id, distance) pairs; an id of -1 marks an empty slot.
        int[] gestureBuffer = new int[20];
        engine.jni_TCC_RecognizeSPenGesture(pointBuffer, pointCount, gestureBuffer);
        int[] gestureResults = new int[20];
        int nResultIndex = 0;
        for (int i = 0; i < 10; i++) {
            if (gestureBuffer[i * 2] != -1) {
                // Engine ids with no entry in the local list are dropped from the results.
                int gestureIndex = indexOfId(gestureBuffer[i * 2]);
                if (gestureIndex == -1) {
                    continue;
                }
                gestureResults[nResultIndex * 2] = gestureIndex;
                // Maps the distance to a percentage: 0 gives 100, 5000 gives 75, and anything
                // above 20000 goes negative.
                gestureResults[nResultIndex * 2 + 1] = (20000 - gestureBuffer[i * 2 + 1]) * 100 / 20000;
                nResultIndex++;
            }
        }
        if (nResultIndex == 0) {
            return null;
        }
        ArrayList<SPenGestureInfo> list = new ArrayList<SPenGestureInfo>();
        for (; index < nResultIndex; index++) {
            SPenGestureInfo gi = new SPenGestureInfo();
            gi.mIndex = gestureResults[index * 2];
            gi.mScore = gestureResults[index * 2 + 1];
            gi.mName = getName(gi.mIndex);
            gi.mImage = toBitmap(getStrokes(gi.mIndex));
            list.add(gi);
        }
        return list;
    }

    /**
     * Draws a gesture image from the strokes.
     *
     * Parameters
     * @param strokes gesture strokes
     * Returns
     * @return Bitmap object of the drawn image.
     */
    public Bitmap toBitmap(PointF[][] strokes) {
        if (strokes == null) {
            return null;
        }
        // 220 is the 140 box plus a 40 margin on each side, so normalized strokes fit without
        // clipping.
        Bitmap b = Bitmap.createBitmap(bitmapSize, bitmapSize,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(0xFF68E23A);
        p.setStrokeWidth(4);
        // Marks the start point of the first stroke, so strokes needs at least one stroke with one
        // point.
        c.drawCircle(strokes[0][0].x, strokes[0][0].y, 6, p);
        for (int i = 0; i < strokes.length; i++) {
            for (int j = 1; j < strokes[i].length; j++) {
                c.drawLine(strokes[i][j - 1].x, strokes[i][j - 1].y,
                        strokes[i][j].x, strokes[i][j].y, p);
            }
        }
        c.drawBitmap(b, 0, 0, null);
        // The returned image is always 100 by 100, whatever bitmapSize is.
        return Bitmap.createScaledBitmap(b, 100, 100, true);
    }

    /**
     * Registers a gesture with the specified strokes and name.
     *
     * Parameters
     * @param name a gesture name
     * @param strokes gesture strokes
     * Returns
     * @return true if the gesture is registered successfully, false otherwise.
     */
    public boolean register(String name, PointF[][] strokes) {
        if (name == null || name.compareTo("") == 0 || strokes == null) {
            return false;
        }
        if (strokes.length > maxStrokes) {
            return false;
        }
        normalizeStrokes(strokes);
        lastStrokes = strokes;
        int totalCount = 0;
        for (int i = 0; i < strokes.length; i++) {
            totalCount += strokes[i].length;
        }
        if (totalCount >= maxPointCount || totalCount <= minPointCount
                || totalCount + strokes.length + 1 > maxPointCount) {
            return false;
        }
        pointCount = 0;
        for (int i = 0; i < strokes.length; i++) {
            for (int j = 0; j < strokes[i].length; j++) {
                pointBuffer[pointCount * 2] = (byte) (strokes[i][j].x + 0.5f);
                pointBuffer[pointCount * 2 + 1] = (byte) (strokes[i][j].y + 0.5f);
                pointCount++;
            }
            pointBuffer[pointCount * 2] = -1;
            pointBuffer[pointCount * 2 + 1] = 0;
            pointCount++;
        }
        pointBuffer[pointCount * 2] = -1;
        pointBuffer[pointCount * 2 + 1] = -1;
        pointCount++;
        int id = engine.jni_TCC_RegisterSPenGesture(pointBuffer, pointCount);
        if (id == -1) {
            return false;
        }
        GestureTemplate t = new GestureTemplate();
        t.name = name;
        t.id = id;
        // This is the caller's array after normalization, so later edits to it change the stored
        // template.
        t.strokes = lastStrokes;
        // Reloads first so the list and gestureCount match the file. Adding before the reload
        // would discard the new template.
        loadFromFile(dataFilePath);
        gestures.add(t);
        gestureCount++;
        saveToFile(dataFilePath);
        return true;
    }

    /**
     * Returns the ID of a gesture.
     *
     * Parameters
     * @param i a gesture index
     * Returns
     * @return the ID of a gesture associated with the given index.
     */
    public int getId(int i) {
        // Every getter reloads the file, so each call reads from disk. Indexes refer to the order
        // in the file.
        loadFromFile(dataFilePath);
        if (gestureCount < 1 || gestureCount <= i) {
            return -1;
        }
        return gestures.get(i).id;
    }

    /**
     * Returns the name of a gesture.
     *
     * Parameters
     * @param i a gesture index
     * Returns
     * @return the name of a gesture associated with the given index. This string is assigned during registration.
     */
    public String getName(int i) {
        loadFromFile(dataFilePath);
        if (gestureCount < 1 || gestureCount <= i) {
            return null;
        }
        return gestures.get(i).name;
    }

    /**
     * Returns a set of the strokes associated with the gesture of a specific index
     *
     * Parameters
     * @param i a gesture index
     * Returns
     * @return a 2D array of the strokes recorded in a gesture of a specific index
     */
    public PointF[][] getStrokes(int i) {
        loadFromFile(dataFilePath);
        if (gestureCount < 1 || gestureCount <= i) {
            return null;
        }
        return gestures.get(i).strokes;
    }

    /**
     * Normalizes in place and returns the same array, not a copy.
     */
    public PointF[][] normalize(PointF[][] strokes) {
        normalizeStrokes(strokes);
        return strokes;
    }

    /**
     * Returns the number of gestures registered
     * @return the number of gestures registered
     */
    public int getCount() {
        loadFromFile(dataFilePath);
        return gestures.size();
    }

    /**
     * Returns a list of all the gestures information
     * Return
     * @return a list of the SPenGestureInfo objects that have the information of all the registered gestures
     */
    public ArrayList<SPenGestureInfo> getAllGestures() {
        loadFromFile(dataFilePath);
        ArrayList<SPenGestureInfo> list = new ArrayList<SPenGestureInfo>();
        for (int i = 0; i < gestures.size(); i++) {
            SPenGestureInfo gi = new SPenGestureInfo();
            gi.mIndex = i;
            gi.mScore = -1;
            gi.mName = getName(gi.mIndex);
            // getName and getStrokes each reload the file again, so every gesture here costs two
            // more reads.
            gi.mImage = toBitmap(getStrokes(gi.mIndex));
            list.add(gi);
        }
        return list;
    }

    /**
     * Returns the first matching index, or -1 when the id is unknown.
     */
    private int indexOfId(int id) {
        loadFromFile(dataFilePath);
        int index = -1;
        for (int i = 0; i < gestures.size(); i++) {
            if (gestures.get(i).id == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Writes the first gestureCount templates, so gestureCount must match the list size. If the
     * old file cannot be deleted, nothing is written.
     */
    private void saveToFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (file.delete() == false) {
                return;
            }
        }
        file = new File(filePath);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out));
            String result = Integer.toString(gestureCount) + "\r\n";
            writer.write(result);
            for (int i = 0; i < gestureCount; i++) {
                result = gestures.get(i).name + "\r\n" + gestures.get(i).id + "\r\n"
                        + gestures.get(i).strokes.length + "\r\n";
                writer.write(result.toCharArray(), 0, result.length());
                for (int j = 0; j < gestures.get(i).strokes.length; j++) {
                    result = "" + gestures.get(i).strokes[j].length + "\r\n";
                    writer.write(result.toCharArray(), 0, result.length());
                    for (int k = 0; k < gestures.get(i).strokes[j].length; k++) {
                        // Coordinates are truncated to int, so reloaded strokes can differ from
                        // the in-memory floats by less than one pixel.
                        result = "" + (int) gestures.get(i).strokes[j][k].x
                                + "\r\n" + (int) gestures.get(i).strokes[j][k].y
                                + "\r\n";
                        writer.write(result.toCharArray(), 0, result.length());
                    }
                }
            }
            writer.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the in-memory list with the file contents. A missing or unreadable file leaves the
     * list empty. Parsing stops at the first short or malformed entry and keeps the templates read
     * so far.
     */
    private void loadFromFile(String filePath) {
        gestures.clear();
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            if (line == null) {
                reader.close();
                in.close();
                return;
            }
            // File layout, one value per line: gesture count, then for each gesture its name, id
            // and stroke count, then for each stroke its point count followed by x and y for each
            // point. Names therefore must not contain line breaks.
            gestureCount = Integer.parseInt(line);
            for (int i = 0; i < gestureCount; i++) {
                GestureTemplate t = new GestureTemplate();
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                t.name = line;
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                t.id = Integer.parseInt(line);
                int strokeCount = Integer.parseInt(reader.readLine());
                if (strokeCount > maxStrokes) {
                    break;
                }
                t.strokes = new PointF[strokeCount][];
                for (int j = 0; j < strokeCount; j++) {
                    int strokePointCount = Integer.parseInt(reader.readLine());
                    if (strokePointCount >= maxPointCount) {
                        break;
                    }
                    t.strokes[j] = new PointF[strokePointCount];
                    for (int k = 0; k < strokePointCount; k++) {
                        t.strokes[j][k] = new PointF();
                        line = reader.readLine();
                        t.strokes[j][k].x = Integer.parseInt(line);
                        line = reader.readLine();
                        t.strokes[j][k].y = Integer.parseInt(line);
                    }
                }
                gestures.add(t);
            }
            reader.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so gestureCount always equals the list size after a load.
            gestureCount = gestures.size();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void normalizeStrokes(PointF[][] strokes) {
        if (strokes == null) {
            return;
        }
        // The bounds start at -1 and 10000, so input coordinates are assumed to lie within that
        // range.
        int x1 = -1, y1 = -1, x2 = 10000, y2 = 10000;
        int cx = 0, cy = 0;
        for (int i = 0; i < strokes.length; i++) {
            for (int j = 0; j < strokes[i].length; j++) {
                if (strokes[i][j].x > x1) {
                    x1 = (int) strokes[i][j].x;
                }
                if (strokes[i][j].x < x2) {
                    x2 = (int) strokes[i][j].x;
                }
                if (strokes[i][j].y > y1) {
                    y1 = (int) strokes[i][j].y;
                }
                if (strokes[i][j].y < y2) {
                    y2 = (int) strokes[i][j].y;
                }
            }
        }
        int w = x1 - x2;
        int h = y1 - y2;
        float ratio = 0;
        if (w > h) {
            // The longer side is scaled to 140. For a 70 by 35 gesture, ratio is 2 and the result
            // is 140 by 70.
            ratio = 140.0f / w;
        } else {
            ratio = 140.0f / h;
        }
        cx = (int) (w * ratio / 2);
        cy = (int) (h * ratio / 2);
        // scale into a 140px box centered in the drawing area
        for (int i = 0; i < strokes.length; i++) {
            for (int j = 0; j < strokes[i].length; j++) {
                // Offset 40 plus half of 140 puts the box centre at 110, the middle of the 220
                // bitmap. In the example, x spans 40..180 and y spans 75..145.
                strokes[i][j].x = 40 + 70 - cx + (int) ((strokes[i][j].x - x2) * ratio);
                strokes[i][j].y = 40 + 70 - cy + (int) ((strokes[i][j].y - y2) * ratio);
            }
        }
    }

    /**
     * Removes a gesture of a specific index
     *
     * Parameters
     * @param i a gesture index
     * Returns
     * @return true if it successfully removes the gesture of a specific index, false otherwise
     */
    public boolean removeGesture(int i) {
        if (gestureCount < 1 || gestureCount <= i) {
            return false;
        }
        // getId reloads from the file, so the search below runs over the file's contents.
        int id = getId(i);
        int index = 0;
        for (index = 0; index < gestureCount; index++) {
            if (gestures.get(index).id == id) {
                gestures.remove(index);
                break;
            }
        }
        // If the id is not found, nothing is saved and the engine entry is left in place.
        if (index == gestureCount) {
            return true;
        } else {
            gestureCount = gestureCount - 1;
        }
        saveToFile(dataFilePath);
        // The local file is updated before the engine entry is deleted.
        engine.jni_TCC_DeleteSPenGesture(id);
        return true;
    }

    /**
     * Removes all the gestures
     *
     * @return true if it successfully remove all the gestures, false otherwise
     */
    public boolean removeAll() {
        if (gestureCount < 1) {
            return false;
        }
        // Uses the in-memory list without reloading, so it deletes only the engine ids loaded
        // last.
        for (int i = 0; i < gestureCount; i++) {
            engine.jni_TCC_DeleteSPenGesture(gestures.get(i).id);
        }
        gestures.clear();
        gestureCount = 0;
        saveToFile(dataFilePath);
        return true;
    }

    /**
     * Loads user gesture information from the specified file
     *
     * Parameters
     * @param filePath a file path where you have the engine load from
     * @return true if it successfully loads user gesture information, false otherwise
     */
    public boolean loadUserData(String filePath) {
        if (filePath == null || filePath.compareTo("") == 0) {
            return false;
        }
        if (!engine.jni_TCC_LoadUserSPenGestureData(filePath)) {
            return false;
        }
        return true;
    }

    /**
     * Loads default gesture information
     *
     * @return true if it successfully loads default gesture information, false otherwise
     */
    public boolean loadDefaultData() {
        if (!engine.jni_TCC_LoadDefaultSPenGestureData()) {
            return false;
        }
        return true;
    }

    /**
     * Saves user gesture information to the specified file
     *
     * Parameters
     * @param filePath a file path where you have the engine save
     * @return true if it successfully saves user gesture information, false otherwise
     */
    public boolean saveUserData(String filePath) {
        if (filePath == null || filePath.compareTo("") == 0) {
            return false;
        }
        if (!engine.jni_TCC_SaveUserSPenGestureData(filePath)) {
            return false;
        }
        return true;
    }

    private class GestureTemplate {
        String name = null;
        int id = -1;
        PointF[][] strokes = null;
    }
}
