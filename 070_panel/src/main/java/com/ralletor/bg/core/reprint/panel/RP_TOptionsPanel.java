/*
 * Builds the reprint options form: a directory-only location chooser that accepts template names,
 * Copy and Delete checkboxes, and labels stacked in one column. Edits in the chooser reach the
 * model's "Location" option through OSCL. update() pushes the model's options back into the
 * controls and sets the chooser's default new folder from the job folder. Delete is forced off and
 * disabled whenever Copy is unchecked.
 */
package com.ralletor.bg.core.reprint.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RP_TOptionsPanel extends TGF_TAbstractOptionsPanel  {
	
	private BG_TBG_TURL iNewLocation = null ;
	private TGC_TCheckBox iCopy = null ;
	private TGC_TCheckBox iDelete = null ;
	/**
	 * Field initializers run after the super constructor returns, so this holds the
	 * RP_TOptionsModel created in the constructor's super call.
	 */
	private RP_TOptionsModel iModel = (RP_TOptionsModel)this.getModel() ;
	private FileResourceMgr iFileResourceMgr ;
	
	public RP_TOptionsPanel()  {
		super(new RP_TOptionsModel()) ;			
		Loc.addDatabase("reprint");
		this.setLayout(new BorderLayout(5,5)) ;

		//labels
		JLabel lab1 = new JLabel(Loc.translate("rp.label.givethenewlocation"));
		JLabel lab11 = new JLabel(Loc.translate("reprint.lab.reprint"));
		JLabel lab2 = new JLabel(Loc.translate("reprint.lab.select"));
		
		//templates
		T_TName templateNames = initTemplates();
		iNewLocation = new BG_TBG_TURL(true, false, true, false);
		iNewLocation.SetDirOnly(true);
		try
		{
			iNewLocation.allowTemplate(templateNames);
		}
		catch ( Exception e )  {
			e.printStackTrace();
		}
		iNewLocation.AddOutputSpecChangeListener( new OSCL() );
		iNewLocation.SetBrowseMode(1);
		try {
			// If this throws, iFileResourceMgr stays null, and update() then skips setting the
			// default folder.
			iFileResourceMgr = new FileResourceMgr();
			iNewLocation.SetResourceMgr(iFileResourceMgr);
		} catch (Exception e) {
			Msg.error(this, Loc.translate("reprint.error.therearenocontainers"));
			e.printStackTrace();
		}

		//check boxes
		iCopy = new TGC_TCheckBox(iModel, Loc.translate("reprint.cap.copy"), "Copy", false) ;
		iCopy.setSelected(true);
		// The listener runs only after construction, by which point iDelete has been assigned.
		iCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				if ( iCopy.isSelected() == true )  {
					iDelete.setEnabled(true);
				}
				else {
					// The option is cleared in the model first, then update() lets the checkbox
					// show it before it is disabled.
					iModel.setOption("Delete", Boolean.FALSE); 
					iDelete.update();
					iDelete.setEnabled(false);
				}
			}
		});
		iDelete = new TGC_TCheckBox(iModel, Loc.translate("reprint.cap.delete"), "Delete", false) ;
		JLabel lab5 = new JLabel(Loc.translate("reprint.lab.WARNING"));
    
		//layout
		this.setLayout(new GridBagLayout()) ; 
		GridBagConstraints con = new GridBagConstraints() ;
		con.insets = new Insets(5, 5, 5, 5) ;
		con.gridx = 0 ;
		// With gridx fixed at 0 and gridy RELATIVE, each add goes on the next row of a single
		// column.
		con.gridy = GridBagConstraints.RELATIVE ;
		con.weightx = 1 ;
		con.anchor = GridBagConstraints.NORTHWEST ;
		con.fill = GridBagConstraints.HORIZONTAL ;
    	
    this.add(lab11, con);
		this.add(lab1, con);
		this.add(iNewLocation, con) ;
		this.add(lab2, con) ;
		this.add(iCopy, con) ;
		this.add(iDelete, con) ;
		this.add(lab5, con) ;
		
		JPanel fill = new JPanel() ; // place holder for vertical space ... top align the components
		con.weighty  = 1 ;
		con.fill = GridBagConstraints.BOTH ;
		this.add(fill, con) ;
	}

	/**
	 * Gathers names from four config-server sources into one T_TName. On any exception it shows an
	 * error and returns whatever was filled before the failure, which may be nothing. If
	 * getMessage is null, toString is used in the message.
	 */
	private T_TName initTemplates()  {
		T_TName templName = new T_TName() ;
		CFS_TProxy prox = Finder.getConfigServer() ;
		try {
			String name = prox.GetServerTreeName().toLowerCase() ;
			T_TCFS.FillTempl(templName, prox, name, "TaskTemplateNames", "Reprint", null) ;
			T_TCFS.FillTempl(templName, prox, name, "TaskUserTemplateNames", "Reprint", null) ;
			T_TCFS.FillTempl(templName, prox, name, "TemplateNames", "global", null) ;
			T_TCFS.FillTempl(templName, prox, name, "TemplateNames", "user", null) ;
		} catch (Exception e) {
			e.printStackTrace();
			String err = e.getMessage() ;
			if (err == null) {
				err = e.toString() ; 
			}
			Msg.error(this, Loc.translate("reprint.error.couldnotinitializetemplatenames", err));
		}
		return templName ;
	}
	
	/**
	 * set options on gui
	 */
	public void update() {
		
		if (iModel.getOption("Location") != null) {
			Object o = iModel.getOption("Location");
			// A BG_TURL goes to the chooser as a URL; any other non-null value is cast to String
			// and passed as a smart name.
			if (o instanceof BG_TURL) {
				BG_TURL url = (BG_TURL) o;
				iNewLocation.update(url, null);
			} else {
				iNewLocation.update(null, (String)o);
			}
		} else {
			iNewLocation.update(null, null);
		}
		
		iCopy.update() ;
		iDelete.update() ;
		// Reapplies the Copy/Delete rule so a loaded Delete box is enabled only when Copy is on.
		iDelete.setEnabled(iCopy.isSelected());
		if ( iFileResourceMgr == null ) {
			return ;
		}
		// With no job folder, the default new folder is set to an empty string.
		BG_TJFRef folderRef = iModel.GetJobFolder();
		if ( folderRef != null ) {
			String path = folderRef.Name();
			iFileResourceMgr.setDefaultNewFolder(path);
		} else {
			iFileResourceMgr.setDefaultNewFolder("");
		}
	}
	
	public void launch() {}
	
	/**
	 * Maps the chooser's output to the "Location" option. A URL alone is stored as a BG_TURL, and
	 * a smart name alone as a String. When both are set, they are joined as url.toString2() + "/"
	 * + smartname: for example, "A" and "B" give "A/B". That joined value is a String, so
	 * OKToLaunch applies only the template check to it, not the job and container checks.
	 */
	class OSCL implements BG_IBG_TURLChangeListener {
		public void OutputSpecChanged(BG_TURL url, String smartname) {
			Object object = null;
			if ( url == null ) {
				object = smartname;
			} else {
				 if ( smartname == null ) {
				 	object = url;
				 } else {
					 try {
					 	object = url.toString2() + "/" + smartname;
					 } catch ( Exception ex ) {
						ex.printStackTrace();
						Msg.error(RP_TOptionsPanel.this, Loc.translate("reprint.error.couldnotretrieveurl", ex.toString()), ex);
					 }
				 }
			}
			// When both inputs are null, or toString2 throws, the previous Location option is left
			// unchanged.
			if (object != null) {
				iModel.setOption("Location", object);
			}
		}
	}
	
}
