/*
 * Describes one saved sound-effect preset: metadata about its sounds, icon, creator, timing and
 * purchases, plus eleven effect blocks that each carry a description, parameter names, default
 * values, current values and an enabled flag. Jackson's JsonIgnoreProperties setting lets JSON
 * with extra properties map onto this class without failing. Each block's reset method copies its
 * defaults back into its current values. A new object gets an 8-character random ID when it is
 * constructed.
 */
package com.alroza.flipplanet.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DuckyDspObj {

    /**
     * These shared tag strings hold text equal to their own names, for example STOCK holds
     * "STOCK".
     */
    public static String DOWNLOADED = "DOWNLOADED";
    public static String MY_CREATED = "MY_CREATED";
    public static String MY_MODED = "MY_MODED";
    public static String STOCK = "STOCK";

    /**
     * String fields start empty rather than null, so the fields of a freshly built object can be
     * read without null checks.
     */
    public String filterSource = "";

    public String testSoundPath = "";
    public String modedSoundPath = "";

    public String iconPath = "";

    public String creatorName = "";

    /**
     * Set to the moment of construction unless a later assignment or deserialised value replaces
     * it.
     */
    public Calendar createTime = Calendar.getInstance();
    /**
     * Unlike createTime, this stays null until something assigns it.
     */
    public Calendar postTime = null;

    public String imageFileID = "";
    public String modedSoundFileID = "";
    public String testSoundFileID = "";

    public long price = 0;

    public int rankPriority = 0;
    public int queryScore = 0;

    public String ID = "";
    public String name = "";
    public boolean published = false;


    public String origin = "";

    /**
     * A LinkedHashMap keeps purchases in insertion order whenever they are iterated or serialised.
     */
    public LinkedHashMap<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    public String externalStorageDirectory = "";

    public boolean testSoundIsModed = false;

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

    /**
     * Holds a pair of boxed bounds; either one may be null because they are Float objects rather
     * than primitives.
     */
    class Range{
        Float min, max;
        public Range(Float min, Float max){
            this.min = min;
            this.max = max;
        }
    }


    /**
     * Every effect block has this shape: names, defValues and values share length and order, so
     * values[i] is the current setting of the parameter called names[i]. For example, values[0]
     * here is Delay and starts at 40.
     */
    public class Chorus{
        public String description = "The chorus effect is designed to make a signal sound like it was produced by multiple similar sources. For example, if you add the chorus effect to a solo singer's voice, the results sounds like.... a chorus.";
        public String[] names = new String[]{
            "Delay", "Depth", "DryMix","Rate","WetMix1","WetMix2","WetMix3",
        };
        public Float[] defValues = new Float[]{
            40f, 0.03f, 0.5f, 0.8f, 0.5f, 0.5f, 0.5f,
        };
        /**
         * values starts as its own array holding the same numbers as defValues, so editing values
         * does not alter the defaults.
         */
        public Float[] values = new Float[]{
                40f, 0.03f, 0.5f, 0.8f, 0.5f, 0.5f, 0.5f,
        };
        /**
         * Effects start disabled; the flag is separate from the values, so values can be edited
         * while the effect is off.
         */
        public boolean enabled = false;
        public void reset(){
            // clone makes a new array holding the same Float references. Float is immutable, so
            // later writes into values leave defValues intact, but any code still holding the old
            // values array keeps seeing the old numbers after reset.
            values = defValues.clone();
        }
    }

    public class Distortion{
        public String description = "This unit distorts the sound";
        public String[] names = new String[]{
                "Level",
        };
        public Float[] defValues = new Float[]{
                .5f,
        };
        public Float[] values = new Float[]{
                .5f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Echo{
        public String description = "This unit produces an echo on the sound and fades out at the desired rate. The original audio signal is followed closely by a delayed repeat, just like an echo. The delay time can be as short as a few milliseconds or as long as several seconds. This delay effect can include a single echo or multiple echoes, usually reducing quickly in relative level.";
        public String[] names = new String[]{
                "Decay Ratio", "Delay", "DryMix", "WetMix",
        };
        public Float[] defValues = new Float[]{
                0.5f, 500f, 1f, 1f,
        };
        public Float[] values = new Float[]{
                0.5f, 500f, 1f, 1f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Flange{
        public String description = "Flanging is a type of phase-shifting. It is an effect which mixes the original signal with a varying, slightly delayed version of the signal. The original and delayed signals are mixed more or less equally.";
        public String[] names = new String[]{
                "Depth", "DryMix", "Rate", "WetMix",
        };
        public Float[] defValues = new Float[]{
                1f, .45f, .1f, .55f,
        };
        public Float[] values = new Float[]{
                1f, .45f, .1f, .55f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class HighPass{
        public String description = "A high-pass(Treble) filter allows for easy passage of high-frequency(Treble) signals from source to load, and difficult passage of low-frequency(Bass) signals.";
        public String[] names = new String[]{
                "CutOff", "Resonanace"
        };
        public Float[] defValues = new Float[]{
                5000f, 1f
        };
        public Float[] values = new Float[]{
                5000f, 1f
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class LowPass{
        public String description = "A low-pass(Bass) filter allows for easy passage of low-frequency(Bass) signals from source to load, and difficult passage of high-frequency(Treble) signals.";
        public String[] names = new String[]{
                "CutOff", "Resonanace"
        };
        public Float[] defValues = new Float[]{
            5000f, 1f
        };
        public Float[] values = new Float[]{
            5000f, 1f
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Oscillator{
        public String description = "An oscillator generates a consistent, repeating sound";
        public String[] names = new String[]{
            "Type", "Rate"
        };
        /**
         * Type 0 is the first waveform code listed in the Oscillator help text.
         */
        public Float[] defValues = new Float[]{
                0f, 220f
        };
        public Float[] values = new Float[]{
                0f, 220f
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Pitch{
        public String description = "Pitch is the auditory attribute of sound, based primarily on the frequency.  That is, \"high\" pitch means very rapid oscillation(repitition), and \"low\" pitch corresponds to slower oscillation(repetition).";
        public String[] names = new String[]{
            "FFT size", "Pitch"
        };
        public Float[] defValues = new Float[]{
            1024f, 1f
        };
        public Float[] values = new Float[]{
            1024f, 1f
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Reverb{
        public String description = "Reverb is short for reverberation, the effect of many sound reflections occurring in a very short space of time. The familiar sound of clapping in an empty hall is a good example of reverb. \n" +
                " Reverb effects are used to restore the natural ambience to a sound, or to give it more fullness and body.";
        public String[] names = new String[]{
            "Decay Time","Early Delay","Late Delay","High Frequency Reference","High Frequency Decay Ratio","Reverberation Diffusion",
                "Reverberation Density","Low Shelf Frequency","Low Shelf Gain","High Cut Frequency","Early Late Mix",
                "Wet Level", "Dry Level", "Dummy",
        };
        /**
         * Fourteen defaults, one per name; Wet Level is the only negative default at -8, and
         * Dummy's 0 fills the last slot.
         */
        public Float[] defValues = new Float[]{
            1500f, 7f, 11f, 5000f, 83f, 100f, 100f, 250f, 0f, 14500f, 96f, -8.0f, 0f,0f,
        };
        public Float[] values = new Float[]{
            1500f, 7f, 11f, 5000f, 83f, 100f, 100f, 250f, 0f, 14500f, 96f, -8.0f, 0f,0f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Tremolo{
        public String description ="A tremolo effect produces a slight, rapid variation in the volume of sound. It's sometimes referred to as an \"underwater effect\". ";
        public String[] names = new String[]{
                "Depth","Duty","Frequency","Phase","Shape","Skew","Spread","Square",
        };
        /**
         * Depth defaults to 0, so a newly enabled tremolo has no depth until that value is
         * changed.
         */
        public Float[] defValues = new Float[]{
                0f, .5f, .4f, 0f, 0f, 0f, 0f, 0f,
        };
        public Float[] values = new Float[]{
                0f, .5f, .4f, 0f, 0f, 0f, 0f, 0f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public class Frequency{
        public String description ="This unit slows or speeds up the sound. A low frequency results in a slow playback & vice versa.";
        public String[] names = new String[]{
                "Rate",
        };
        public Float[] defValues = new Float[]{
                61000f,
        };
        public Float[] values = new Float[]{
                61000f,
        };
        public boolean enabled = false;
        public void reset(){
            values = defValues.clone();
        }
    }

    public DuckyDspObj(){
        // Each new object gets a fresh ID. Jackson also builds objects through this no-argument
        // constructor and then overwrites ID when the JSON includes one.
        this.ID = getRandomSring(8);
    }

    public String getRandomSring(int length){
        // A UUID string is 36 characters in 8-4-4-4-12 hex groups, so length 8 returns exactly the
        // first group with no dash. A length of 9 would end in '-', and a length over 36 or below
        // zero throws StringIndexOutOfBoundsException.
        return UUID.randomUUID().toString().substring(0,length);
    }

}
