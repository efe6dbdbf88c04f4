package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

public final class EdgeAttributeUtils {

  public static void addEdgeAttributesNoUpdate(IAttributeObject obj, int edge, Orientation orientation, String category, double width, CEObjectAttributeMap attrMap) {
    attrMap.putNoUpdate(obj, EdgeAttribute.ORIENTATION.getArrayKey(), edge, orientation.getAttrValue());
    if (category == null || Double.isNaN(width)) {
      category = "\uE000";
      width = Double.NaN;
    }
    attrMap.putNoUpdate(obj, EdgeAttribute.STREET_CATEGORY.getArrayKey(), edge, category);
    attrMap.putNoUpdate(obj, EdgeAttribute.STREET_WIDTH.getArrayKey(), edge, width);
  }

  
  /**
   * Remove all edge attributes from the map and notify any listening CEBeans.
   */
  public static void removeEdgeAttributes(ICELayerObject obj) {
    final CEObjectAttributeMap attrMap = obj.getModel().getAttributeMap();
    removeEdgeAttributes(obj, attrMap);
  }

  /**
   * Remove all edge attributes from the map. Listening CEBeans may not have their attribute state updated.
   */
  public static void removeEdgeAttributesNoUpdate(ICELayerObject obj) {
    final CEObjectAttributeMap attrMap = obj.getModel().getAttributeMap();
    removeEdgeAttributesNoUpdate(obj, attrMap);
  }

  /**
   * Remove all edge attributes from the map and notify any listening CEBeans.
   */
  public static void removeEdgeAttributes(IAttributeObject obj, CEObjectAttributeMap attrMap) {
    attrMap.remove(obj, EdgeAttribute.ORIENTATION.getArrayKey());
    attrMap.remove(obj, EdgeAttribute.STREET_CATEGORY.getArrayKey());
    attrMap.remove(obj, EdgeAttribute.STREET_WIDTH.getArrayKey());
  }

  /**
   * Remove all edge attributes from the map. Listening CEBeans may not have their attribute state updated.
   */
  public static void removeEdgeAttributesNoUpdate(IAttributeObject obj, CEObjectAttributeMap attrMap) {
    attrMap.removeNoUpdate(obj, EdgeAttribute.ORIENTATION.getArrayKey());
    attrMap.removeNoUpdate(obj, EdgeAttribute.STREET_CATEGORY.getArrayKey());
    attrMap.removeNoUpdate(obj, EdgeAttribute.STREET_WIDTH.getArrayKey());
  }

  /**
   * Copy all edge attributes of the object from its model's map into the given map.
   */
  public static void copyEdgeAttributesNoUpdate(ICELayerObject obj, CEObjectAttributeMap attrMap) {
    final CEObjectAttributeMap srcAttrMap = obj.getModel().getAttributeMap();
    String[] orientation = srcAttrMap.getStringArray(obj, EdgeAttribute.ORIENTATION.getArrayKey());
    for (int i = orientation.length - 1; i >= 0; --i) {
      attrMap.put(obj, EdgeAttribute.ORIENTATION.getArrayKey(), i, orientation[i]);
    }
    String[] streetCategory = srcAttrMap.getStringArray(obj, EdgeAttribute.STREET_CATEGORY.getArrayKey());
    for (int i = streetCategory.length - 1; i >= 0; --i) {
      attrMap.put(obj, EdgeAttribute.STREET_CATEGORY.getArrayKey(), i, streetCategory[i]);
    }
    double[] streetWidth = srcAttrMap.getFloatArray(obj, EdgeAttribute.STREET_WIDTH.getArrayKey());
    for (int i = streetWidth.length - 1; i >= 0; --i) {
      attrMap.put(obj, EdgeAttribute.STREET_WIDTH.getArrayKey(), i, streetWidth[i]);
    }
  }

  
  public static enum Orientation {
    FRONT("front"),
    SIDE("side"),
    REAR("rear"),
    INNER("inner");
    
    private final String attrValue;

    public String getAttrValue() {
      return attrValue;
    }

    private Orientation(String attrValue) {
      this.attrValue = attrValue;
    }
    
  }

}
