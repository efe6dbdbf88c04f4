/*
 * Pairs each edge attribute with a prefixed array key, a JSON field name and a CGA simple type,
 * and looks attributes up by JSON name.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo.SimpleType;

public enum EdgeAttribute {

  ORIENTATION("orientations", "orientation", SimpleType.STR), //
  STREET_CATEGORY("streetcategories", "category", SimpleType.STR), //
  STREET_WIDTH("streetwidths", "width", SimpleType.FLOAT) //
  ;

  private final String arrayKey;
  private final String jsonName;
  private final SimpleType type;

  private EdgeAttribute(String arrayKey, String jsonName, SimpleType type) {
    // The prefix is added once here, so STREET_WIDTH's key is "/edgeattr/streetwidths".
    this.arrayKey = "/edgeattr/".concat(arrayKey);
    this.jsonName = jsonName;
    this.type = type;
  }

  public String getArrayKey() {
    return arrayKey;
  }

  public String getJsonName() {
    return jsonName;
  }

  public SimpleType getType() {
    return type;
  }

  public static EdgeAttribute fromJsonName(String name) {
    for (EdgeAttribute e : values()) {
      if (e.getJsonName().equals(name)) {
        return e;
      }
    }
    // An unknown or null name matches no constant and yields null, not an exception.
    return null;
  }

}
