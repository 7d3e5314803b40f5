/*
 * Holds user-facing help strings for the parameters of eleven sound effects, one inner class per
 * effect, each exposing an infos array. Each array has the same length and order as the names
 * array of the same-named inner class in DuckyDspObj, so entry i here describes parameter i there.
 * The inner classes are non-static, so they can only be created through an enclosing instance,
 * which the field initialisers below do.
 */
package com.alroza.flipplanet.util;

public class DuckyDspInfos {

    /**
     * Each help object is created together with the enclosing object, and nothing in this class
     * changes its text afterwards.
     */
    public Chorus chorus = new Chorus();
    public Distortion distortion = new Distortion();
    public Echo echo = new Echo();
    public Flange flange = new Flange();
    public HighPass highPass = new HighPass();
    public LowPass lowPass = new LowPass();
    public Oscillator oscillator = new Oscillator();
    public Pitch pitch = new Pitch();
    public Reverb reverb = new Reverb();
    public Tremolo tremolo = new Tremolo();
    public Frequency frequency = new Frequency();

    public class Chorus{
        /**
         * Seven entries, matching Delay, Depth, DryMix, Rate and the three WetMix parameters in
         * that order.
         */
        public  String[] infos = new String[]{
                "Chorus delay in milliseconds.",
                "Chorus modulation depth. ",
                "Volume of original signal to pass to output.",
                "Chorus modulation cycles per second.",
                "Volume of 1st chorus tap.",
                "Volume of 2nd chorus tap.",
                "Volume of 3rd chorus tap.",
        };
    }
    public class Distortion{
        public  String[] infos = new String[]{
                "Distortion value",
        };
    }
    public class Echo{
        /**
         * Ordered as Decay Ratio, Delay, DryMix, WetMix, so the third and fourth entries describe
         * the dry and wet levels.
         */
        public  String[] infos = new String[]{
                "Echo decay per delay.",
                "Echo delay in milliseconds",
                "Volume of original signal to pass to output.",
                "Volume of echo signal to pass to output.",
        };
    }
    public class Flange{
        /**
         * Ordered as Depth, DryMix, Rate, WetMix; the depth entry is read as a percentage of a
         * 40ms delay.
         */
        public  String[] infos = new String[]{
                "Flange depth (percentage of 40ms delay).",
                "Volume of original signal to pass to output. ",
                "Flange speed in hz.",
                "Volume of flange signal to pass to output.",
        };
    }
    public class HighPass{
        public  String[] infos = new String[]{
                "Highpass cutoff frequency",
                "Highpass resonance Q value.",
        };
    }
    public class LowPass {
        public  String[] infos = new String[]{
                "Lowpass cutoff frequency",
                "Lowpass resonance Q value",
        };
    }
    public class Oscillator{
        /**
         * The first entry lists the waveform codes, so the default Type value of 0 in DuckyDspObj
         * means a sine wave.
         */
        public  String[] infos = new String[]{
                "Waveform type. 0 = sine. 1 = square. 2 = sawup. 3 = sawdown. 4 = triangle. 5 = noise.",
                "Frequency of the sinewave",
        };
    }
    public class Pitch{
        public  String[] infos = new String[]{
                "FFT window size.",
                "Pitch value.",
        };
    }
    public class Reverb{
        /**
         * Fourteen entries for the fourteen reverb parameters, with the last one paired with the
         * Dummy name.
         */
        public  String[] infos = new String[]{
                "Reverb Time : Reverberation decay time at low-frequencies.",
                "Early Delay : Delay time of first reflection from.",
                "Late Delay : Late reverberation delay time relative to first reflection.",
                "High Frequency Reference : Reference frequency for high-frequency. ",
                "High Frequency Decay Ratio : High-frequency decay time relative to decay time.",
                "Reverberation Diffusion : Reverberation diffusion (echo density) ",
                "Reverberation Density : Reverberation density (modal density).",

                "Low Shelf Frequency : Transition frequency of low-shelf filter. ",
                "Low Shelf Gain : Gain of low shelf filter",
                "High Cut Frequency : Cutoff frequency of low-pass filter.",
                "Early Late Mix : Blend ratio of late reverb to early reflections.",

                "Wet Level : Reverb signal level from.",
                "Dry Level : Direct signal level from.",
                "Dummy : Dummy.",
        };
    }
    public class Tremolo{
        /**
         * Eight entries; the seventh describes the Spread parameter and the eighth the Square
         * parameter.
         */
        public  String[] infos = new String[]{
                "Tremolo depth",
                "LFO on-time.",
                "LFO frequency.",
                "Instantaneous LFO phase.",
                "LFO shape morph between triangle and sine.",
                "Time-skewing of LFO cycle.",
                "Rotation / auto-pan effect. ",
                "Flatness of the LFO shape.",

        };
    }
    public class Frequency{
        /**
         * A single entry for the single Rate parameter.
         */
        public  String[] infos = new String[]{
                "The number of cycles per second of the sound in Hertz",
        };
    }
}
