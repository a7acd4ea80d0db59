/*
 * Builds the options panel for the reprint component and keeps it in step with its
 * RP_TOptionsModel. The widgets are built lazily: the first call to update runs initialize, which
 * creates the location chooser, the three copy-mode radio buttons and their listeners. Each later
 * update pushes the model's "Location", "Copy" and "Delete" options into the widgets. Going the
 * other way, the inner listener classes write user changes straight back into the same iModel. So
 * update must run before any listener can fire.
 */
package com.ralletor.bg.core.reprint.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class RP_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Set once, after the first initialize, so the widgets and listeners are created only one
	 * time.
	 */
	private boolean iInitialized;

	//  Models
	private RP_TOptionsModel iModel;
	private SN_TModel iTemplateModel;

	//	components
	private BG_TBG_TURL iNewLocation;
	private FileResourceMgr iFileResourceMgr;

	private BG_TRadioButton iCopyFiles;

	private BG_TRadioButton iMoveFiles;

	private BG_TRadioButton iDontCopyFiles;

	// --------------------------------------------------------------------------

	static
	{
		// Runs once per class load, so the "reprint" strings are registered before any instance
		// calls Loc.translate.
		Loc.addDatabase("reprint");
	}

	// --------------------------------------------------------------------------
	public RP_TOptionsPanel()
	{
		// The model given to the parent here is fetched again through getModel in initialize and
		// cast back to RP_TOptionsModel.
		super(new RP_TOptionsModel());
	}

	public void update()
	{
		// Until this runs, iModel and every widget field are still null.
		if(!iInitialized)
		{
			initialize();
			iInitialized = true;
		}
		// the new location
		if ( iModel.getOption("Location") != null)
		{
			Object loc = iModel.getOption("Location");
			// Any value that is not a BG_TURL is treated as a template name String and passed as
			// the second argument.
			if (loc instanceof BG_TURL)
				iNewLocation.update((BG_TURL) loc, null);
			else
				iNewLocation.update(null, (String) loc);
		}
		else
		{
			iNewLocation.update(null, null);
		}
		// move, copy or don't copy jobs to the new location
		if (null != iModel.getOption("Copy") && null != iModel.getOption("Delete"))
		{
			if ( Boolean.TRUE.equals( iModel.getOption("Copy")))
			{
				if ( Boolean.TRUE.equals( iModel.getOption("Delete"))) 
					iMoveFiles.setSelected(true);
				else 
					iCopyFiles.setSelected(true);
			}
			else 
			{
				iDontCopyFiles.setSelected(true);
			}
		}
		else
		{
			iCopyFiles.setSelected(true);
		}
		// The default new folder is named after the job folder, if there is one
		BG_TJFRef ref = iModel.GetJobFolder();
		// This is null when the FileResourceMgr constructor threw during initialize; the
		// default-folder step is then skipped.
		if ( null == iFileResourceMgr )
		{
			// Without a resource manager there is no default new folder to set.
		}
		else if ( null != ref )
		{
			String path = ref.Name();
			// The default new folder takes the job folder's name, or "" when there is no job
			// folder.
			iFileResourceMgr.setDefaultNewFolder( path );
		}
		else
		{
			iFileResourceMgr.setDefaultNewFolder( "" );
		}
	}
	
	public boolean isPackable()
	{
		return true;
	}
	
	private void initialize()
	{
		iModel = (RP_TOptionsModel) getModel();
		iTemplateModel = new SN_TModel(getModel().getTemplateNames());
		
		iNewLocation = new BG_TBG_TURL(true, false, true, false);
		iNewLocation.SetDirOnly(true);
		iNewLocation.allowTemplate(iTemplateModel.GetTName());
		iNewLocation.AddOutputSpecChangeListener(new NewJobLocationChangeHandler());
		iNewLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		try
		{
			// If this throws, an error message is shown and the chooser is left without a resource
			// manager, but the rest of the panel is still built.
			iFileResourceMgr = new FileResourceMgr();
			iNewLocation.SetResourceMgr(iFileResourceMgr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("reprint.error.therearenocontainers"));
		}
		
		iCopyFiles = new BG_TRadioButton( Loc.translate("reprint.cap.copy") );
		iCopyFiles.addActionListener( new CopyFilesActionHandler() );

		iMoveFiles = new BG_TRadioButton( Loc.translate("reprint.cap.move") );
		iMoveFiles.addActionListener( new MoveFilesActionHandler() );

		iDontCopyFiles = new BG_TRadioButton( Loc.translate("reprint.cap.dontcopy") );
		iDontCopyFiles.addActionListener( new DontCopyFilesActionHandler() );

		// The group keeps exactly one of the three copy modes selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add( iCopyFiles );
		bg.add( iMoveFiles );
		bg.add( iDontCopyFiles );

		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		setLayout(new BG_TPageBoxLayout());

		TGC_TParameterGroup locationGroup = new TGC_TParameterGroup(true);
		TGC_TParameterGroup copyGroup = new TGC_TParameterGroup(true);
		
		TGC_TParameterContainer moveFilesPC = new TGC_TParameterContainer( copyGroup, iMoveFiles);
		moveFilesPC.setBorder(TGC_TParameterContainer.NO_BORDER);
		TGC_TParameterContainer dontCopyfilesPC = new TGC_TParameterContainer( copyGroup, iDontCopyFiles);
		dontCopyfilesPC.setBorder(TGC_TParameterContainer.NO_BORDER);

		BG_TPageBox box = new BG_TPageBox();
		// The 23-pixel left inset indents the radio buttons under the label added below.
		box.setBorder( new EmptyBorder(0, 23, 0, 0) );
		box.add(new TGC_TParameterContainer( copyGroup, iCopyFiles ));
		box.add(moveFilesPC);
		box.add(dontCopyfilesPC);
		
		add(new TGC_TParameterContainer(locationGroup, iNewLocation, Loc.translate("reprint.lab.newlocation"), true));
		add(Box.createVerticalStrut(18));

		add(new JLabel(Loc.translate("reprint.lab.copyormove")), "Horizontal");
		add( box );

		add(Box.createVerticalStrut(18));
		add(new BG_TInfoTextArea(Loc.translate("reprint.info.warning")));
	}

	// Event handling classes -----------------------------------------------------------------------------
	
	private class NewJobLocationChangeHandler implements BG_IBG_TURLChangeListener
	{
		public void OutputSpecChanged(BG_TURL url, String templateName)
		{
			// The three cases give different values: with no url the template name alone is used;
			// with no template the BG_TURL is used; with both, a String such as url.toString2() +
			// "/" + "name" is built.
			Object location = null;
			if (url == null)
				location = templateName; //The new Location is a SmartName;
			else
			{
				if (templateName == null)
					location = url;
				else
				{
					try
					{
						location = url.toString2() + "/" + templateName;
					}
					catch (Exception e)
					{
						// When toString2 fails, location stays null and the "Location" option
						// keeps its previous value.
						Msg.error(RP_TOptionsPanel.this, Loc.translate("reprint.error.couldnotretrieveurl", e.toString()), e);
						e.printStackTrace();
					}
				}
			}
			if (location != null)
				iModel.setOption("Location", location);
		}
	}

	private class CopyFilesActionHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent evt )
		{
			// Each handler writes both Copy and Delete, so the pair always matches one of the
			// three cases that update reads back.
			iModel.setOption( "Copy", Boolean.TRUE );
			iModel.setOption( "Delete", Boolean.FALSE );
		}
	}

	private class MoveFilesActionHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent evt )
		{
			iModel.setOption( "Copy", Boolean.TRUE );
			iModel.setOption( "Delete", Boolean.TRUE );
		}
	}

	private class DontCopyFilesActionHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent evt )
		{
			iModel.setOption( "Copy", Boolean.FALSE );
			iModel.setOption( "Delete", Boolean.FALSE );
		}
	}
}
