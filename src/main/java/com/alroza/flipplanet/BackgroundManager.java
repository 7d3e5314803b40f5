package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.TinyDB;

import java.util.ArrayList;
import java.util.UUID;

/** The user's backgrounds: Action addNew / Edit (Index) through BackgroundCanvas, Explore lists them. */
public class BackgroundManager extends Activity {

    TinyDB tinydb;
    ArrayList<String> ids;
    BackgroundObject io;
    String action;
    boolean exploring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinydb = new TinyDB(this);
        ids = tinydb.getListString("BgObjectsIds");
        action = getIntent().getStringExtra("Action");

        if ("addNew".equals(action)) {
            io = new BackgroundObject();
            io.ID = UUID.randomUUID().toString().substring(0, 8);
            io.name = "Background" + (ids.size() + 1);
            io.origin = BackgroundObject.MY_CREATED;
            io.creatorName = tinydb.getString("SignedInUser");
            openCanvas(true);
        } else if ("Edit".equals(action)) {
            editObject(getIntent().getIntExtra("Index", 0));
        } else {
            explore();
        }
    }

    void editObject(int index) {
        io = tinydb.getObject(ids.get(index), BackgroundObject.class);
        openCanvas(false);
    }

    void openCanvas(boolean isNew) {
        tinydb.putString("newObjID", io.ID);
        tinydb.putBoolean("isNewBackground", isNew);
        tinydb.putString("editingBackgroundsPath", io.imagePath);
        startActivityForResult(new Intent(this, BackgroundCanvas.class), 200);
    }

    void explore() {
        exploring = true;
        ArrayList<String> names = new ArrayList<String>();
        for (String id : ids)
            names.add(tinydb.getObject(id, BackgroundObject.class).name);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editObject(position);
            }
        });
        setContentView(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null && data.getStringExtra("editedBgPath") != null) {
                io.imagePath = data.getStringExtra("editedBgPath");
                if (!ids.contains(io.ID)) {
                    ids.add(io.ID);
                    tinydb.putListString("BgObjectsIds", ids);
                }
            }
            tinydb.putObject(io.ID, io);
            setResult(RESULT_OK);
        }
        if (!exploring)
            finish();
    }
}
