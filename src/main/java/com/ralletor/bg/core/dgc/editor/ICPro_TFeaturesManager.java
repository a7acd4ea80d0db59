/*
 * Turns an integer mode bit mask into an editor display name and a table of named feature switches
 * that the editor queries through getFeature. initFeatures first switches every feature off and
 * stops unless the DGC bit is set. It then layers on the DGC features, the Pro features and the
 * press-sync features, and the press-sync view turns the general features off again. The mask and
 * view flag are kept so getEnabledFeaturesInfo can build a localized summary of installed licences
 * and enabled features. Calling initFeatures again resets everything, so one manager can be
 * reconfigured in place.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ICPro_TFeaturesManager
{
	// Editor features in mode sICMode
	public static final int sICMode = 0;
	// Mode bit for the DGC editor
	public static final int sICDGCMode = 0x0100;
	// Mode bit for the Pro features
	public static final int sICProNewNode = 0x0200;
	// Mode bit for press sync
	public static final int sICPressSync = 0x0400;
	// feature Flexible Press Sync Mode
	public static final int sICFlexiblePressSyncMode = 0x0800;
	// feature Press Sync Pro Mode
	public static final int sICPressSyncProMode = 0x1000;
	
	// name of the editor in mode sICDGC
	public static final String sICName = "Curve Pilot";
	// name of the editor in mode sICProNewNode
	public static final String sICProName = "Curve Pilot (Pro)";
	// name of the editor in view of sICPressSync
	public static final String sICPressSyncName = "Curve Pilot (PressSync)";
	
	// Feature availability constants
	public static final String sColorBased = "ColorBased";
	public static final String sOptimizedCurve = "OptimizedCurve";
	public static final String sPrintSimulation = "PrintSimulation";
	public static final String sPreviewTool = "PreviewTool";
	public static final String sPackUnpack = "PackUnpack";
	public static final String sTextExport = "TextExport";
	public static final String sImportMeasuredValues = "ImportMeasuredValues";
	public static final String sSwapMeasuredValues = "SwapMeasuredValues";
	public static final String sDGCEditor = "DGCEditor";
	public static final String sICProEditor = "ICProEditor";
	public static final String sPressSync = "PressSync";
	public static final String sFlexiblePressSync = "FlexiblePressSync";
	public static final String sPressSyncProMode = "PressSyncPro";
	
	/**
	 * Bit mask made of the mode constants above; sICMode sets no bits.
	 */
	private int iMode = sICMode;
	private boolean iPressSyncView = false;
	private String iEditorName;
	/**
	 * Feature name to on/off. initFeatures writes all thirteen names on every call, so a lookup of
	 * any declared name finds an entry.
	 */
	private Hashtable<String, Boolean> iFeatures = new Hashtable<String, Boolean>(10);
	
    public ICPro_TFeaturesManager(int aGlobalMode, boolean aPressSyncView) {
		initFeatures(aGlobalMode, aPressSyncView);
    }
	
	/**
	 * Each check requires every bit of one flag. For example, mode 0x0300 enables the DGC and Pro
	 * sets, while 0x0200 alone enables nothing because the DGC bit is missing.
	 */
	public void initFeatures(int aGlobalMode, boolean aPressSyncView)
	{
		iMode = aGlobalMode;
		iPressSyncView = aPressSyncView;
		
		// set default behaviour as in Basic Curve Pilot: every feature disabled
		iEditorName = sICName;
		iFeatures.put(sColorBased, new Boolean(false));
		iFeatures.put(sOptimizedCurve, new Boolean(false));
		iFeatures.put(sPrintSimulation, new Boolean(false));
		iFeatures.put(sPreviewTool, new Boolean(false));
		iFeatures.put(sPackUnpack, new Boolean(false));
		iFeatures.put(sTextExport, new Boolean(false));
		iFeatures.put(sImportMeasuredValues, new Boolean(false));
		iFeatures.put(sSwapMeasuredValues, new Boolean(false));
		iFeatures.put(sDGCEditor, new Boolean(false));
		iFeatures.put(sICProEditor, new Boolean(false));
		iFeatures.put(sPressSync, new Boolean(false));
		iFeatures.put(sFlexiblePressSync, new Boolean(false));
		iFeatures.put(sPressSyncProMode, new Boolean(false));

		// DGC mode bit not set, we're done
		if ((iMode & sICDGCMode) != sICDGCMode)
			return;
		
		iEditorName = sICName;
		
		// Basic DGC set. OptimizedCurve, PrintSimulation, ImportMeasuredValues and the press-sync
		// switches stay off unless a later block turns them on.
		iFeatures.put(sColorBased, new Boolean(true));
		iFeatures.put(sPreviewTool, new Boolean(true));
		iFeatures.put(sPackUnpack, new Boolean(true));
		iFeatures.put(sTextExport, new Boolean(true));
		iFeatures.put(sSwapMeasuredValues, new Boolean(true));
		iFeatures.put(sDGCEditor, new Boolean(true));
		iFeatures.put(sICProEditor, new Boolean(true));

		// Pro adds curve optimisation, print simulation and measured-value import on top of the
		// DGC set, and replaces the editor name.
		if  ((iMode & sICProNewNode) == sICProNewNode)
		{
			iEditorName = sICProName;

			iFeatures.put(sOptimizedCurve, new Boolean(true));
			iFeatures.put(sPrintSimulation, new Boolean(true));
			iFeatures.put(sTextExport, new Boolean(true));
			iFeatures.put(sImportMeasuredValues, new Boolean(true));
			iFeatures.put(sSwapMeasuredValues, new Boolean(true));
			iFeatures.put(sICProEditor, new Boolean(true));
		}
		
		// press sync mode; its view disables all other features
		if ((iMode & sICPressSync) == sICPressSync)
		{
			// check modes in sICPressSync
			if ((iMode & sICFlexiblePressSyncMode) == sICFlexiblePressSyncMode)
				iFeatures.put(sFlexiblePressSync, new Boolean(true));
			// Like the flexible check above, the Pro sub-flag is read only inside the press-sync
			// block, so without sICPressSync it stays false even when its own bit is set.
			if ((iMode & sICPressSyncProMode) == sICPressSyncProMode)
				iFeatures.put(sPressSyncProMode, new Boolean(true));
			
			// In view mode the general editing features are cleared again, leaving only PressSync
			// and any sub-flags set above. For example, mode 0x0700 with the view flag gives the
			// press-sync name and only PressSync on.
			if  (isPressSyncViewMode())
			{	
				iEditorName = sICPressSyncName;

				iFeatures.put(sColorBased, new Boolean(false));
				iFeatures.put(sOptimizedCurve, new Boolean(false));
				iFeatures.put(sPrintSimulation, new Boolean(false));
				iFeatures.put(sPreviewTool, new Boolean(false));
				iFeatures.put(sPackUnpack, new Boolean(false));
				iFeatures.put(sTextExport, new Boolean(false));
				iFeatures.put(sImportMeasuredValues, new Boolean(false));
				iFeatures.put(sSwapMeasuredValues, new Boolean(false));
				iFeatures.put(sDGCEditor, new Boolean(false));
				iFeatures.put(sICProEditor, new Boolean(false));
				
				iFeatures.put(sPressSync, new Boolean(true));
			}
			else
				iFeatures.put(sPressSync, new Boolean(true));
		}
		
	}

	
	public int getFeaturesMode() { return iMode; }
	public boolean isPressSyncViewMode() { return iPressSyncView; }
	public String getEditorName() { return iEditorName; }
	
	/**
	 * A name missing from the table returns false instead of throwing.
	 */
	public boolean getFeature(String aFeatureName)
	{
		if (iFeatures.containsKey(aFeatureName))
			return iFeatures.get(aFeatureName).booleanValue();
		return false;
	}
	
	/**
	 * Licence lines are derived from the mode bits rather than the feature table. For example, the
	 * Pro line appears for 0x0200 even though initFeatures enabled nothing for that mask.
	 */
	public String getEnabledFeaturesInfo()
	{
		String tempString = new String(Loc.translate("dgceditor.label.licenses.installed"));
		tempString += ":\n";
		
		if ((iMode & sICDGCMode) == sICDGCMode)
			tempString += "\t" + Loc.translate("dgceditor.label.licenses.basic") + "\n";
		
		if ((iMode & sICProNewNode) == sICProNewNode)
			tempString += "\t+ " + Loc.translate("dgceditor.label.licenses.cupro") + "\n";
		
		if ((iMode & sICPressSync) == sICPressSync)
		{
			// check sub modes
			if ((iMode & sICFlexiblePressSyncMode) == sICFlexiblePressSyncMode)
				tempString += "\t+ " + Loc.translate("dgceditor.label.licenses.flexpresssync") + "\n";
			else
				tempString += "\t+ " + Loc.translate("dgceditor.label.licenses.presssync") + "\n";
		}
		// This check sits outside the press-sync block, so the line appears whenever its bit is
		// set, with or without sICPressSync.
		if ((iMode & sICPressSyncProMode) == sICPressSyncProMode)
			tempString += "\t+ " + Loc.translate("dgceditor.label.licenses.presssyncPro") + "\n";
		
		String featuresString = new String(Loc.translate("dgceditor.label.licenses.enaFeatures"));
		featuresString += ":\n";
		// Features are listed in Hashtable iteration order, not in declaration order.
		Iterator iTE = iFeatures.entrySet().iterator();
		
		while(iTE.hasNext())
		{
			Map.Entry entry = (Map.Entry) iTE.next();
			if ((Boolean) entry.getValue())
				featuresString += "\t" + (String)entry.getKey() + "\n";
		}
		
		return tempString + "\n" + featuresString;
	}

}
