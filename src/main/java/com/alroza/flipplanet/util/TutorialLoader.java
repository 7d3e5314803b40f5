/*
 * Binds a fixed list of titles to a ListView. A tap opens a Dialog with no title bar that holds a
 * new YouTubePlayerView for the matching video id. The player loads the video once it is ready and
 * dismisses the dialog when playback ends. Dismissing the dialog in any way releases the player.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

/**
 * Fills the help dialog's list with the app's tutorial videos; a tap plays one in a YouTube player dialog
 * that closes when the video ends.
 */
public class TutorialLoader {

    private static final String[] TITLES = {"Get familiar with your ToolBox", "Get familiar with adding Haptics"};
    /**
     * Matched to TITLES by index, so both arrays must keep the same length and order.
     */
    private static final String[] VIDEO_IDS = {"hrOI-bpIe5g", "uOOBpehne5o"};

    public TutorialLoader(ListView listView, final Activity activity) {
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, TITLES));
        // The tapped row position indexes VIDEO_IDS directly.
        listView.setOnItemClickListener((parent, view, position, id) -> play(activity, VIDEO_IDS[position]));
    }

    private void play(Activity activity, final String videoId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final YouTubePlayerView playerView = new YouTubePlayerView(activity);
        dialog.setContentView(playerView);
        playerView.initialize(player -> player.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                player.loadVideo(videoId, 0);
            }

            @Override
            public void onStateChange(int state) {
                if (state == 0) dialog.dismiss(); // 0: the video ended
            }
        }), true);
        // Runs on every dismissal, whether the video ended or the user closed the dialog, so each
        // player is released.
        dialog.setOnDismissListener(d -> playerView.release());
        dialog.show();
    }
}
