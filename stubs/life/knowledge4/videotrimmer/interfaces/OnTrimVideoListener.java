// Stand-in for OnTrimVideoListener of knowledge4's k4l-video-trimmer: told the trimmed video's Uri, or that the user
// cancelled.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void getResult(Uri uri);

    void cancelAction();
}
