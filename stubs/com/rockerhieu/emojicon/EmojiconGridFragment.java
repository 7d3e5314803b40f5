// Stand-in for EmojiconGridFragment of rockerhieu's emojicon library, on androidx Fragments: a grid of emoji; a tapped
// one goes to the activity's OnEmojiconClickedListener.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;

public class EmojiconGridFragment extends Fragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * This stub holds a fixed list of 21 code points on one page, where the library's People
     * category is far larger and sits beside other categories.
     */
    static final int[] PEOPLE = {0x1f600, 0x1f601, 0x1f602, 0x1f603, 0x1f604, 0x1f605, 0x1f606, 0x1f609, 0x1f60a, 0x1f60b,
            0x1f60d, 0x1f60e, 0x1f618, 0x1f61c, 0x1f622, 0x1f620, 0x1f631, 0x1f634, 0x1f44d, 0x1f44f, 0x2764};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> emojis = new ArrayList<>();
        for (int c : PEOPLE) emojis.add(new Emojicon(c).getEmoji());
        GridView grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        grid.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, emojis));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof OnEmojiconClickedListener)
                    ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(new Emojicon(PEOPLE[position]));
            }
        });
        return grid;
    }
}
