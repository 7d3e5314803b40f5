/*
 * Notification record mapped by Jackson, which ignores unknown fields. The static strings name
 * notification kinds; nothing here ties type or specificTrigger to them. It can carry the related
 * question, response and reply, a person name and a subject.
 */
package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifyObject {

    public static String
            TRIGGER_NEW_REPLY = "NEW_REPLY",
            TRIGGER_REPLY_TO_A_RESPONSE = "REPLY_ON_A_RESPONSE",
            TRIGGER_NEW_ANSWER = "NEW_ANSWER",
            TRIGGER_FOLLOW_UP_REPLY = "FOLLOW_UP_REPLY",
            MISSED_INVITE = "MISSED_INVITE",
            NEW_QUESTION = "NEW_QUESTION",
            TRIGGER_NEW_COMMENT = "NEW_COMMENT",
            NEW_TIP = "NEW_TIP",
            TIP_A_PERSON = "TIP_A_PERSON",
            ACTIVITY_ON_QUESTION = "ACTIVITY_ON_QUESTION",
            MESSAGE = "MESSAGE";



    public String type;
    public String notifyText;
    public String extraNotifyText;
    public String questionID;
    public Question affiliatedQuestion;
    public Question.Response affiliatedResponse;
    public Question.Response.Reply affilieatedReply;
    public String affiliatedPersonName;
    public String specificTrigger;
    public String questionSubject;
    /**
     * Set from the wall-clock milliseconds, cast to int, when the object is constructed.
     */
    int timeStamp;

    public NotifyObject(){
       this.timeStamp = (int)(System.currentTimeMillis());
    }

}
