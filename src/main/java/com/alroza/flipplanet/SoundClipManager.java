/*
 * Lets the user pick an audio file for a new or existing SoundClip and copies it into app storage.
 * addNew and edit both open the system content picker. saveResult copies the chosen stream into a
 * per-clip folder, gives a clip with no icon the default mic icon, and names a new clip after the
 * file. It then records the ID and stores the clip in TinyDB. rename changes only the stored name.
 */
package com.alroza.flipplanet;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alroza.flipplanet.util.SoundClip;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** The user's sound clips: Action addNew / Edit (Index) pick a sound, Rename (Index), Explore lists them. */
public class SoundClipManager extends ToolObjectManager {

    SoundClip clip;

    @Override
    String idsKey() {
        return "clipIDs";
    }

    @Override
    String nameOf(String id) {
        return tinydb.getObject(id, SoundClip.class).name;
    }

    @Override
    void addNew() {
        clip = new SoundClip();
        clip.ID = UUID.randomUUID().toString().substring(0, 8);
        clip.origin = SoundClip.MY_CREATED;
        clip.creatorName = tinydb.getString("SignedInUser");
        pickSound();
    }

    @Override
    void edit(int index) {
        clip = tinydb.getObject(ids.get(index), SoundClip.class);
        // Editing keeps the clip's ID, so the new copy lands in the same folder.
        pickSound();
    }

    @Override
    void rename(String id, String name) {
        clip = tinydb.getObject(id, SoundClip.class);
        clip.name = name;
        tinydb.putObject(clip.ID, clip);
    }

    void pickSound() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("audio/*");
        startActivityForResult(pick, 300);
    }

    @Override
    void saveResult(Intent data) {
        if (data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        // The name is the last segment of the URI path, which for a content URI need not carry a
        // file extension.
        String fileName = new File(uri.getPath()).getName();
        String folder = ".SoundWand/SoundClips/soundClip-" + clip.ID;
        File dir = new File(Tools.getExternalFolder(this), folder);
        dir.mkdirs();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            File soundFile = new File(dir, "SoundClip" + clip.ID + "-" + fileName);
            OutputStream out = new FileOutputStream(soundFile);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream. A read into a non-empty buffer only returns 0 when
            // the stream returns no data, so 0 also ends the loop.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            out.close();
            clip.soundPath = soundFile.getPath();
        } catch (Exception e) {
            // Any copy failure closes the screen without storing the clip or setting a result.
            finish();
            return;
        }
        // Only a clip with an empty iconPath gets the default icon, so an edited clip keeps its
        // own icon.
        if (clip.iconPath.isEmpty())
            clip.iconPath = tinydb.putImage(folder, "ClipIcon" + clip.ID + ".png",
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_mic_32));
        // Only a clip not yet listed is named from the file. The regex drops the last dot and
        // everything after it, so song.mp3 becomes song, a.b.mp3 becomes a.b, and a name with no
        // dot stays the same.
        if (!ids.contains(clip.ID))
            clip.name = fileName.replaceAll("\\.[^.]*$", "");
        keepId(clip.ID);
        tinydb.putObject(clip.ID, clip);
        setResult(RESULT_OK);
    }
}
