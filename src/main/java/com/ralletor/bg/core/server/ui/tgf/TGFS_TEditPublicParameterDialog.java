package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * This class is the dialog allowing to modify a Public Parameter.
 */
@SuppressWarnings("serial")
public class TGFS_TEditPublicParameterDialog extends BG_TOptionDialog 
{

	 //
	 // Internals
	 //
	 /** The publishable option whose public parameter is edited */
	private TGFS_IPublishable iPublishable;
	/** The Public parameter being edited. 
	 * It is not modified until user commits the changes 
	 * (OK button pressed)*/
	private AT_TPublicParameter iPublicParameter;

	private TGFS_TPublicParameterPanel iPublicParameterPanel;

	/**
	 * The constructor.
	 * 
	 * @param pOwner
	 * @param pPublishable
	 */
   public TGFS_TEditPublicParameterDialog(Window pOwner, TGFS_IPublishable pPublishable) 
   {
      super(pOwner);
	  init(pPublishable);
   }

/**
    * Returns the publicParameter.
    * @return AT_TPublicParameter
    */
   public AT_TPublicParameter getPublicParameter() 
   {
      return iPublicParameter;
   }

   /**
    * Sets the publicParameter.
    * @param aPublicParameter The publicParameter to set
    */
   public void setPublicParameter(AT_TPublicParameter aPublicParameter) 
   {
	   // Use a clone of this parameter to avoid any possible corruption of original.
	   AT_TPublicParameter clone =
		   (AT_TPublicParameter)UTL_TObjectCopier.Copy(aPublicParameter);
	   // The field keeps the caller's instance and the panel edits a copy, so the original changes
	   // only in yes() and stays untouched on cancel.
	   iPublicParameter = aPublicParameter;
	   iPublicParameterPanel.setParameter(clone);
   }

   /**
    * Default action when OK button pressed.
    */
   public void yes() 
   {
	   // Make sure the parameter panel commits its edits to the underlying components before reading the parameter
	   BG_TSwingUtilities.commitWindow(this);

	   // Get the parameter from the panel and assign its content to the actual parameter
	   AT_TPublicParameter clone = iPublicParameterPanel.getParameter();
	   // The edited values are copied into the existing instance rather than replacing it, so
	   // everyone holding that reference sees them.
	   this.iPublicParameter.assign(clone);

	   // Proceed to default implementation
      super.yes();
   }

   /**
   * Common part of constructors
   */
	private void init(TGFS_IPublishable pPublishable)
	{
		setModal(true);
		setTitle(Loc.translate("tgf.tit.ModifyPublicParameter"));
		iPublishable = pPublishable;
	   	// The parameter is looked up in the publishable's model under its option name.
	   	iPublicParameter = iPublishable.getPublicParametersModel().getPublicParameter(iPublishable.getOptionName());

	   iPublicParameterPanel =
		   new TGFS_TPublicParameterPanel(null);
	   // Use a clone of this parameter to avoid any possible corruption in case of cancel
	   iPublicParameterPanel.setParameter((AT_TPublicParameter)UTL_TObjectCopier.Copy(iPublicParameter),iPublishable);
   
	   getYesButton().setVisible(true);
	   getCancelButton().setVisible(true);

	   //
	   // Every time extended panel size changes, dialog
	   // should be repacked to adapt and reposition accordingly
	   //
	   JPanel wholePanel = new JPanel()
	   {
		   // Every relayout request from the content also repacks the dialog.
		   public void revalidate()
		   {
			   super.revalidate();
			   repack();
		   }
	   };
	   wholePanel.setLayout(new BorderLayout());
	   wholePanel.add(iPublicParameterPanel,BorderLayout.CENTER);
	   setContent(wholePanel);
	   repack();
   }

   /**
    * The minimum size is cleared so that pack can also shrink the dialog. The packed size then
    * becomes the new minimum, so the user cannot shrink it below the content.
    */
   private void repack()
   {
	   // Temporarily reset minimum size constraint
	   this.setMinimumSize(null);
	   // Pack with possibly new size
	   this.pack();
	   //Reassign the current dialog size as a new minimum size constraint
	   this.setMinimumSize(this.getSize());
   }
}
