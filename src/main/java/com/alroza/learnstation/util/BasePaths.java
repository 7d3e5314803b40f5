/*
 * Holds the names of nodes in a Firebase database along with a root location. It builds Firebase
 * references by joining the root and the given node names with "/". The no-argument constructor
 * uses a fixed root, and the other constructor takes the root from the caller. Both set the same
 * node names.
 */
package com.alroza.learnstation.util;

import com.firebase.client.Firebase;

public class BasePaths {
    public String Extras, LiveSessionID_Map, Questions, root,
    ImageObjects, Backgrounds, SoundClips, VoiceFilters,
    Chats, Users;

    //this constructor uses the live database root
    public BasePaths() {
        root = "https://app-database.example/";
        Users = "Users";
        Extras = "Extras";
        LiveSessionID_Map = "LiveSessionID_Maps";
        Questions = "Questions";
        ImageObjects = "Tools/ImageObjects";
        Backgrounds = "Tools/Backgrounds";
        SoundClips = "Tools/SoundClips";
        VoiceFilters = "Tools/VoiceFilters";
        Chats = "Chats";
    }


    /**
     * Sets the same node names as the default constructor, but takes the root from the caller.
     */
    public BasePaths(String roott) {
        Users = "Users";
        Extras = "Extras";
        LiveSessionID_Map = "LiveSessionID_Maps";
        Questions = "Questions";
        ImageObjects = "Tools/ImageObjects";
        Backgrounds = "Tools/Backgrounds";
        SoundClips = "Tools/SoundClips";
        VoiceFilters = "Tools/VoiceFilters";
        Chats = "Chats";
        root = roott;
    }

    /**
     * Appends each name after a "/". With root "r", getNodePath("Users", "u1") gives "r/Users/u1".
     * Called with no names, it refers to the root itself.
     */
    public Firebase getNodePath(String... nodeNames) {
        String myRef = root;
        for (int i = 0 ; i < nodeNames.length; i++)
            myRef = myRef + "/" + nodeNames[i];
        return new Firebase(myRef);
    }

}
