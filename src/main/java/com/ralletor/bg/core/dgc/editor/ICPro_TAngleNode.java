package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.text.NumberFormat;

import javax.swing.ImageIcon;

/** A node that represents an angle */
public class ICPro_TAngleNode extends ICPro_TNode implements ICPro_INumericNode {

  /**
   * Shared, locale-dependent formatter used by toString. With an English locale, 12.3456 shows as
   * "12.346", since at most three fraction digits are kept.
   */
  private static NumberFormat sNumberFormat = NumberFormat.getInstance(); // format for numbers

  private static ImageIcon sAngleIcon = new BG_TImageIcon("angle"); // icon

  private static char sNodeCode = 'A'; // node code associated with this type of nodes

  /**
   * iMaxAngle holds 0 and is returned by getMin; iMinAngle holds 180 and is returned by getMax.
   */
  static Double iMaxAngle = new Double(0.);
  static Double iMinAngle = new Double(180.);

  Double iAngleValue;

  /**
   * Constructor, creates a ICPro_TAngleNode object initialized with the given angle value.
   *
   * @param iName the node's name
   * @param iID the node's identifier. This number is unique throughout any model to which this node
   *        is added.
   * @param iType a text that represents the node's type, e.g. dot gain, optical variations ...
   * @param iAngleValue the angle value
   * @param iAllowDelete true if this node can be deleted
   * @param iAllowEdit true if this node can be edited
   */
  public ICPro_TAngleNode(String iName, int iID, String iType, double iAngleValue,
      boolean iAllowDelete, boolean iAllowEdit) {
    super(iName, iID, iType, iAllowDelete, iAllowEdit);
    this.iAngleValue = new Double(iAngleValue);
  }

  /**
   * Returns a String representation of the angle, formatted as a double
   *
   * @return the String representation of the note
   */
  public String toString() {
    return sNumberFormat.format(iAngleValue);
  }

  /**
   * Returns an ImageIcon that represents an angle.
   *
   * @return an icon that represents an angle.
   */
  public ImageIcon getIcon() {
    return sAngleIcon;
  }

  /**
   * Returns this node's code
   *
   * @return 'A'
   */
  public char getNodeCode() {
    return sNodeCode;
  }

  /**
   * Returns the angle value
   *
   * @return the angle value
   */
  public double getValue() {
    return iAngleValue;
  }

  /**
   * Sets the angle value
   *
   * @param value the new angle value for this node
   * @return the previous angle value
   */
  public double setValue(double value) {
    // Read before the field is replaced so the old value can be returned.
    double iPreviousSize = iAngleValue;
    // Any value is stored; getMin and getMax are not enforced here.
    iAngleValue = new Double(value);
    return iPreviousSize;
  }

  /**
   * Returns the minimum allowed value, i.e. 0.
   *
   * @return the minimum allowed angle value, i.e. 0
   */
  public double getMin() {
    return iMaxAngle;
  }

  /**
   * Returns the maximum allowed value, i.e. 180.
   *
   * @return the maximum allowed angle value, i.e. 180.
   */
  public double getMax() {
    return iMinAngle;
  }

  /**
   * Returns a String representation of the angle value, fomatted as a double
   *
   * @return String representation of the angle value
   */
  public String toNodeString() {
    // Unlike toString, this does not depend on the locale: 45 gives "45.0" here but "45" from
    // toString.
    return iAngleValue.toString();
  }

  /**
   * Returns a String representation of the given value
   *
   * @return String representation of the given value
   */
  public String toNodeString(double iValue) {
    return Double.toString(iValue);
  }

}
