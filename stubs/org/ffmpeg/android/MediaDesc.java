// Stand-in for the Guardian Project android-ffmpeg-java MediaDesc: the path of a media file given to the controllers.
package org.ffmpeg.android;

public class MediaDesc {

    public String path;

    public MediaDesc(String path) {
        this.path = path;
    }
}
