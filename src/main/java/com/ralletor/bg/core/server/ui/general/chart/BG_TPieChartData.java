package com.ralletor.bg.core.server.ui.general.chart;

import java.awt.Color;

/**
 * <p>
 * Data model for holding information necessary to paint a piece of pie diagram.
 * </p>
 */
public class BG_TPieChartData {
	private Color mColor;
	private String mLabel;
	private double mValue;
	private double mExceedingValue;

	/**
	 * Constructor.
	 */
	public BG_TPieChartData(Color color, String label, double value) {
		// An exceeding value of 0 means no darker part is drawn.
		this(color, label, value, 0.0);
	}

	/**
	 * Constructor.
	 */
	public BG_TPieChartData(Color color, String label,
	                        double value, double exceedingValue) {
		mColor = color;
		mLabel = label;
		mValue = value;
		mExceedingValue = exceedingValue;
	}

	/**
	 * @return color used to paint the piece.
	 */
	public Color getColor() {
		return mColor;
	}

	/**
	 * @return the label of the piece, which is rendered on the piece.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @return the absolute value associated with the piece.
	 */
	public double getValue() {
		return mValue;
	}

	/**
	 * @return the amount of exceeding value, which is considered a part of the total value. This value is used to render a separate part of the pie diagram, which is being painted in a darker color.
	 */
	public double getExceedingValue() {
		// Not checked against value here. The chart draws the darker part only when this is above
		// 0 and sizes it as a fraction of value.
		return mExceedingValue;
	}

	@Override
	public String toString() {
		/*
		 * <class-full-name>
		 * [
		 * label=<label>
		 * , value=<value>
		 * , exceedingValue=<exceedingValue>
		 * ]
		 */

		StringBuilder buffer = new StringBuilder();
		// Format is class name[label=..., value=..., exceedingValue=...], with a null label shown
		// as "null".
		buffer.append(getClass().getName());
		buffer.append("[");
		buffer.append("label=").append(String.valueOf(mLabel));
		buffer.append(", value=").append(String.valueOf(mValue));
		buffer.append(", exceedingValue=").append(String.valueOf(mExceedingValue));
		buffer.append("]");
		return buffer.toString();
	}
}
