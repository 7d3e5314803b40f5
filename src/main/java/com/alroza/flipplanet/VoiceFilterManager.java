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

import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.TinyDB;

import java.util.ArrayList;

/** The user's voice filters: Action addNew / Edit (Index) through VoiceFilterEditor, Rename (Index), Explore lists them. */
public class VoiceFilterManager extends Activity {

    TinyDB tinydb;
    ArrayList<String> ids;
    String action;
    boolean exploring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinydb = new TinyDB(this);
        ids = tinydb.getListString("CustomDspObjectsIds");
        action = getIntent().getStringExtra("Action");
        int index = getIntent().getIntExtra("Index", 0);

        if ("addNew".equals(action)) {
            startActivityForResult(new Intent(this, VoiceFilterEditor.class).putExtra("mode", "new"), 400);
        } else if ("Edit".equals(action)) {
            editFilter(index);
        } else if ("Rename".equals(action)) {
            final DuckyDspObj dsp = tinydb.getObject(ids.get(index), DuckyDspObj.class);
            final EditText nameTb = new EditText(this);
            nameTb.setText(dsp.name);
            new AlertDialog.Builder(this).setTitle("Rename").setView(nameTb)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dsp.name = nameTb.getText().toString();
                            tinydb.putObject(dsp.ID, dsp);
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
                names.add(tinydb.getObject(id, DuckyDspObj.class).name);
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    editFilter(position);
                }
            });
            setContentView(list);
        }
    }

    void editFilter(int index) {
        tinydb.putObject("editingFilterObj", tinydb.getObject(ids.get(index), DuckyDspObj.class));
        startActivityForResult(new Intent(this, VoiceFilterEditor.class).putExtra("mode", "edit"), 400);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            DuckyDspObj dsp = tinydb.getObject("editingFilterObj", DuckyDspObj.class);
            if (!ids.contains(dsp.ID)) {
                ids.add(dsp.ID);
                tinydb.putListString("CustomDspObjectsIds", ids);
            }
            tinydb.putObject(dsp.ID, dsp);
            setResult(RESULT_OK);
        }
        if (!exploring)
            finish();
    }
}
