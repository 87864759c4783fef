/*
 * Holds the page size and counter shared by the list queries; subclasses format their own URL in
 * toURL, and callers pick the first or the following page.
 */
package com.oblerel.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 分页列表接口的请求参数：getRequestURL取第一页，getNextRequestURL取下一页
 */
public abstract class PageRequestParams {

    /**
     * Stays 0 until setPagesize is called.
     */
    protected int pagesize;
    protected int pagenum = 1;

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public String getRequestURL() {
        pagenum = 1;
        return toURL();
    }

    public String getNextRequestURL() {
        // Advances before formatting, whether or not the earlier page loaded; after getRequestURL
        // the first call yields page 2.
        pagenum++;
        return toURL();
    }

    protected abstract String toURL();

    /**
     * URL编码，null发送空值
     */
    protected static String encode(String value) {
        try {
            // Spaces become '+', so "a b" is sent as a+b.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
