/*
 * A Swing panel that pairs a template combo box with a Browse button, and lets subclasses choose
 * which templates are offered by supplying the filter through installFilter. Construction runs
 * build and then update: build creates the filter, a template manager set to the requested mode,
 * the combo box over both, and the button. Selection events from the combo box and approved browse
 * dialogs are both passed on to the listeners registered with addActionListener. The file dialog
 * is created on the first browse, with the same manager and filter, and is reused after that.
 */
package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class IMP_TAbstractTemplateChooser extends JPanel {

	protected IMP_TTemplateFilter 	iFilter;
	protected IMP_TTemplateMgr 		iMgr;
	protected IMP_TTemplateComboBox iCombo;

	private GenChooser 				iChooser;
	protected JButton 				iBrowseButton;
	protected BrowseListener 		iBrowseListener;
	ActionListener 					actionListener = null;

	
	/**
	 * Returns a new two-element array that holds the shared Master and Auto instances in that
	 * order, ready to pass to a constructor that takes special resources.
	 */
	public static IMP_TSpecialResource[] createSpecials()
		{
		IMP_TSpecialResource[] specials = 
			new IMP_TSpecialResource[2];
		specials[0] = 
			IMP_TSpecialResource.getMasterResource(); 
		specials[1] = 
			IMP_TSpecialResource.getAutoResource();
		return specials;
		}
	
	/**
	 * A null mode reaches the manager's changeMode, which treats null as the PDF mode.
	 */
	public IMP_TAbstractTemplateChooser()
		{
		this((String) null);
		}	

	public IMP_TAbstractTemplateChooser(String mode)
		{
		this(new IMP_TSpecialResource[]{ }, mode);
		}

	public IMP_TAbstractTemplateChooser(
		IMP_TSpecialResource[] specialResources)
		{
		this(specialResources, null);
		}
	
	public IMP_TAbstractTemplateChooser(
		IMP_TSpecialResource[] specialResources, 
		String mode)
		{
		// build must run before update, because update calls iCombo, which build creates.
		// installFilter is called from here, so it runs before the subclass's own field
		// initializers.
		super(new BorderLayout(6, 0));
		build(specialResources, mode);
		update();
		}
	
	/**
	 * The dialog is built once and then reused. Until a browse happens, update has no dialog to
	 * refresh.
	 */
	private GenChooser getChooser() {
		if(iChooser == null) {
			iChooser = new GenChooser(iMgr);
			iChooser.addChoosableFileFilter(iFilter);
		}
		return iChooser;
	}

	public void update() {
		if(iChooser != null) {
			iChooser.refreshFileSystemView();
		}
		iCombo.update();
	}
	
	/**
	 * AWTEventMulticaster chains the listeners into a single object, so actionListener stays null
	 * until the first listener is added.
	 */
	public void addActionListener(ActionListener l) {
		actionListener = 
			AWTEventMulticaster.add(actionListener, l);
	}
	
	public void removeActionListener(ActionListener l) {
		actionListener = 
			AWTEventMulticaster.remove(actionListener, l);
	}
		
	protected ResourceFilter getFilter() {
		return iFilter;
	}

	protected IMP_ITemplateMgr getTemplateMgr() {
		return iMgr;
	}

	public String getMode()	{
		return iMgr.getMode();
	}
	
	public void setMode(String mode) {
		// The refresh happens only when changeMode reports that the mode actually changed. Setting
		// the current mode again does nothing.
		if(iMgr.changeMode(mode)) {
			update();
		}
	}

	public IResource getTemplate() {
		return iCombo.getSelectedTemplate();
	}
	
	public void setTemplate(IResource templateFile) {
		iCombo.setSelectedTemplate(
			templateFile);
	}

	public void setEnabled(boolean enabled)	{
		super.setEnabled(enabled);
		iCombo.setEnabled(enabled);
		iBrowseButton.setEnabled(enabled);
	}
			
/**
 * 	A method to install a filter, which is task specific. 
 * 	Every class that inherits from this abstract class 
 * 	must provide its own. */
	protected abstract IMP_TTemplateFilter installFilter();

	/**
	 * If the manager's constructor throws, the error is printed and iMgr is still passed to the
	 * combo box, so the panel is built in any case.
	 */
	protected void build(
		IMP_TSpecialResource[] specialResources, 
		String mode) 
	{
		iFilter 
			= installFilter();
		
		try {
			iMgr = new IMP_TTemplateMgr();
			iMgr.setMode(mode);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		iCombo 
			= new IMP_TTemplateComboBox(
				iMgr, 
				iFilter,
				specialResources);
		// Combo box events go through ActionRelay, so outside listeners see the combo box's own
		// ActionEvent.
		iCombo.addActionListener(
			new ActionRelay());

		iBrowseButton 
			= new JButton(
				Loc.translate(
					"applications.caption.Browse") 
				+ "...");
		iBrowseListener 
			= new BrowseListener();
		iBrowseButton.addActionListener(
			iBrowseListener);
		iBrowseButton.setToolTipText(
			Loc.translate(	
				"applications.tooltip.Browse"));
		
		// The combo box takes the spare width, and the button keeps its preferred size on the
		// right, with the 6-pixel gap set in the constructor.
		add(BorderLayout.CENTER, iCombo);
		add(BorderLayout.EAST, iBrowseButton);
		}

	protected Vector<AT_TRestrictedValue> 
		getRestrictedValues()
		{
		return iCombo.getRestrictedValues();
		}

	private class ActionRelay 
		implements ActionListener
		{
		public void 
			actionPerformed(ActionEvent e)
				{
				// actionListener is read when each event arrives, so listeners added after
				// construction are included.
				if (actionListener != null) 
					{
					actionListener.actionPerformed(e);
					}
				}
		}	
	
	private class BrowseListener
		implements ActionListener
		{
		public void 
			actionPerformed(ActionEvent e)
				{
				
				GenChooser chooser = getChooser();
				
				// Only file entries are preselected in the dialog. Special entries such as Master
				// or Auto have no file to show.
				IResource currentFile = (IResource) iCombo.getSelectedItem();
				if(currentFile != null
				&& currentFile instanceof FileResource) {
					chooser.setSelectedFile(currentFile);
				}
				
				int returnVal 
					= chooser.showDialog(
						null, 
						Loc.translate(
							"imptgc.caption.SelectTemplate"));
	        
				// 0 means the dialog was approved
				if (returnVal 
				 == 0) 
				 	{
					// An approved dialog with no file clears the combo box selection instead of
					// leaving the old one.
					IResource file 
						= chooser.getSelectedFile();					
					if (file != null) 
						{
						iCombo.setSelectedTemplate(file);
						}
					else 
						{
						iCombo.setSelectedTemplate(null);
						}
	                	                                
					if (actionListener != null) 
						{
						// Listeners receive the Browse button's event, not an event from the combo
						// box.
						actionListener.actionPerformed(e);
						}
				 	}
		    	}		
		}
}
