/*
 * Passes voice filters to and from VoiceFilterEditor through the TinyDB key editingFilterObj. edit
 * copies the chosen DuckyDspObj there and starts the editor in edit mode; addNew starts it in new
 * mode. On RESULT_OK, saveResult reads that key back, adds the object's ID to the list once, and
 * stores the object under its ID.
 */
package com.alroza.flipplanet;

import android.content.Intent;

import com.alroza.flipplanet.util.DuckyDspObj;

/** The user's voice filters: Action addNew / Edit (Index) through VoiceFilterEditor, Rename (Index), Explore lists them. */
public class VoiceFilterManager extends ToolObjectManager {

    @Override
    String idsKey() {
        return "CustomDspObjectsIds";
    }

    @Override
    String nameOf(String id) {
        return tinydb.getObject(id, DuckyDspObj.class).name;
    }

    @Override
    void addNew() {
        startActivityForResult(new Intent(this, VoiceFilterEditor.class).putExtra("mode", "new"), 400);
    }

    @Override
    void edit(int index) {
        tinydb.putObject("editingFilterObj", tinydb.getObject(ids.get(index), DuckyDspObj.class));
        startActivityForResult(new Intent(this, VoiceFilterEditor.class).putExtra("mode", "edit"), 400);
    }

    @Override
    void rename(String id, String name) {
        DuckyDspObj dsp = tinydb.getObject(id, DuckyDspObj.class);
        dsp.name = name;
        tinydb.putObject(dsp.ID, dsp);
    }

    @Override
    void saveResult(Intent data) {
        // The returned Intent is not read; the result comes only from what is stored under
        // editingFilterObj.
        DuckyDspObj dsp = tinydb.getObject("editingFilterObj", DuckyDspObj.class);
        keepId(dsp.ID);
        tinydb.putObject(dsp.ID, dsp);
        setResult(RESULT_OK);
    }
}
