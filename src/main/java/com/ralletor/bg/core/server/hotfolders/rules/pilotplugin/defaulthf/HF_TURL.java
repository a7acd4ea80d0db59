/*
 * Output-location panel that keeps a folder URL and a file-name pattern in sync with a
 * TGF_IOptions model under the keys move.folder and move.file. The panel registers itself as its
 * own change listener, so OutputSpecChanged writes each edit to the model, while Update reads both
 * options back and pushes them into the panel through update.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TOutputSpecPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JComponent;

class HF_TURL extends TGFS_TOutputSpecPanel
	implements BG_IBG_TURLChangeListener 
{
	private static final String sPatternFolder = "move.folder";
	private static final String sPatternFile = "move.file";

	private TGF_IOptions iModel;

	HF_TURL(TGF_IOptions model, T_TName templateName, boolean hasSNText)
	{
    	super(hasSNText, true, true, true, true);
    	
		iModel = model;
		SetFlag(1, false);
		super.AddOutputSpecChangeListener(this);		
		// A failure in allowTemplate is printed and construction continues.
		try
		{
			if (templateName != null)
				this.allowTemplate(templateName);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Every SN_TTextField nested anywhere in the panel then gets an empty illegal-character
		// array.
		SN_TTextField[] textField = FindSNText(this);

		if (textField != null && textField.length > 0)
 		{
 			char[] cIllegal = new char[0];
 			for(int i = 0; i < textField.length; i++)
 				textField[i].DefineIllegalCharacters(cIllegal);
 		}		
	}

	/**
	 * Both option-name methods return the same keys that OutputSpecChanged writes and Update
	 * reads.
	 */
	protected String getFolderOptionName()
	{
		return sPatternFolder;
	}

	protected String getFileOptionName()
	{
		return sPatternFile;
	}

	//
	// OutputSpecChangeListener Interface - Implementation
	//
	public void OutputSpecChanged(BG_TURL url, String pattern)
	{
		iModel.setOption(sPatternFolder, url);
		iModel.setOption(sPatternFile, pattern);
	}

	void Update()
	{
		// url stays null unless the folder option ends up as a BG_TURL.
		BG_TURL url = null;
		String pattern = null;
		Object patternFolder = iModel.getOption(sPatternFolder);
		String patternFile = (String)iModel.getOption(sPatternFile);

		if (patternFolder != null)
		{
			// Turn a plain "file://" string into an encoded URL
			if(patternFolder instanceof String &&
				((String)patternFolder).startsWith("file://"))
			{
				try
				{
					patternFolder = new BG_TURL("file://"+BG_TURL.ToHex(((String)patternFolder).substring(7)));
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
			
			// A String folder becomes a pattern prefix instead of a url: "out" with "a.pdf" gives
			// "out/a.pdf", and an empty folder gives just the file pattern.
			if(patternFolder instanceof String)
			{
				pattern = ((String)patternFolder).length() > 0
					? ((String)patternFolder)+"/" : "";
				
				if (patternFile != null)
					pattern += patternFile;
			}
			else
			{
				// Any other folder value is cast to BG_TURL, and the pattern is then the file name
				// alone, or "" when there is none.
				url = (BG_TURL) patternFolder;

				String f = "";
				if (patternFile != null)
					f = URLEncoder.encode(patternFile);
				
				pattern = patternFile != null ? patternFile : "";
			}
		}
		else
		{
			if (patternFile != null)
				pattern = patternFile;
			else
				pattern = "";
		}

		update(url, pattern);
	}
 	
	//
 	// Helper
 	//
 	private static SN_TTextField[] FindSNText(JComponent root)
 	{
 		// Returns null rather than an empty array when no such field exists, which the constructor
 		// checks.
 		SN_TTextField[] rslt = null;
 		
 		ArrayList o = new ArrayList(5);
 		CollectSNTexts(root, o);
 		
 		if (o.size() > 0)
 		{
 			rslt = new SN_TTextField[o.size()];
 			o.toArray(rslt);
 		}
 		return rslt;
 	}
 	
 	private static void CollectSNTexts(JComponent parent, ArrayList o)
 	{
 		// Depth-first walk: SN_TTextField instances are collected without searching inside them,
 		// other Swing components are searched recursively, and plain AWT components are skipped.
 		Component[] components = parent.getComponents();
 		for(int i = 0; i < components.length; i++)
 		{
 			if (components[i] instanceof SN_TTextField)
 				o.add(components[i]);
 			else if (components[i] instanceof JComponent)
 				CollectSNTexts((JComponent) components[i], o);
 		}
 	}	
}
