/*
 * Carries the version string, description text and download url that Gson fills from the server's
 * version reply.
 */
package com.oblerel.model;

/**
 * 服务器返回的版本信息
 */
public class UpdateModel extends BaseModel {
    private String version;
    private String description;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
