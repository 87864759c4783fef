/*
 * Holds one topic post as Gson maps it from the list reply; SayRequestData is the envelope SayFm
 * requests, and its data list is appended to the screen's list.
 */
package com.oblerel.model;

import java.util.ArrayList;

/**
 * 说说（话题帖子）
 */
public class SayModel extends BaseModel {
    private String subject;
    private String content;
    private String username;
    private String thumb;

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getUsername() {
        return username;
    }

    public String getThumb() {
        return thumb;
    }

    public static class SayRequestData {
        public String retcode;
        public String retdesc;
        public ArrayList<SayModel> data;
    }
}
