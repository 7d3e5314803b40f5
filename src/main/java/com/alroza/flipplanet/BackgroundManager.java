/*
 * Creates and edits backgrounds for ToolObjectManager. addNew builds a BackgroundObject and edit
 * loads one by its list index; both then call openCanvas, which hands the ID, a new-flag and the
 * image path to BackgroundCanvas through TinyDB keys. saveResult stores the object, and adds its
 * ID to the list only when the canvas returned an edited path.
 */
package com.alroza.flipplanet;

import android.content.Intent;

import com.alroza.flipplanet.util.BackgroundObject;

import java.util.UUID;

/** The user's backgrounds: Action addNew / Edit (Index) through BackgroundCanvas, Explore lists them. */
public class BackgroundManager extends ToolObjectManager {

    BackgroundObject io;

    @Override
    String idsKey() {
        return "BgObjectsIds";
    }

    @Override
    String nameOf(String id) {
        return tinydb.getObject(id, BackgroundObject.class).name;
    }

    @Override
    void addNew() {
        io = new BackgroundObject();
        // The first 8 characters of a UUID string are the hex digits before its first dash.
        io.ID = UUID.randomUUID().toString().substring(0, 8);
        // The number is one past the saved count, e.g. with 2 backgrounds listed the new one is
        // named Background3.
        io.name = "Background" + (ids.size() + 1);
        io.origin = BackgroundObject.MY_CREATED;
        io.creatorName = tinydb.getString("SignedInUser");
        openCanvas(true);
    }

    @Override
    void edit(int index) {
        io = tinydb.getObject(ids.get(index), BackgroundObject.class);
        openCanvas(false);
    }

    void openCanvas(boolean isNew) {
        tinydb.putString("newObjID", io.ID);
        tinydb.putBoolean("isNewBackground", isNew);
        tinydb.putString("editingBackgroundsPath", io.imagePath);
        startActivityForResult(new Intent(this, BackgroundCanvas.class), 200);
    }

    @Override
    void saveResult(Intent data) {
        if (data != null && data.getStringExtra("editedBgPath") != null) {
            io.imagePath = data.getStringExtra("editedBgPath");
            keepId(io.ID);
        }
        // Runs on any RESULT_OK. Without a returned path, a new background is still stored under
        // its ID but never joins the id list, so Explore does not show it.
        tinydb.putObject(io.ID, io);
        setResult(RESULT_OK);
    }
}
