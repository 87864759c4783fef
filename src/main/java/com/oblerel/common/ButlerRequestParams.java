/*
 * Builds the paged URL for the housekeeper list query from the fields set through the setters;
 * every text field is URL-encoded and a field left unset is sent empty.
 */
package com.oblerel.common;

/**
 * 管家列表（Housekeeper接口）的请求参数
 */
public class ButlerRequestParams extends PageRequestParams {

    private static final String URL = "http://www.wedding.example/api/index.php/home/api/Housekeeper?uid=%s&city_id=%s&status=%s&catid=%s&isdesc=%s&pagesize=%d&pagenum=%d&keyword=%s";

    private String uid;
    private String city_id;
    private String catid;
    private String status;
    private String isdesc;
    private String keyword;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIsdesc(String isdesc) {
        this.isdesc = isdesc;
    }

    /**
     * Writes the inherited page counter. getRequestURL resets it to 1, so it only matters for
     * getNextRequestURL: set 3 here and getNextRequestURL asks for page 4.
     */
    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected String toURL() {
        // Arguments must follow the placeholder order of URL, with status before catid.
        return String.format(URL, encode(uid), encode(city_id), encode(status), encode(catid),
                encode(isdesc), pagesize, pagenum, encode(keyword));
    }
}
