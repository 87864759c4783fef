package com.oblerel.common;

/**
 * 管家列表（Housekeeper接口）的请求参数，getRequestURL取第一页，getNextRequestURL取下一页
 */
public class ButlerRequestParams {

    private static final String URL = "http://www.wedding.example/api/index.php/home/api/Housekeeper?uid=%s&city_id=%s&status=%s&catid=%s&isdesc=%s&pagesize=%d&pagenum=%d&keyword=%s";

    private String uid;
    private String city_id;
    private String catid;
    private String status;
    private String isdesc;
    private int pagesize;
    private int pagenum = 1;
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

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getRequestURL() {
        pagenum = 1;
        return toURL();
    }

    public String getNextRequestURL() {
        pagenum++;
        return toURL();
    }

    private String toURL() {
        return String.format(URL, PackageRequestParams.encode(uid), PackageRequestParams.encode(city_id),
                PackageRequestParams.encode(status), PackageRequestParams.encode(catid),
                PackageRequestParams.encode(isdesc), pagesize, pagenum, PackageRequestParams.encode(keyword));
    }
}
