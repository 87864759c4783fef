/*
 * Holds one poster entry, with an item URL and a link, and the response wrapper that carries a
 * list of these entries plus a return code and description.
 */
package com.oblerel.model;

import java.util.ArrayList;

public class PosterModel  extends BaseModel{
    private String itemurl;
    private String link;

    public String getLink() {
        return link;
    }

    public String getItemurl() {
        return itemurl;
    }

    public void setItemurl(String itemurl) {
        this.itemurl = itemurl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        // Only the link is printed here; itemurl is left out of the text.
        return "PosterModel{" +
                "link='" + link + '\'' +
                '}';
    }
    /**
     * Response envelope. retcode and retdesc are the server status, and data holds the poster
     * entries; each entry prints through PosterModel.toString.
     */
    public static class PosterRequestData{
        public String retcode;
        public String retdesc;
        public ArrayList<PosterModel> data;

        @Override
        public String toString() {
            return "PosterRequestData{" +
                    "retcode='" + retcode + '\'' +
                    ", retdesc='" + retdesc + '\'' +
                    ", data=" + data +
                    '}';
        }
    }
}
