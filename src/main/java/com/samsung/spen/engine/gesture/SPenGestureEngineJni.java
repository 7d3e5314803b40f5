/*
 * Loads the native library "SPenGesture" in the constructor, so the native gesture-engine methods
 * declared here can run only on an instance whose construction succeeded.
 */
package com.samsung.spen.engine.gesture;

class SPenGestureEngineJni {
	public SPenGestureEngineJni() throws Exception {
		System.loadLibrary("SPenGesture");
	}

	public native boolean jni_TCC_OpenSPenGestureEngine(String szLibPath);

	public native boolean jni_TCC_CloseSPenGestureEngine();

	public native boolean jni_TCC_LoadDefaultSPenGestureData();

	public native boolean jni_TCC_LoadUserSPenGestureData(String szDBPath);

	public native boolean jni_TCC_SaveUserSPenGestureData(String szDBPath);

	/**
	 * The byte array and its length go to the native side as separate values, and setOfDegree is
	 * passed in as a caller-supplied array.
	 */
	public native int jni_TCC_RecognizeSPenGesture(byte[] GesArray,
			int ArrayLen, int[] setOfDegree);

	public native boolean jni_TCC_DeleteSPenGesture(int mode);

	public native int jni_TCC_RegisterSPenGesture(byte[] GesArray, int ArrayLen);

}
