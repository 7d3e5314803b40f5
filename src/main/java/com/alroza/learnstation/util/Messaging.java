/*
 * Serializable holder that maps conversation keys to flags, plus an inner room type mapping member
 * keys to flags and message keys to MessageObj entries.
 */
package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Messaging {


    public HashMap<String,Boolean> Conversations = new HashMap<>();

    public class chatRoom {

        public HashMap<String,Boolean> members = new HashMap<>();
        public HashMap<String,MessageObj> messages = new HashMap<>();


        public chatRoom(){

        }


    }
}
