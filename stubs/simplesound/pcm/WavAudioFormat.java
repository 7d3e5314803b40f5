// Stand-in for simplesound's WavAudioFormat (source copy the app vendored): the format of raw PCM samples.
package simplesound.pcm;

public class WavAudioFormat {

    public final int sampleRate, channels, bitsPerSample;

    WavAudioFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public static WavAudioFormat mono16Bit(int sampleRate) {
        return new WavAudioFormat(sampleRate, 1, 16);
    }
}
