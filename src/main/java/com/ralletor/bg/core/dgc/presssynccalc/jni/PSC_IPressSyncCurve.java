/*
 * Mutable, cloneable curve settings: a linear flag, a family character, an integer midpoint and
 * double minimum and maximum, with a validity check. getPoints turns them into Point2D points for
 * the given transition points.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.awt.geom.Point2D;

public interface PSC_IPressSyncCurve extends Cloneable
{
	/**
	 * Redeclared as public so callers can copy a curve before changing it through the setters.
	 */
	public Object clone();
	
	public boolean isLinear();
	public char getFamily();
	public int getMidpoint();
	public double getMinimum();
	public double getMaximum();
	
	public void setLinear(boolean value);
	public void setFamily(char value);
	public void setMidpoint(int value);
	public void setMinimum(double value);
	public void setMaximum(double value);

	 public boolean isValid();
	
	public Point2D[] getPoints(double[] transitionPoint);

}
