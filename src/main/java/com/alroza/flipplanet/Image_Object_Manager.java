/*
 * Creates and edits image objects for ToolObjectManager. addNew builds an ImageObject and edit
 * loads one by its list index; both then call openCanvas, which hands the ID, a new-flag and the
 * image path to Image_Object_Canvas through TinyDB keys. saveResult stores the object, and adds
 * its ID to the list only when the canvas returned an edited path.
 */
package com.alroza.flipplanet;

import android.content.Intent;

import com.alroza.flipplanet.util.ImageObject;

import java.util.UUID;

/** The user's image objects ("stamps"): Action addNew / Edit (Index) through Image_Object_Canvas, Explore lists them. */
public class Image_Object_Manager extends ToolObjectManager {

    ImageObject io;

    @Override
    String idsKey() {
        return "imageObjectsIds";
    }

    @Override
    String nameOf(String id) {
        return tinydb.getObject(id, ImageObject.class).name;
    }

    @Override
    void addNew() {
        io = new ImageObject();
        io.ID = UUID.randomUUID().toString().substring(0, 8);
        // The number is one past the saved count, e.g. with 4 stamps listed the new one is named
        // Stamp5.
        io.name = "Stamp" + (ids.size() + 1);
        io.origin = ImageObject.MY_CREATED;
        io.creatorName = tinydb.getString("SignedInUser");
        openCanvas(true);
    }

    @Override
    void edit(int index) {
        io = tinydb.getObject(ids.get(index), ImageObject.class);
        openCanvas(false);
    }

    void openCanvas(boolean isNew) {
        tinydb.putString("newObjID", io.ID);
        tinydb.putBoolean("isNewObject", isNew);
        tinydb.putString("editingObjectsPath", io.imagePath);
        // ToolObjectManager.onActivityResult does not check this request code; any RESULT_OK
        // reaches saveResult.
        startActivityForResult(new Intent(this, Image_Object_Canvas.class), 100);
    }

    @Override
    void saveResult(Intent data) {
        if (data != null && data.getStringExtra("editedObjPath") != null) {
            io.imagePath = data.getStringExtra("editedObjPath");
            keepId(io.ID);
        }
        tinydb.putObject(io.ID, io);
        setResult(RESULT_OK);
    }
}
