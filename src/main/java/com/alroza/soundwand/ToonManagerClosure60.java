/*
 * Main-thread AsyncJob callback that stores the ToonManager handed to its constructor in a final
 * field.
 */
package com.alroza.soundwand;

import com.alroza.flipplanet.util.AsyncJob;

class ToonManagerClosure60 implements AsyncJob.OnMainThreadJob{
	final ToonManager toonManager;
	ToonManagerClosure60(ToonManager toonManager){
		this.toonManager = toonManager;
	}
	@Override
	public void doInUIThread() {
	}
}
