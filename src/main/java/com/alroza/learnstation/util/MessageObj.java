/*
 * Holds one chat message as public fields for Jackson mapping, with unknown incoming properties
 * ignored, plus a read status that starts at sending. Both constructors set the timestamp to the
 * current time and create an empty seen log; the no-argument one serves the mapper, which then
 * fills fields from the data.
 */
package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageObj {

    /**
     * Elements for jackson mapper*****************************************************************************************
     */

    /*conversation id*/
    public String conversationID;

    /*message author*/
    public String author;

    /*message*/
    public String message;

    public String toonDocID;

    public String groupPicID;

    /*date*/
    public Calendar timeStamp;

    /**
     * Created empty by both constructors.
     */
    public HashMap<String, String> seenLog;

    /*picture picID*/
    public String authorPicID;

    public String attachedPhotoDriveID;

    public String localPath;

    public int photoWidth;

    public int photoHeight;


    public boolean isOfMod = false;



    /**
     * Elements for this class only*****************************************************************************************
     */

    public static String seen = "seen";

    public static String sending = "sending";

    public static String delivered = "delivered";

    public String ID = "";

    /**
     * Defaults to the shared sending value; the three status strings are static, so Jackson does
     * not write them out.
     */
    public String readSatus = sending;

    /**
     * Set only by the second constructor; stays null after the no-argument constructor unless
     * mapped data fills it.
     */
    public ArrayList<String> reciepientNames;

    public MessageObj() {
        seenLog = new HashMap<>();
        timeStamp = Calendar.getInstance();
    }

    public MessageObj(String message, String conversationID, String author, String authorPicID, String... reciepientIDs) {

        this.seenLog = new HashMap<>();
        this.timeStamp = Calendar.getInstance();
        this.message = message;
        this.author = author;
        this.authorPicID = authorPicID;

        this.conversationID = conversationID;

        // Copies the varargs into a resizable list; passing no recipients gives an empty list.
        reciepientNames = new ArrayList<String>(Arrays.asList(reciepientIDs));


    }


    /**
     * Returns the first n characters of a random UUID; n above 36 throws.
     */
    public String getRandomSring(int n) {
        String uniqueID = UUID.randomUUID().toString();
        return uniqueID.substring(0, n);
    }

    public String getConversationID() {
        return conversationID;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    public Calendar getTimeStamp() {
        return timeStamp;
    }

    public String getAuthorPicID() {
        return authorPicID;
    }

    public String getAttachedPhotoDriveID() {
        return attachedPhotoDriveID;
    }

    public void setAttachedPhotoDriveID(String attachedPhotoDriveID) {
        this.attachedPhotoDriveID = attachedPhotoDriveID;
    }
}
