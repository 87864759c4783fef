/*
 * Holds one housekeeper entry that Gson fills from matching JSON keys, read through getters only.
 */
package com.oblerel.model;

import java.util.ArrayList;

public class ButlerModel extends BaseModel {
    private String sid;
    private String thumb;
    private String name;
    private String favorites;
    private String avgsort;
    private String description;

    public String getSid() {
        return sid;
    }

    public String getThumb() {
        return thumb;
    }

    public String getName() {
        return name;
    }

    public String getFavorites() {
        return favorites;
    }

    public String getAvgsort() {
        return avgsort;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reply envelope. It reaches listeners only with retcode "200" or absent, since GsonRequest
     * turns other codes into errors; data is null when the key is missing.
     */
    public static class ButlerRequestData {
        public String retcode;
        public String retdesc;
        public ArrayList<ButlerModel> data;
    }
}
