/*
 * Shows a fixed-size window for picking a destination directory with a file selector box and
 * stores the pick in the shared model. The browser listener copies each new selection's path into
 * the text field. OK writes the first selected entry's URL into the model under the option key
 * given at construction, then closes the window. The up-level button walks iCurLevel one path
 * segment up and makes it the browser root. iCurLevel starts from the model's DestinationDir
 * option, or else from a file URL built from the proxy provider's host.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileselector.FS_IListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.fileselector.FS_TSelectionEvent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class GRSImport_TPathBrowser extends JFrame {

	
	//define fields
	protected GRSImport_TModel iModel;
	protected FS_TFileSelectorBox iPathBrowser;
	protected JTextField iPath;
	protected JLabel iPathLabel;
	protected JButton iOK;
	protected JButton iCancel;
	private String iPathString;
	protected BG_TURL iSelection;
	protected String iOption;
	/**
	 * Starting point for the up-level button. It is set only by the constructors and by upLevel,
	 * and becomes null once the walk passes the host level.
	 */
	protected BG_TURL iCurLevel;
	protected JButton iUplevel;
	
	
	//method when action occurs
	class buttonListener implements ActionListener{
		
		/**
		 * One listener class serves all three buttons and tells them apart by source, so any
		 * source other than OK or Cancel is handled as the up-level button.
		 */
		public void actionPerformed(ActionEvent e) {
			String str= "";
			if (e.getSource() == iCancel){
				dispose();
			}else if (e.getSource() == iOK){
				setoutputpath();
				dispose();
			}else {
				// Both branches give the browser the new iCurLevel as root. That value is
				// unchanged when upLevel returns empty, and it can be null after the walk has
				// passed the host level.
				str= upLevel();
				System.out.println(str);
				if(!str.equals("")){
					try{
						iPathBrowser.setRoot(iCurLevel);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}else{
					iPathBrowser.setRoot(iCurLevel);
				}
			}
			
		}
	}
	
	class pathBrowserListener implements FS_IListener{
		
		/**
		 * Only the first selected entry is used. iSelection is updated on every selection, but the
		 * text field only when the path contains a slash.
		 */
		public void selectionChanged(FS_TSelectionEvent pEvent){
			Vector urls = iPathBrowser.getSelected();
			if (urls.size()>0){
				BG_TFileInfo tmp = (BG_TFileInfo)urls.elementAt(0);
				iSelection = tmp.GetURL();
				if(iSelection.GetPath().lastIndexOf("/")!=-1){
					iPath.setText(iSelection.GetPath());
				}
			}
		}
	}
	
	
	/**
	 * The browser is built with a null root. iCurLevel only drives the up-level button, and
	 * listeners are attached before layout.
	 */
	public GRSImport_TPathBrowser(GRSImport_TModel pModel, String pOption) {
		super(Loc.translate("grsimport.selector.caption.Dest"));
		
		  iModel = pModel;
		  iPathBrowser = new FS_TFileSelectorBox(pModel.GetProxyProvider(),null ,(byte)1,false,true);
		  iPath = new JTextField();
		  iPathLabel = new JLabel(Loc.translate("grsimport.selector.caption.Path"));
		  iOK = new JButton(Loc.translate("grsimport.selector.caption.OK"));
		  iCancel = new JButton(Loc.translate("grsimport.selector.caption.Cancel"));
		  //Pijltje naar boven gemaakt
		  iUplevel = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
		  iOption = pOption;
		  
		  
		  // Test voor opstartlocatie
		  if(iModel.getOption("DestinationDir")!=null){
		  iCurLevel= (BG_TURL) iModel.getOption("DestinationDir");
		  } else{
		  // If this URL cannot be built, iCurLevel stays null and upLevel then returns empty
		  // without moving.
		  try{iCurLevel= new BG_TURL("file://"+ pModel.GetProxyProvider().GetHost());
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
		  }
		  
		  iOK.addActionListener(new buttonListener());
		  iCancel.addActionListener(new buttonListener());
		  iUplevel.addActionListener(new buttonListener());
		  iPathBrowser.addListener(new pathBrowserListener());
		  
		  
		  //Only jobfolders can be selected
		  iPathBrowser.setDirectoriesOnly(true);

		  // Disabling the toggle keeps the directories-only mode fixed for the user.
		  iPathBrowser.GetDirectoriesOnlyButton().setEnabled(false);
		  
		  
		  layoutonpanel();
		  
		  setResizable(false);
		  setSize(650,450);
		  
		  setTooltips();
	    }
	public void setTooltips(){
		iOK.setToolTipText(Loc.translate("grsimport.selector.caption.Confirm"));
		iCancel.setToolTipText(Loc.translate("grsimport.selector.caption.Leave"));
		
		iUplevel.setToolTipText(Loc.translate("grsimport.selector.caption.Go"));
	}
	// Constructor with BG_TURL as argument to get the right path in the filebrowser
	public GRSImport_TPathBrowser(BG_TURL pCurlevel, GRSImport_TModel pModel, String pOption){
		// Same as the first constructor, except that pCurlevel becomes the browser's starting
		// root. iCurLevel still comes from the model or the host, not from pCurlevel, and
		// setTooltips is not called.
		super(Loc.translate("grsimport.selector.caption.Dest"));
		iModel = pModel;
		iPathBrowser = new FS_TFileSelectorBox(pModel.GetProxyProvider(),pCurlevel,(byte)1,false,true);
		iPath = new JTextField();
		iPathLabel = new JLabel(Loc.translate("grsimport.selector.caption.Path"));
		iOK = new JButton(Loc.translate("grsimport.selector.caption.OK"));
		iCancel = new JButton(Loc.translate("grsimport.selector.caption.Cancel"));
		//Pijltje naar boven gemaakt
		iUplevel = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
		iOption = pOption;
		  
		  
		// Test voor opstartlocatie
		if(iModel.getOption("DestinationDir")!=null){
		iCurLevel= (BG_TURL) iModel.getOption("DestinationDir");
		} else{
		try{iCurLevel= new BG_TURL("file://"+ pModel.GetProxyProvider().GetHost());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		}
		  
		iOK.addActionListener(new buttonListener());
		iCancel.addActionListener(new buttonListener());
		iUplevel.addActionListener(new buttonListener());
		iPathBrowser.addListener(new pathBrowserListener());
		  
		  
		//Only jobfolders can be selected
		iPathBrowser.setDirectoriesOnly(true);
	 
		iPathBrowser.GetDirectoriesOnlyButton().setEnabled(false);
		  
		  
		layoutonpanel();
		  
		setResizable(false);
		setSize(650,450);
		  
	}
	
	//Layout on path browser panel
	public void layoutonpanel(){
		JPanel mainPathPanel= new JPanel();
		GridBagLayout mainPanelLayout= new GridBagLayout();
		mainPathPanel.setLayout(mainPanelLayout);
		
		GridBagConstraints cs = new GridBagConstraints();
		
		//Main panel component: FS_TFileSelectorBox
		cs.gridx =0;
		cs.gridy =0;
		cs.weighty = 4;
		cs.weightx=4;
		cs.fill= GridBagConstraints.BOTH;
		cs.anchor= GridBagConstraints.NORTHWEST;
		cs.insets= new Insets(5,5,5,5);
		// GridBagLayout stores a clone of cs here, so cs can be reused. The following add passes
		// null constraints, which leaves the stored ones in place, so this call must come before
		// add.
		mainPanelLayout.addLayoutComponent(iPathBrowser,cs);
		mainPathPanel.add(iPathBrowser);
		
		
		
		JPanel pathSelectionLJPanel= new JPanel();
		GridBagLayout pathSelectionLBagLayout= new GridBagLayout();
		pathSelectionLJPanel.setLayout(pathSelectionLBagLayout);
		
		GridBagConstraints cs1= new GridBagConstraints();
		
		//label on Path selector panel
		cs1.gridx = 0;
		cs1.gridy = 0;
		cs1.gridwidth=1;
		cs1.gridheight=1;
		cs1.weightx = 0;
		cs1.fill = GridBagConstraints.NONE;
		cs1.anchor = GridBagConstraints.NORTHWEST;
		cs1.insets= new Insets(5,5,5,5);
		pathSelectionLBagLayout.addLayoutComponent(iOK,cs1);
		pathSelectionLJPanel.add(iPathLabel);
		
		//text field on Path selector panel
		cs1.gridx=1;
		cs1.weightx=3;
		cs1.fill = GridBagConstraints.HORIZONTAL;
		pathSelectionLBagLayout.addLayoutComponent(iPath,cs1);
		pathSelectionLJPanel.add(iPath);
		
		//JPanel path selector
		cs.gridy = 1;
		// cs still carries gridx 0, the 5-pixel insets and the NORTHWEST anchor from the browser
		// row. Only the fields set here change.
		cs.gridwidth = 1;
		cs.gridheight=1;
		cs.weighty =0;
		cs.weightx=0;
		cs.fill=GridBagConstraints.HORIZONTAL;
		mainPanelLayout.addLayoutComponent(pathSelectionLJPanel,cs);
		mainPathPanel.add(pathSelectionLJPanel);
		
		//panel for buttons
		JPanel buttonPanel = new JPanel();
		// One row of three equal cells with a 5-pixel gap for OK, Cancel and up-level.
		GridLayout buttonPanelLayout= new GridLayout(1,3);
	
		buttonPanelLayout.setHgap(5);
		buttonPanel.setLayout(buttonPanelLayout);
		
		// OK takes Cancel's preferred size so both text buttons ask for the same size.
		Dimension dimensions= new Dimension(iCancel.getPreferredSize());
		
		iOK.setPreferredSize(dimensions);
		
		buttonPanel.add(iOK);
		buttonPanel.add(iCancel);
		//Pijltje naar boven
		buttonPanel.add(iUplevel);
		
		
		cs.gridx =0;
		// Rows 2 to 4 hold nothing and take no space, so the buttons sit directly under the path
		// row.
		cs.gridy=5;
		cs.fill= GridBagConstraints.NONE;
		mainPanelLayout.addLayoutComponent(buttonPanel,cs);
		mainPathPanel.add(buttonPanel);
		
		//add the paneltree to the frame
		getContentPane().add(mainPathPanel);
		
	}
	
	// This method sets the output path into the model
	public void setoutputpath(){
		// Needs at least one selected entry in the browser; the first one is stored as a BG_TURL
		// under iOption.
		BG_TURL stuff = iPathBrowser.getSelected().elementAt(0).GetURL();
		iModel.setOption(iOption, stuff);
	}
	
	// Method for up the folder tree
	private String upLevel(){
		// With no current level there is nothing to climb, and the caller gets an empty string.
		if (iCurLevel == null){
			return "";
		}
		String str = iCurLevel.toString();
		String parent="";
		int endindex = str.lastIndexOf("/");
		System.out.println(endindex);
		if (endindex!=7){
			
			parent = str.substring(0,endindex);
		
			//Create a BG-TURL out of the String
			try{
				// Hieronder implementatie als de filebrowser afkapt op de /root directory, wordt gezet op null en dan 
				//dus niet meer berekend
				if(parent.lastIndexOf("/")>6){
					iCurLevel = new BG_TURL(parent);		
				} else{
					iCurLevel = null;
				}
			}catch(Exception ex){
		 		ex.printStackTrace();
			}
			
		}
		return parent;
	}
	
} //class GRSImport_TPathBrowser
