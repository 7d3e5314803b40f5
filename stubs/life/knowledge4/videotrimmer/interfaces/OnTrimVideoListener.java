// Stand-in for k4l-video-trimmer's OnTrimVideoListener (life.knowledge4, not served): told the trimmed file or
// a cancel.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void getResult(Uri uri);

    void cancelAction();
}
