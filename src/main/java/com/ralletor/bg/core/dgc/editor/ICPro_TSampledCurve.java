/*
 * Holds a named, coloured and stroked curve as an array of sampled compensation values. The second
 * constructor keeps only the Y of each point, in array order, so the index takes the place of X.
 * The array is stored and returned as the same reference, without a copy.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;

public class ICPro_TSampledCurve {
	protected String iName = null;
	protected double[] iCompensationValues = null;
	protected Color iColor = null;
	protected Stroke iStroke = null;

	public ICPro_TSampledCurve(String aName, double[] aCompensationValues, Color aColor, Stroke aStroke) {
		iName = aName;
		iCompensationValues = aCompensationValues;
		iColor = aColor;
		iStroke = aStroke;
	}

	public ICPro_TSampledCurve(String aName, Point2D leadsInAndOuts[], Color aColor, Stroke aStroke) {
		int n;
		// One output slot per point; an empty point array gives an empty table, and a null entry
		// would throw here.
		iCompensationValues = new double[leadsInAndOuts.length];
		for (n=0; n<leadsInAndOuts.length; n+=1){
			iCompensationValues[n] = leadsInAndOuts[n].getY();
		}
		iName = aName;
		iColor = aColor;
		iStroke = aStroke;
	}

	public String getName() {
		return iName;
	}

	public double[] getCompensationTable() {
		return iCompensationValues;
	}

	public Color getColor() {
		return iColor;
	}

	public Stroke getStroke() {
		return iStroke;
	}
}
