/*
 * Builds the paged URL for the package list query; the text fields are URL-encoded, an unset field
 * is sent empty, and paging comes from PageRequestParams.
 */
package com.oblerel.common;

/**
 * 套餐列表（product接口）的请求参数
 */
public class PackageRequestParams extends PageRequestParams {

    private static final String URL = "http://www.wedding.example/api/index.php/home/api/product?uid=%s&city_id=%s&ordertype=%s&gcatid=%s&isdesc=%s&pagesize=%d&pagenum=%d&onshelf=%s&keyword=%s";

    private String uid;
    private String city_id;
    private String ordertype;
    private String gcatid;
    private String isdesc;
    /**
     * Sent as the onshelf query parameter.
     */
    private String on_shelf;
    private String keyword;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public void setOrdertype(String ordertype) {
        this.ordertype = ordertype;
    }

    public void setGcatid(String gcatid) {
        this.gcatid = gcatid;
    }

    public void setIsdesc(String isdesc) {
        this.isdesc = isdesc;
    }

    public void setOn_shelf(String on_shelf) {
        this.on_shelf = on_shelf;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected String toURL() {
        // Argument order must match the placeholders in URL: the two page numbers sit between
        // isdesc and on_shelf and fill the two %d slots.
        return String.format(URL, encode(uid), encode(city_id), encode(ordertype), encode(gcatid),
                encode(isdesc), pagesize, pagenum, encode(on_shelf), encode(keyword));
    }
}
