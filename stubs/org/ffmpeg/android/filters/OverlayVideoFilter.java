// Stand-in for the Guardian Project android-ffmpeg-java OverlayVideoFilter: the ffmpeg filter that puts an
// image over a video (bottom right corner); FfmpegController.overlayALogo uses it.
package org.ffmpeg.android.filters;

public class OverlayVideoFilter {

    public String getFilterString() {
        return "overlay=main_w-overlay_w-10:main_h-overlay_h-10";
    }
}
