/*
 * Holds the user's fields as Gson reads them, with setters so they can also be changed in place.
 * UserRequestData wraps them in the reply envelope, where data is a list even for one user.
 */
package com.oblerel.model;

import java.util.ArrayList;

public class UserModel extends BaseModel {
    private String uid;
    private String token;
    private String describe;
    /**
     * Stored as a string; any number it holds must be parsed by the caller.
     */
    private String newmsg;
    private String realname;
    private String face;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getNewmsg() {
        return newmsg;
    }

    public void setNewmsg(String newmsg) {
        this.newmsg = newmsg;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public static class UserRequestData {
        public String retcode;
        public String retdesc;
        public ArrayList<UserModel> data;
    }
}
