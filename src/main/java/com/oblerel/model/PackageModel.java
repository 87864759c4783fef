/*
 * Holds one package entry: id, image, original and current price, and name, all kept as strings as
 * Gson reads them. PackageRequestData is the reply envelope with the list in data.
 */
package com.oblerel.model;

import java.util.ArrayList;

public class PackageModel extends BaseModel {
    private String oid;
    private String thumb;
    private String oriprice;
    private String price;
    private String name;

    public String getOid() {
        return oid;
    }

    public String getThumb() {
        return thumb;
    }

    public String getOriprice() {
        return oriprice;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public static class PackageRequestData {
        public String retcode;
        public String retdesc;
        public ArrayList<PackageModel> data;
    }
}
