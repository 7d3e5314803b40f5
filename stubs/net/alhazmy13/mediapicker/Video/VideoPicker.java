// Stand-in for MediaPicker's VideoPicker (net.alhazmy13.MediaPicker, not served): the builder starts the picker
// screen (VideoActivity) for VIDEO_PICKER_REQUEST_CODE; the chosen paths come back to the activity's
// onActivityResult in the extra EXTRA_VIDEO_PATH (a list of paths).
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;

public class VideoPicker {

    public static final int VIDEO_PICKER_REQUEST_CODE = 53213;
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    public enum Mode { GALLERY }

    public enum Directory { DEFAULT }

    public enum Extension {
        MP4("video/mp4");

        final String mimeType;

        Extension(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static class Builder {

        private final Activity activity;
        private Extension extension = Extension.MP4;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Ignored in this stub, which always picks from the gallery; the library's mode can also
         * choose the camera.
         */
        public Builder mode(Mode mode) {
            return this;
        }

        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public VideoPicker build() {
            Intent intent = new Intent(activity, VideoActivity.class).setType(extension.mimeType);
            activity.startActivityForResult(intent, VIDEO_PICKER_REQUEST_CODE);
            return new VideoPicker();
        }
    }
}
