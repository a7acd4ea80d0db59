/*
 * Checks that PS_TMVCurvesResultPanel shows a label "B50" for a measurement whose single valid
 * cyan result carries a curve with family 'B' and midpoint 50. The measurement, setup, channels
 * and result are dynamic proxies built by Stub, each answering a few methods by name. The panel is
 * built and then given the measurement again through setMeasurement, and the texts of its direct
 * JLabel children are collected and searched.
 */
package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.Test;

public class PS_TMVCurvesResultPanelTest
{
	/** An object of the interface type answering the named methods with the given values, others with null. */
	@SuppressWarnings("unchecked")
	private static <T> T Stub(Class<T> type, Object... answers)
	{
		Map<String, Object> map = new HashMap<>();
		// Answers are read in pairs of method name and value; an odd count fails on the last name,
		// and a repeated name keeps its last value.
		for (int i = 0; i < answers.length; i += 2)
		{
			map.put((String)answers[i], answers[i + 1]);
		}
		// The handler ignores the arguments, so overloads of one name answer alike; any other
		// method answers null, which makes a proxy method with a primitive return type throw
		// NullPointerException.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> map.get(method.getName()));
	}

	/** A measured cyan channel shows the new curve its calculated result gives. */
	@Test
	public void showsTheNewCurveOfTheCalculatedResult() throws Exception
	{
		// Overrides only the four getters the label text and status depend on here.
		PSC_TPressSyncCurve curve = new PSC_TPressSyncCurve(0)
		{
			@Override public boolean isLinear() { return false; }
			@Override public char getFamily() { return 'B'; }
			@Override public int getMidpoint() { return 50; }
			@Override public double getStd() { return 0.0; }
		};
		// The setup lists one channel name, "Cyan", and answers getToneSetupChannel with this
		// channel for any name.
		PSC_IToneSetupChannel channel = Stub(PSC_IToneSetupChannel.class, "getInks", new PSC_TInk[] { PSC_TInk.CyanInk },
				"getMetric", PSC_TMetric.PERCENT_DOT_AREA, "getMaximumFractionDigits", 1);
		PSC_ISetup setup = Stub(PSC_ISetup.class, "getMaximumStdStatusOK", 0.05,
				"getToneSetupChannelNames", new String[] { "Cyan" }, "getToneSetupChannel", channel);
		PSC_IToneMeasurementChannel measured = Stub(PSC_IToneMeasurementChannel.class,
				"getMeasuredValues", new PSC_TToneMeasurements(0, 100, new PSC_TTonePatch[0]));
		PSC_ICalculatedResults result = Stub(PSC_ICalculatedResults.class, "getInk", PSC_TInk.CyanInk,
				"isValid", true, "getPressSyncCurve", curve);
		// The results array holds the single result, valid and for cyan ink, whose curve the panel
		// should show.
		PSC_IMeasurement measurement = Stub(PSC_IMeasurement.class, "getSetup", setup,
				"getToneMeasurementChannel", measured, "getCalculatedResults", new PSC_ICalculatedResults[] { result });

		PS_TMVCurvesResultPanel panel = new PS_TMVCurvesResultPanel(measurement, true, new PS_TCMSProxy(null));
		panel.setMeasurement(measurement);
		List<String> texts = new ArrayList<>();
		// Only direct children are searched, so a label nested in a sub-panel would not be found.
		for (Component c : panel.getComponents())
		{
			if (c instanceof JLabel)
				texts.add(((JLabel)c).getText());
		}
		assertTrue(texts.toString(), texts.contains("B50"));
	}
}
