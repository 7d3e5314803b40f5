package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alroza.flipplanet.util.TinyDB;

import java.util.ArrayList;

/** What the four tool managers share: the tool's id list in TinyDB, the Action (addNew, Edit, Rename, else
 *  Explore) and Index extras, the Explore list and the Rename dialog. A result ends the screen unless exploring. */
public abstract class ToolObjectManager extends Activity {

    TinyDB tinydb;
    ArrayList<String> ids;
    String action;
    boolean exploring;

    /** The TinyDB key of the id list. */
    abstract String idsKey();

    abstract String nameOf(String id);

    abstract void addNew();

    abstract void edit(int index);

    /** Stores what the editor or picker handed back with RESULT_OK. */
    abstract void saveResult(Intent data);

    /** ToolBox asks only the clip and filter managers to rename. */
    void rename(String id, String name) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinydb = new TinyDB(this);
        // The id list is read once here. Afterwards, keepId is the only place that adds to it and
        // writes it back.
        ids = tinydb.getListString(idsKey());
        action = getIntent().getStringExtra("Action");
        // Index defaults to 0, so Edit or Rename without an Index acts on the first object. Either
        // action expects Index to lie within the id list.
        int index = getIntent().getIntExtra("Index", 0);

        // Any other or missing Action opens the Explore list.
        if ("addNew".equals(action)) {
            addNew();
        } else if ("Edit".equals(action)) {
            edit(index);
        } else if ("Rename".equals(action)) {
            askNewName(ids.get(index));
        } else {
            explore();
        }
    }

    void askNewName(final String id) {
        final EditText nameTb = new EditText(this);
        nameTb.setText(nameOf(id));
        new AlertDialog.Builder(this).setTitle("Rename").setView(nameTb)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rename(id, nameTb.getText().toString());
                        // RESULT_OK is set only after OK. Cancelling finishes with the default
                        // result. For managers that keep the empty rename, OK stores nothing.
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
    }

    void explore() {
        // While exploring, the screen stays open after each editor returns, so several objects can
        // be edited in one visit.
        exploring = true;
        ArrayList<String> names = new ArrayList<String>();
        // Names follow the id-list order, so a list position is also an index into ids, as
        // edit(position) needs.
        for (String id : ids)
            names.add(nameOf(id));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edit(position);
            }
        });
        setContentView(list);
    }

    /** Adds a new object's id to the list, once. */
    void keepId(String id) {
        // The contains check keeps duplicates out, and TinyDB is rewritten only when the list
        // changes.
        if (!ids.contains(id)) {
            ids.add(id);
            tinydb.putListString(idsKey(), ids);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK store nothing. Outside Explore each action is a single
        // round trip, so the screen ends once the editor or picker returns.
        if (resultCode == RESULT_OK)
            saveResult(data);
        if (!exploring)
            finish();
    }
}
