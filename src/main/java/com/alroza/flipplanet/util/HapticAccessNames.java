/*
 * One array of display names per haptic category, each the same length as the matching arrays in
 * HapticAccessInts and HapticAccessUseCases. An index therefore picks one effect across all three
 * classes; e.g. engineNames[2] is Full Throttle, whose number is engineInt[2], 8, and whose
 * examples are Rocket launch and Racing car.
 */
package com.alroza.flipplanet.util;

// Names of the haptic effects per category, index-aligned with HapticAccessInts and HapticAccessUseCases.
public class HapticAccessNames {
    public String[] textureNames = {"Rough", "Grainy", "Smooth"};
    public String[] collisionNames = {"Hard Hit", "Soft Hit", "Bounce"};
    public String[] engineNames = {"Idle", "Revving", "Full Throttle"};
    public String[] weaponsNames = {"Gunshot", "Machine Gun", "Sword Clash"};
    public String[] explosionNames = {"Small Blast", "Big Blast", "Rumble"};
    public String[] buzzNames = {"Short Buzz", "Long Buzz", "Weak Buzz"};
    public String[] buzzBumpNames = {"Buzz Bump", "Double Buzz Bump"};
    public String[] singleClickNames = {"Sharp Click", "Strong Click", "Soft Click"};
    public String[] doubleClickNames = {"Sharp Double Click", "Strong Double Click"};
    public String[] trippleClickNames = {"Sharp Triple Click", "Strong Triple Click"};
    public String[] alertNames = {"Alert", "Urgent Alert", "Soft Alert"};
    public String[] rampUpNames = {"Quick Ramp Up", "Slow Ramp Up"};
    public String[] rampDownNames = {"Quick Ramp Down", "Slow Ramp Down"};
    public String[] punlsesNames = {"Fast Pulses", "Slow Pulses", "Heartbeat"};
}
