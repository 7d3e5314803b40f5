package com.samsung.samm.common;

// Stand-in for the S Pen SDK's SOptionSCanvas: the canvas options, holding the SAMM options.
public class SOptionSCanvas {
    public SOptionSAMM mSAMMOption = new SOptionSAMM();
}
