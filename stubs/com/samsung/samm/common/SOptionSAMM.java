package com.samsung.samm.common;

// Stand-in for the S Pen SDK's SOptionSAMM: the SAMM save options (only the contents quality is used).
public class SOptionSAMM {
    private int contentsQuality;

    public void setContentsQuality(int quality) {
        contentsQuality = quality;
    }

    public int getContentsQuality() {
        return contentsQuality;
    }
}
