/*
 * Holds how one group of Lab points is drawn: whether its points are joined by a line, the line
 * and outline colour, the marker size (negative for a filled square), the legend name and an
 * enabled flag.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;

class PS_TLabPointsProperties {

	
	boolean mConnectPoints;
	Color mConnectLineColor;
	double mPointDiameter;
	String mGroupName;
	boolean mIsEnabled = true;

	
	/**
	 * No line, black, diameter 3 and no name, so such a group never appears in the legend.
	 */
	public PS_TLabPointsProperties() {
		this(false, Color.black, 3, null);
	}

	/**
	 * Copies the four drawing settings only; mIsEnabled is not copied, so the copy starts enabled.
	 */
	public PS_TLabPointsProperties(PS_TLabPointsProperties props) {
		mConnectPoints = props.connectPointsWithLine();
		mConnectLineColor = props.getLineColor();
		mPointDiameter = props.getPointDiameter();
		mGroupName = props.getGroupName();
	}
	public PS_TLabPointsProperties(boolean connectPoints, Color connectLineColor,
			double pointDiameter, String groupName) {
		mConnectPoints = connectPoints;
		mConnectLineColor = connectLineColor;
		mPointDiameter = pointDiameter;
		mGroupName = groupName;
	}
	
	public void setEnabled(boolean enabled) {
		mIsEnabled  = enabled;
	}
	
	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	public boolean connectPointsWithLine() {
		return mConnectPoints;
	}
	
	public double getPointDiameter() {
		return mPointDiameter;
	}
	
	public Color getLineColor() {
		return mConnectLineColor;
	}
	
	public String getGroupName() {
		return mGroupName;
	}

}
