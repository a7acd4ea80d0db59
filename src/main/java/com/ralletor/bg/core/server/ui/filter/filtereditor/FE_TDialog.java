/*
 * Modal option dialog that hosts an FE_TTabbedPane built from an FE_TModel. EditFilter initializes
 * the tabs and shows the dialog. Because the dialog is modal, EditFilter returns only after yes or
 * cancel and reports whether it ended without cancel. yes saves through the tabbed pane and closes
 * only if saving succeeds; otherwise a localized error is shown and the dialog stays open. The
 * class also holds a static debug switch that is read from the BG properties when the class loads.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Properties;

 public class FE_TDialog
	extends BG_TOptionDialog
	implements BG_IFreeable
{

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	VARIABLEN
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static boolean sDebug = false;

	public  FE_TTabbedPane		iTabbedPane;
	private boolean				iCanceled = false;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	BOOLEAN (filter.debug in the BG properties)
	///////////////////////////////////////////////////////////////////////////////////////////////

	static
	{
		// Read once when the class loads; SetDebug can change it later.
		sDebug = GetBoolean("filter.debug", sDebug);
	}

	public static void SetDebug(boolean aDebug)
	{
		sDebug = aDebug;
	}

	public static void Debug(String aString)
	{
		if (sDebug)
		{
			System.out.println(aString);
		}
	}

	/**
	 * Returns aDefault when there is no context, no properties or no such key. Boolean.valueOf
	 * yields true only for "true" in any case, so a value such as "yes" gives false rather than
	 * the default.
	 */
	public static boolean GetBoolean(String aPath, boolean aDefault)
	{
		boolean lResult	 = aDefault;
		IContext context = Context.getContext();
		
		if (context != null)
		{
			Properties lProperties = context.getBGProperties();

			if (lProperties != null)
			{
				String lString = lProperties.getProperty(aPath);

				if (lString != null)
				{
					try
					{
						lResult = (Boolean.valueOf(lString)).booleanValue();
					}
					catch (Throwable T)
					{
						//O wel, dan toch maar de default
					}
				}
			}
		}
		
		return lResult;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONSTRUCTOR
	///////////////////////////////////////////////////////////////////////////////////////////////

	public FE_TDialog(Frame aOwner, FE_TModel aModel)
	{
		super(aOwner);
		setModal(true);
		build(aModel);
	}
	
	public FE_TDialog(Dialog aOwner, FE_TModel aModel)
	{
		super(aOwner);
		setModal(true);
		build(aModel);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	METHODS
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void dispose()
	{
		// The tabbed pane and content are freed before the window itself is disposed.
		BGFree();
		super.dispose();
	}

	public void BGFree()
	{
		try
		{
			if(iTabbedPane != null) {
				BG_TFree.BGFree(iTabbedPane);
				iTabbedPane = null;
			}
			BG_TFree.BGFree(getContentPane());
		} catch (Throwable t) {}
	}
	
	public boolean EditFilter()
	{
		iCanceled = false;

		// Init runs before every showing of the dialog, not only once at construction.
		iTabbedPane.Init();
		
		// Blocks here until the modal dialog is closed.
		setVisible(true);
		
		// iCanceled is reset at the start of each call, so only a cancel during this showing makes
		// the result false.
		return !iCanceled;
	}

	public void yes()
	{
		try
		{
			saveFilters();
			// Reached only if SaveFilters did not throw, so a failed save keeps the dialog open
			// for correction.
			super.yes();
		}
		catch (FE_ECouldNotSave FECNS)
		{
			FECNS.printStackTrace();
			Msg.error(getContentPane(), Loc.translate("filters.error", FECNS.GetMessage(), FECNS.GetName()));
		}
	}

	public void cancel()
	{
		iCanceled = true;

		// The tabbed pane is told about the cancel before the dialog closes.
		iTabbedPane.Cancel();

		super.cancel();
	}
	
	private void build(FE_TModel aModel)
	{
		// Construct Tabbed Pane
		iTabbedPane = new FE_TTabbedPane(aModel);

		setContent(iTabbedPane);
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		// Sizes the dialog to the preferred size of the tabbed pane and the buttons.
		pack();
	}

	private void saveFilters() throws FE_ECouldNotSave
	{
		iTabbedPane.SaveFilters();
	}
}
