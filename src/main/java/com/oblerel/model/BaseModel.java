/*
 * Abstract Serializable root shared by the app's model classes, with a fixed serialVersionUID.
 */
package com.oblerel.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
    private static final long serialVersionUID = -1030250854537617215L;

}
