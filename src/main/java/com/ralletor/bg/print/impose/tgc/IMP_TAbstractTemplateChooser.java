/*
 * Builds a Swing panel for picking a template. The panel holds a combo box listing the templates a
 * template manager offers through a filter supplied by the subclass, and a Browse button that
 * opens a resource chooser dialog. Construction runs build, which gets the filter, creates the
 * manager, sets its mode and then creates the combo and the button; update then fills the list.
 * Selection changes from the combo, or from an approved dialog, reach the listeners added through
 * addActionListener. The dialog is created on the first Browse click and uses the same manager and
 * filter as the combo.
 */
package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;

/**
 * Abstract template chooser component can be used when creating a template chooser.
 *
 *
 */
public abstract class IMP_TAbstractTemplateChooser extends BG_TParameterBox {
	

    ///////////////////////////////// HELPER CLASSES ////////////////////////////////////

    private class AL1 implements ActionListener
    {
        /**
         * Relays combo box events to the registered listeners; the null check covers the case
         * where none has been added yet.
         */
        public void actionPerformed(ActionEvent e) {
            if (actionListener != null)
                actionListener.actionPerformed(e);
        }
    }


    private class BrowseListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            // The dialog starts at the combo's current item only when that item is a file
            // resource; other entries are not passed to it.
            GenChooser lFileChooser = getChooser();

            IResource lResource = (IResource)iCombo.getSelectedItem();
            if (lResource != null && lResource instanceof FileResource)
                lFileChooser.setSelectedFile(lResource);

            // A result of 0 means approval; any other result leaves the selection as it was and
            // notifies no one.
            int result = lFileChooser.showDialog(null, Loc.translate("imptgc.caption.SelectTemplate") );
            // 0: the dialog was approved
            if (result == 0)
            {
                // The chosen resource, or null if there is none, becomes the combo selection, and
                // the listeners then receive the button's event.
                IResource selectedFile = lFileChooser.getSelectedFile();
                if (selectedFile != null)
                    iCombo.setSelectedTemplate(selectedFile);
                else
                    iCombo.setSelectedTemplate(null);

                if (actionListener != null)
                    actionListener.actionPerformed(e);
            }
        }
    }

      ///////////////////////////////// ATTRIBUTES ////////////////////////////////////

		protected IMP_TTemplateFilter iFilter;
		/**
		 * Created in build; if its constructor or setMode throws, the exception is only printed
		 * and the combo is still built with this field.
		 */
		protected IMP_TTemplateMgr iMgr;

		//Widget Components for Filenames
		protected IMP_TTemplateComboBox iCombo;
		/**
		 * Stays null until getChooser runs on the first Browse click.
		 */
		private GenChooser iChooser;
		protected BG_TButton iBrowseButton;
		protected BrowseListener iBrowseListener;

		/**
		 * Head of an AWTEventMulticaster chain; it is null until a listener is added and becomes
		 * null again once every listener is removed.
		 */
		ActionListener actionListener = null;


      /////////////////////////// HELPER FUNCTION  ////////////////////////////////////
         public static IMP_TSpecialResource[] createSpecials()
        {
            // Returns the two shared special entries, Master first and then Auto, ready to pass to
            // a constructor as extra combo items.
            IMP_TSpecialResource[] lRc = new IMP_TSpecialResource[2];
            lRc[0] = IMP_TSpecialResource.getMasterResource();
            lRc[1] = IMP_TSpecialResource.getAutoResource();
            return lRc;
        }

         /////////////////////////// CONSTRUCTION  ////////////////////////////////////
		public IMP_TAbstractTemplateChooser()
		{
			// No mode and no special entries.
			this((String) null);
		}

		public IMP_TAbstractTemplateChooser(String mode)
		{
			this(new IMP_TSpecialResource[0], mode);
		}

		public IMP_TAbstractTemplateChooser(IMP_TSpecialResource[] specialResources)
		{
			this(specialResources, null);
		}

		public IMP_TAbstractTemplateChooser(IMP_TSpecialResource[] specialResources, String mode)
		{
			// build must come first because update works on the combo that build creates.
			build(specialResources, mode);
			update();
		}
		 

		private GenChooser getChooser()
		{
			if (iChooser == null)
			{
				// Passing the combo's manager and filter makes the dialog offer the same kind of
				// templates as the list.
				iChooser = new GenChooser(iMgr);
				iChooser.addChoosableFileFilter(iFilter);
			}
			return iChooser;
		}

      /////////////////////////// PUBLIC INTERFACE ////////////////////////////////////
		public void update()
		{
			// The dialog view is refreshed only if the dialog has been opened before; the combo
			// model is refreshed on every call.
			if (iChooser != null)
				iChooser.refreshFileSystemView();

			iCombo.update();
		}

		public void addActionListener(ActionListener listener)
		{
			actionListener = AWTEventMulticaster.add(actionListener, listener);
		}


		public void removeActionListener(ActionListener listener)
		{
			actionListener = AWTEventMulticaster.remove(actionListener, listener);
		}


 
		protected ResourceFilter getFilter()
		{
			return iFilter;
		}

		protected IMP_ITemplateMgr getTemplateMgr()
		{
			return iMgr;
		}

         public String getMode()
        {
            return iMgr.getMode();

        }

        /**
         * The boolean returned by the manager's changeMode decides whether update runs, so setting
         * the current mode again reloads nothing.
         */
        public void setMode(String pModeInfo)
        {
            // Only update when the mode has really changed
            boolean lModeHasChanged = iMgr.changeMode(pModeInfo);
            if (lModeHasChanged)
            {
                update();
            }
        }

        public IResource getTemplate()
        {
            return iCombo.getSelectedTemplate();
        }

        public void setTemplate(IResource pTemplate)
        {
            iCombo.setSelectedTemplate(pTemplate);
        }

		/*
		 * Supporting Disabling & Enabling
		 */
		 public void setEnabled(boolean pValue)
		 {

		   // Passes the state to the panel and to both child widgets, so the combo and the button
		   // follow the panel.
		   super.setEnabled(pValue);

		   iCombo.setEnabled(pValue);
		   iBrowseButton.setEnabled(pValue);
		 }

     ////////////////////////// PROTECTED INTERFACE: FOR SUBCLASSES ///////////////////////////


      protected abstract IMP_TTemplateFilter installFilter();

	  protected void build(IMP_TSpecialResource[] specialResources, String mode)
	  {
		  // This runs inside the superclass constructor, before the body of a subclass
		  // constructor, so the filter it returns cannot depend on fields that the body sets.
		  iFilter = installFilter();

		  try {
			iMgr = new IMP_TTemplateMgr();
			iMgr.setMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		  //Create the main combo and its listener
		  iCombo = new IMP_TTemplateComboBox(iMgr, iFilter, specialResources);
		  iCombo.addActionListener(new AL1());

		  // Create a Browse File Button
		  iBrowseButton = new BG_TButton(Loc.translate("applications.caption.Browse"));
		  iBrowseListener = new BrowseListener();
		  iBrowseButton .addActionListener(iBrowseListener );
		  iBrowseButton.setToolTipText(Loc.translate("applications.tooltip.Browse"));


		  // add the fixed components.
		  add(iCombo,"None");
		  // The glue between the combo and the button pushes the button to the far end of the box.
		  add(Box.createHorizontalGlue());
		  add(iBrowseButton);

	  }

     ////////////////////////// PROTECTED INTERFACE ///////////////////////////////////////

	 protected Vector<AT_TRestrictedValue> getRestrictedValues()
	{
		// One restricted value per combo entry; the combo box decides how each name and value is
		// formed.
		return iCombo.getRestrictedValues();

	}



}
