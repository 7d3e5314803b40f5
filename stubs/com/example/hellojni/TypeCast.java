// Stand-in for the app's NDK "hello-jni" helper TypeCast: turns 16-bit samples into little-endian bytes
// (as raw PCM for a WAV file), in Java.
package com.example.hellojni;

public class TypeCast {

    public static byte[] shortToByte(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}
