// Stand-in for EmojiconsFragment of rockerhieu's emojicon library, on androidx Fragments: the emoji grid with a
// backspace key that goes to the activity's OnEmojiconBackspaceClickedListener.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class EmojiconsFragment extends Fragment {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * useSystemDefault is ignored in this stub, while the library keeps it in the fragment's
     * arguments to choose system-font emoji over its own images.
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        return new EmojiconsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Button backspace = new Button(getContext());
        backspace.setText("\u232b");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceClickedListener)
                    ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
            }
        });
        root.addView(backspace);
        FrameLayout gridHolder = new FrameLayout(getContext());
        gridHolder.setId(android.R.id.list);
        root.addView(gridHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction().replace(android.R.id.list, new EmojiconGridFragment()).commit();
        return root;
    }
}
