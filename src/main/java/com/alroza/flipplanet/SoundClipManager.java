package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/** The user's sound clips: Action addNew / Edit (Index) pick a sound, Rename (Index), Explore lists them. */
public class SoundClipManager extends Activity {

    TinyDB tinydb;
    ArrayList<String> ids;
    SoundClip clip;
    String action;
    boolean exploring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinydb = new TinyDB(this);
        ids = tinydb.getListString("clipIDs");
        action = getIntent().getStringExtra("Action");
        int index = getIntent().getIntExtra("Index", 0);

        if ("addNew".equals(action)) {
            clip = new SoundClip();
            clip.ID = UUID.randomUUID().toString().substring(0, 8);
            clip.origin = SoundClip.MY_CREATED;
            clip.creatorName = tinydb.getString("SignedInUser");
            pickSound();
        } else if ("Edit".equals(action)) {
            editClip(index);
        } else if ("Rename".equals(action)) {
            clip = tinydb.getObject(ids.get(index), SoundClip.class);
            final EditText nameTb = new EditText(this);
            nameTb.setText(clip.name);
            new AlertDialog.Builder(this).setTitle("Rename").setView(nameTb)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clip.name = nameTb.getText().toString();
                            tinydb.putObject(clip.ID, clip);
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        } else {
            exploring = true;
            ArrayList<String> names = new ArrayList<String>();
            for (String id : ids)
                names.add(tinydb.getObject(id, SoundClip.class).name);
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    editClip(position);
                }
            });
            setContentView(list);
        }
    }

    void editClip(int index) {
        clip = tinydb.getObject(ids.get(index), SoundClip.class);
        pickSound();
    }

    void pickSound() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("audio/*");
        startActivityForResult(pick, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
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
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                in.close();
                out.close();
                clip.soundPath = soundFile.getPath();
            } catch (Exception e) {
                finish();
                return;
            }
            if (clip.iconPath.isEmpty())
                clip.iconPath = tinydb.putImage(folder, "ClipIcon" + clip.ID + ".png",
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_mic_32));
            if (!ids.contains(clip.ID)) {
                clip.name = fileName.replaceAll("\\.[^.]*$", "");
                ids.add(clip.ID);
                tinydb.putListString("clipIDs", ids);
            }
            tinydb.putObject(clip.ID, clip);
            setResult(RESULT_OK);
        }
        if (!exploring)
            finish();
    }
}
