/*
 * Supplies a file information viewer with plug-in configuration, user preferences, printing and
 * error display by forwarding to the configuration proxy, the preference model and the message
 * helper. Printing must pass the print dialog and then the page dialog. After that, XML is built
 * from the data object for the chosen page format and previewed through an XSL-FO outputter using
 * the data's style sheet. The proxy given to the constructor is used only by getPlugIns.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.xsl_fo.XSLFO_EOutputException;
import com.ralletor.bg.core.server.gen.xsl_fo.XSLFO_TOutputter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_EDelegateException;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IDelegate;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FS_TFileInfoDelegate implements FI_IDelegate 
{
	/**
	 * Configuration key whose tree holds one child per plug-in; each child's data is expected to
	 * be a Vector.
	 */
	private static final String sFIInfoPlugIns = "Tools/FIInfoPlugIns";
	private CFS_TProxy mCFSProxy;

	public FS_TFileInfoDelegate(CFS_TProxy theCFSProxy) {
		mCFSProxy = theCFSProxy;
	}	
	
	/**
	 * Returns a map from plug-in name to its Vector, one entry per child of the configuration
	 * tree, or null when the stored value is not a BG_TTree. A child whose data is not a Vector
	 * makes the cast fail, and that exception is wrapped in FI_EDelegateException like any other
	 * failure.
	 */
	public Hashtable<String, Vector<String>> getPlugIns() throws FI_EDelegateException 
	{
		try
		{
			Hashtable  lPlugins = null;
			Object     lPlugInsObj = mCFSProxy.Get(sFIInfoPlugIns);

			if ( lPlugInsObj instanceof BG_TTree )
			{
				BG_TTree			lTree  = (BG_TTree)lPlugInsObj;
				String				lChildren[] = lTree.GetChildrenList(), 
									lPlugInName;  
				Vector				lPlugIn;
				Object              lChild;

				lPlugins = new Hashtable(lChildren.length);

				for(int i = 0; i < lChildren.length; i++)
				{
					lChild  = lTree.GetDataOfChild(lChildren[i],'/');
					lPlugInName = lChildren[i];
					lPlugIn = (Vector)lChild;
					lPlugins.put(lPlugInName,lPlugIn);
				} // for(i)
			}  // if(lPlugInsObj instanceof BG_TTree)
			return(lPlugins);
		} // try
		catch (BG_EException e) 
		{
			// An unset key gets a message naming the key; other configuration errors are wrapped
			// as they are.
			if ("CFS_EValueNotSet".equals(e.GetSubClassName())) 
				throw new FI_EDelegateException("CFS value not set: " + sFIInfoPlugIns, e);
			else 
			{
				throw new FI_EDelegateException(e);
			}
		} catch (Exception e) 
		{
			throw new FI_EDelegateException(e);
		}			
	}
	
	/**
	 * Each preference getter casts the value stored for the user from UserInfo.Who(), so a value
	 * of another type raises ClassCastException.
	 */
	public String getPreferredDistanceUnit() 
	{
		return (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
	}

	public String getPreferredResolutionUnit() 
	{
		return (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
	}

	public Integer getPreferredDistancePrecision() 
	{
		return (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
	}

	public void print(FI_ITab[] tabs, FI_IData data, ActionEvent event) throws FI_EDelegateException 
	{
		PrinterJob			lPrinterJob = PrinterJob.getPrinterJob();
		PageFormat			lOriginPgFormat;
		PageFormat			lPgFormat;
		
		if ( lPrinterJob.printDialog() == false )
			return;

		lOriginPgFormat = lPrinterJob.defaultPage();
		// pageDialog returns the format passed in when the user cancels, which the equals test
		// below catches.
		lPgFormat = lPrinterJob.pageDialog(lOriginPgFormat);
		
		if ( lPgFormat.equals(lOriginPgFormat) )
			//user canceled pageDialog
			return;

		
		String lXMLStream = data.GetXMLStreamForPrint(lPgFormat,tabs);
		String lXSL_FOstyleSheet = data.GetXSL_FOStyleSheet();

		XSLFO_TOutputter	lOutputter;

		
		try 
		{
			// The event source must be a Component; with no JFrame above it, the preview gets a
			// null icon.
			JFrame	applicationFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, (Component) event.getSource());

			Image	appIcon = null;
			if (applicationFrame != null)
				appIcon = applicationFrame.getIconImage();
	
			lOutputter = new XSLFO_TOutputter(appIcon,lXSL_FOstyleSheet,lXMLStream);
			lOutputter.Preview(lPrinterJob);
		} catch (XSLFO_EOutputException  e) {
			throw new FI_EDelegateException(e);
		}
	}

	@Override
	public void error(Component theParent, String thePattern, Object... theArgs) {
		Msg.error(theParent, thePattern, theArgs);
	}
}
