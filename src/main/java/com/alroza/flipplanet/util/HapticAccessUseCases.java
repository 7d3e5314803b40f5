/*
 * Every entry holds exactly two example uses joined by //, so splitting on that separator yields
 * two strings; e.g. Sandpaper//Gravel road gives Sandpaper and Gravel road. Each array is the same
 * length as its counterpart in HapticAccessNames. The triple-click array is spelled
 * tripleClickUseCases, while the names use trippleClickNames, so code that pairs fields by name
 * must allow for that.
 */
package com.alroza.flipplanet.util;

// Example uses of each haptic effect ("//"-separated), index-aligned with HapticAccessNames.
public class HapticAccessUseCases {
    /**
     * textureUseCases[0] belongs to the effect named Rough, number 0.
     */
    public String[] textureUseCases = {"Sandpaper//Gravel road", "Walking on sand//Rain on a window", "Sliding on ice//Stroking fur"};
    public String[] collisionUseCases = {"Punch//Car crash", "Pillow fight//Landing on grass", "Ball bouncing//Jumping"};
    public String[] engineUseCases = {"Parked car//Boat motor", "Starting a race//Motorbike", "Rocket launch//Racing car"};
    public String[] weaponsUseCases = {"Pistol shot//Door knock", "Gunfight//Drum roll", "Sword fight//Hammer on metal"};
    public String[] explosionUseCases = {"Firecracker//Popping balloon", "Bomb//Volcano", "Earthquake//Thunder"};
    public String[] buzzUseCases = {"Phone ring//Bee", "Alarm clock//Electric shock", "Fly//Distant motor"};
    public String[] buzzBumpUseCases = {"Door bell//Power on", "Double knock//Error"};
    public String[] singleClickUseCases = {"Button press//Switch", "Footstep//Heartbeat", "Tap//Drop of water"};
    public String[] doubleClickUseCases = {"Double tap//Door knock", "Heartbeat//Reload"};
    public String[] tripleClickUseCases = {"Knocking//Typing", "Horse steps//Applause"};
    public String[] alertUseCases = {"Message//Warning", "Emergency//Siren", "Reminder//Notice"};
    public String[] rampUpUseCases = {"Takeoff//Tension rising", "Approaching train//Growing fear"};
    public String[] rampDownUseCases = {"Landing//Calming down", "Train leaving//Fading out"};
    public String[] punlsesUseCases = {"Running//Excitement", "Walking//Breathing", "Love//Fear"};
}
