/*
 * Declares how a canvas's video objects are shown and controlled: attaching to a canvas helper and
 * layout, playing a given object, play, pause, dismissal, state queries and a listener hook.
 */
package com.samsung.spen.video;

import com.samsung.samm.common.SObjectVideo;
import com.samsung.spen.impl.canvas.CanvasHelper;
import com.samsung.spen.impl.layout.CanvasLayout;
import com.samsung.spensdk.applistener.SObjectVideoListener;

// Plays the video objects of a canvas; VideoManager implements it.
public interface VideoController {
	void attach(CanvasHelper helper, CanvasLayout layout);

	boolean playVideoObject(SObjectVideo videoObject);

	boolean dismiss();

	boolean hasVideoView();

	boolean isPlaying();

	boolean play();

	boolean pause();

	void setUserListener(SObjectVideoListener listener);
}
