/*
 * Shows the names in CANVASES as a simple list. On a tap, the tapped name goes to
 * ToonManager.processandopeneditor. The activity passed in must be a ToonManager, or the cast
 * throws when an item is tapped.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alroza.soundwand.ToonManager;

// Fills the canvas picker of ToonManager; a picked canvas starts a new toon on it.
public class CanvasesLoader {

    static final String[] CANVASES = {"canvas1"};

    public CanvasesLoader(ListView listView, final Activity activity) {
        // The list position indexes this array directly.
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, CANVASES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ToonManager) activity).processandopeneditor(CANVASES[position]);
            }
        });
    }
}
