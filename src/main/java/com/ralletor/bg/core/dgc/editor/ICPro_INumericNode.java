package com.ralletor.bg.core.dgc.editor;

/** This interface identifies nodes that have a numeric value */
public interface ICPro_INumericNode {
  public double getValue(); // returns the value of this node

  public double setValue(double value); // sets the value of this node, returns previous value

  /**
   * getMin and getMax give the allowed range; ICPro_TAngleNode returns 0 and 180.
   */
  public double getMin(); // returns the minimum allowed value for this node

  public double getMax(); // returns the maximum allowed value for this node

  public String toNodeString(); // returns a String which represents the node

  /**
   * Formats a given value without changing the node.
   */
  public String toNodeString(double value); // returns a String which represents a certain value for
                                            // this node
}
