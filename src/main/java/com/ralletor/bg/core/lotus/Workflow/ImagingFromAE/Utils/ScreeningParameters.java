/*
 * Wraps a screen server proxy for one host and answers questions about dot shapes, rulings, angle
 * sets and screen effects. getScreenServer creates the proxy on first use and keeps it for the
 * life of the instance. Dot shapes, mnemonics, angle sets and per-mnemonic angle modulos are
 * cached in fields once fetched. Capability queries look the mnemonic up in the cached dot-shape
 * list first and otherwise ask the server by long name. Lookup failures are mostly printed and
 * reported through Msg.error with a localized screening warning, while the capability and
 * screen-effect methods pass exceptions to the caller.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.scr.screenserver.javaproxy.AngleSet;
import com.ralletor.bg.core.scr.screenserver.javaproxy.DotShape;
import com.ralletor.bg.core.scr.screenserver.javaproxy.ScreenEffectInfo;
import com.ralletor.bg.core.scr.screenserver.javaproxy.screenserver_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ScreeningParameters {
	private String iHost = null;
	private screenserver_TProxy iScreenServer = null;
	private Vector<AngleSet> iAngleSets = null; 
	private Pair<Vector<DotShape>, Vector<String>> iAllDotShapes = null;
	private Vector<String> iAllMnemonics = null; 
	/**
	 * Per-mnemonic angle modulo cache; its keys are compared case-sensitively, unlike the
	 * dot-shape lookup.
	 */
	private Hashtable<String, Integer> iModulo = null; 

	public ScreeningParameters(String pHost) {
		iHost = pHost;
		iModulo = new Hashtable<String, Integer>();
	}

	/**
	 * Fetches again whenever the cache is empty, so an empty server answer is retried on the next
	 * call, and a failed fetch leaves an empty pair cached. The returned vectors are new copies,
	 * so callers can change them without touching the cache, though the DotShape objects are
	 * shared.
	 */
	public Pair<Vector<DotShape>, Vector<String>> getDotShapesWithParameters2() {
		if (iAllDotShapes != null) {
			System.out.println("Vector size: "+iAllDotShapes.getLeft().size());
		}
		if(iAllDotShapes == null || iAllDotShapes.getLeft().isEmpty()) {
			screenserver_TProxy screenServer =  getScreenServer();
			try {
				iAllDotShapes = screenServer.getDotShapesWithParameters2(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(iAllDotShapes == null) {
				iAllDotShapes = Pair.of(new Vector<DotShape>(), new Vector<String>()); 
			}
		}
		return Pair.of(new Vector<DotShape>(iAllDotShapes.getLeft()), new Vector<String>(iAllDotShapes.getRight())); 
	}

	/**
	 * Caches the list only when the call succeeds; after a failure the field stays null, null is
	 * returned, and the next call tries again.
	 */
	public Vector<String> getMnemonics() {
		if(iAllMnemonics == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			try {
				iAllMnemonics = screenServer.getDotShapes(true, false);
			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(null, Loc.translate("ie.model.warning.screening"));  
			}
		}
		return iAllMnemonics; 
	}

	/**
	 * As with getMnemonics, a failed fetch returns null and is retried on the next call.
	 */
	public Vector<AngleSet> getAngleSets() {
		if(iAngleSets == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			try {
				iAngleSets = screenServer.getAngleSets();
			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(null, Loc.translate("ie.model.warning.screening"));
			}
		}
		return iAngleSets;
	}

	/**
	 * Not cached: every call asks the server for this resolution, mnemonic and angle-set type, and
	 * null is returned when the call fails.
	 */
	public Vector<Double> getRulingsForDot(int resolution,  String mnemonic, AngleSet.AngleSetType type) {
		Vector<Double> rulings = null; 
		screenserver_TProxy screenServer =  getScreenServer();
		try {
			rulings = screenServer.getRulingsForDotShape(resolution, mnemonic, true, type);  
		} catch (Exception e1) {
			e1.printStackTrace();
			Msg.error(null, Loc.translate("ie.model.warning.screening"));
		}
		return rulings; 
	}

	/**
	 * Returns false both when the shape is unavailable and when the server call fails.
	 */
	public boolean isDotShapeAvailable(String mnemonic) {
		screenserver_TProxy screenServer =  getScreenServer();
		try {
			return screenServer.isDotShapeAvailable(mnemonic, true);
		} catch (Exception e1) {
			e1.printStackTrace();
			Msg.error(null, Loc.translate("ie.model.warning.screening"));
		}
		return false;
	}

	/**
	 * A mnemonic found in the cached dot-shape list is answered from its DotShape, and any other
	 * is resolved by the server. The capability checks below follow the same pattern, passing the
	 * long name and the mnemonic to the server.
	 */
	public String getLongName(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			return getScreenServer().getLongNameForMnemonicName(mnemonic);
		}
		else {
			return dotshape.getLongName();
		}
	}

	public boolean isCCWCompatibleScreen(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.isCCWSupported(dotShapeName, mnemonic);
		}
		else {
			return dotshape.hasCCWSupport();
		}
	}

	public boolean isSeamlessSupported(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.isSeamlessSupported(dotShapeName, mnemonic);
		}
		else {
			return dotshape.supportSeamless();
		}
	}

	public boolean hasYellowMoireBuiltIn(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.hasYellowMoireBuiltIn(dotShapeName, mnemonic);
		}
		else {
			return dotshape.hasYellowMoireBuiltIn();
		}
	}

	public boolean isHDFlexoScreen(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.isHDFlexoScreen(dotShapeName, mnemonic);
		}
		else {
			return dotshape.isHDDot();
		}
	}

	public boolean isCrystalScreen(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.isCrystalScreen(dotShapeName, mnemonic);
		}
		else {
			return dotshape.isCrystalDot();
		}
	}

	public boolean isCrystalStochScreen(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.isCrystalStochScreen(dotShapeName, mnemonic);
		}
		else {
			return dotshape.isCrystalStochDot();
		}
	}

	public boolean usesQCells(String mnemonic) throws Exception {
		DotShape dotshape = getDotShape(mnemonic);
		if(dotshape == null) {
			screenserver_TProxy screenServer =  getScreenServer();
			String dotShapeName = screenServer.getLongNameForMnemonicName(mnemonic);
			return screenServer.usesQCells(dotShapeName, mnemonic);
		}
		else {
			return dotshape.usesQCells();
		}
	}

	/**
	 * Values of 0 or below, including the 0 left by a failed call, become 360 and are cached, so a
	 * failure is not retried for that mnemonic.
	 */
	public int getModulo(String mnemonic) {
		if(iModulo.containsKey(mnemonic)) {
			return iModulo.get(mnemonic);
		}
		int modulo = 0; 
		screenserver_TProxy screenServer =  getScreenServer();
		try {
			modulo = screenServer.getAngleModuloForDotShape(mnemonic, true);
		} catch (Exception e1) {
			e1.printStackTrace();
			Msg.error(null, Loc.translate("ie.model.warning.screening"));
		}
		if(modulo <= 0) {
			modulo = 360; 
		}
		iModulo.put(mnemonic, modulo); 
		return modulo;
	}

	/**
	 * rulingAtMinDot is rounded to the nearest integer, so 42.5 becomes 43, while rulingAtMaxDot
	 * is passed as a double; the two methods below send the same request.
	 */
	public double getRulingAtTransition(String mnemonic, double rulingAtMinDot, double rulingAtMaxDot) throws Exception {
		ScreenEffectInfo info = getScreenServer().getScreenEffectInfo(mnemonic, true, (int) Math.round(rulingAtMinDot), rulingAtMaxDot);
		return info.getRulingAtTransition(); 
	}

	public int getMinDot(String mnemonic, double rulingAtMinDot, double rulingAtMaxdot) throws Exception {
		ScreenEffectInfo info = getScreenServer().getScreenEffectInfo(mnemonic, true, (int) Math.round(rulingAtMinDot), rulingAtMaxdot);
		// In pixel-plus mode, meaning a mode value above 0, the minimum dot is the FM dot surface;
		// otherwise it is the FM dot pixel count.
		return (info.getPixelPlusMode() > 0 ? info.getFMDotSurface() : info.getFMDotPixels());
	}

	public int getSmallestMinDot(String mnemonic, double rulingAtMinDot, double rulingAtMaxDot) throws Exception {
		ScreenEffectInfo info = getScreenServer().getScreenEffectInfo(mnemonic, true, (int) Math.round(rulingAtMinDot), rulingAtMaxDot);
		return info.getTransitionalMindot(); 
	}

	/**
	 * Compares mnemonics ignoring case, and StringUtils also treats two nulls as equal. Each call
	 * goes through getDotShapesWithParameters2, so it copies the list and may refetch it when the
	 * cache is empty.
	 */
	private DotShape getDotShape(String mnemonic) {
		for(DotShape dotshape : getDotShapesWithParameters2().getLeft()) {
			if(StringUtils.equalsIgnoreCase(mnemonic, dotshape.getMnemonic())) {
				return dotshape;
			}
		}
		return null;
	}

	/**
	 * On failure the error is shown and null is returned; the field stays null, so the next call
	 * tries to connect again.
	 */
	private screenserver_TProxy getScreenServer() {
		if (iScreenServer == null) {
			try {
				iScreenServer = screenserver_TProxy.getScreenServerProxy(iHost);
			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(null, Loc.translate("ie.model.warning.screening"));
			}
		}
		return iScreenServer;
	}
}
