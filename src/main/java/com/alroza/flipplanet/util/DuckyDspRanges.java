/*
 * Holds fixed lower and upper bounds for the parameters of several audio effects, with one Rg
 * array per effect reached through one public field per effect. Every nested class is a non-static
 * inner class, so each range object exists only inside a DuckyDspRanges instance, and all arrays
 * are built when that instance is constructed.
 */
package com.alroza.flipplanet.util;

public class DuckyDspRanges {



    /**
     * A plain mutable pair of bounds; the constructor stores both values as given, with no check
     * that min is below max.
     */
    public class Rg {
        public float min = 0;
        public float max = 0;
        public Rg(float min, float max){
            this.min=min;
            this.max=max;
        }
    }
    public Chorus chorus = new Chorus();
    public class Chorus{
        /**
         * Seven entries. An entry's position in the array is the only thing that identifies it, so
         * inserting or reordering entries shifts every later index.
         */
        public Rg[] ranges = {
                new Rg(0.1f,100),
                new Rg(0,1),
                new Rg(0,1),
                new Rg(0,20),
                new Rg(0,1),
                new Rg(0,1),
                new Rg(0,1)
        };
    }
    public Distortion distortion = new Distortion();
    public class Distortion{
        public Rg[] ranges = {
                new Rg(0,1)
        };
    }
    public Echo echo = new Echo();
    public class Echo{
        public Rg[] ranges = {
                new Rg(0,1),
                new Rg(10, 5000),
                new Rg(0,1),
                new Rg(0,1)
        };
    }
    public Flange flange = new Flange();
    public class Flange{
        public Rg[] ranges = {
                new Rg(0.01f, 1),
                new Rg(0,1),
                new Rg(0,20),
                new Rg(0,1)
        };
    }
    public HighPass highPass = new HighPass();
    public class HighPass{
        public Rg[] ranges = {
                new Rg(1,22000),
                new Rg(1,10)
        };
    }
    public LowPass lowPass = new LowPass();
    public class LowPass{
        public Rg[] ranges = {
                new Rg(10, 22000),
                new Rg(1,10)
        };
    }
    public Oscillator oscillator = new Oscillator();
    public class Oscillator{
        public Rg[] ranges = {
                new Rg(0,5),
                new Rg(1,22000)
        };
    }
    public Pitch pitch = new Pitch();
    public class Pitch{
        public Rg[] ranges = {
                new Rg(256,4096),
                new Rg(0.5f,2.0f),
        };
    }
    public Reverb reverb = new Reverb();
    public class Reverb{
        /**
         * Fourteen entries. Several lower bounds are negative, and the last entry runs from -10000
         * up to 0.
         */
        public Rg[] ranges = {
                new Rg(100, 20000),
                new Rg(0, 300),
                new Rg(0, 100),
                new Rg(20,20000),
                new Rg(10,100),
                new Rg(10,100),
                new Rg(10,100),
                new Rg(20,1000),
                new Rg(-36,12),
                new Rg(20,20000),
                new Rg(0,100),
                new Rg(-80,+20),
                new Rg(-80,+20),
                new Rg(-10000,+0)
        };
    }
    public Tremolo tremolo = new Tremolo();
    public class Tremolo{
        /**
         * Eight entries. The sixth and seventh span -1 to 1, so not every bound in this class is
         * non-negative.
         */
        public Rg[] ranges = {
                new Rg(0, 1),
                new Rg(0, 1),
                new Rg(0.1f, 20),
                new Rg(0, 1),
                new Rg(0, 1),
                new Rg(-1,1),
                new Rg(-1,1),
                new Rg(0,1),
        };
    }
    public Frequency frequency = new Frequency();
    public class Frequency{
        public Rg[] ranges = {
                new Rg(3500,95000)
        };
    }


    /**
     * The constructor is empty because all setup happens in the field initializers, which run
     * before this body.
     */
    public DuckyDspRanges(){

    }
}
