/*
 * Provides an icon action that opens a modal dialog for editing a task's launch options: priority,
 * an annotation text and, when enabled, launching one task per file. The dialog copies six named
 * options from the caller's model into a private Hashtable-backed model and binds its widgets to
 * that copy. It copies the six options back only when the user confirms with Yes, so cancelling
 * leaves the caller's model untouched. setShowLaunchOneTaskPerFileOption affects only dialogs
 * built after it is called, because the flag is read while the dialog's panel is built.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

//##############################################################################################################
//###############                            TGFS_TAnnotation                            #######################
//##############################################################################################################
//
class TGFS_TAnnotation extends AbstractAction implements BG_IFreeable {
	/**
	 * Caller-owned options model that each dialog reads on open and writes on Yes; cleared by
	 * BGFree.
	 */
	private TGFS_ITaskLaunchOptionsModel	iModel;
	/**
	 * Read in BuildPanel; when false, the one-task-per-file checkbox is still built and bound, but
	 * its panel is hidden.
	 */
	private boolean						iShowLaunchOneTaskPerFileOption = false;
	

	/**
	 * Scratch options store for the dialog, exposing one map through both the launch-options and
	 * the generic options interfaces so the priority panel and the checkbox can share it.
	 */
	private class TGFS_TTaskOptionsModel implements TGFS_ITaskLaunchOptionsModel, TGF_IOptions {
		private Hashtable iOptions = new Hashtable(5);	

		/**
		 * @see TGFS_ITaskLaunchOptionsModel#GetLaunchOption(String)
		 */
		public Object GetLaunchOption(String aOptionName) {
			return iOptions.get(aOptionName);
		}

		/**
		 * @see TGFS_ITaskLaunchOptionsModel#SetLaunchOption(String,Object)
		 */
		public void SetLaunchOption(String aOptionName, Object aValue) {
			// A null value removes the key because Hashtable rejects null values; so pumping an
			// option the source lacks, such as a missing hold, deletes that option from the
			// destination instead of failing.
			if (aValue != null) {
				iOptions.put(aOptionName, aValue);
			}
			else {
				iOptions.remove(aOptionName);
			}
		}

		/**
		 * @see TGF_IOptions#getOption(String)
		 */
		public Object getOption(String aOptionName) {
			return GetLaunchOption(aOptionName);
		}

		/**
		 * @see TGF_IOptions#setOption(String,Object)
		 */
		public Object setOption(String aOptionName, Object aValue) {
			// Returns the value that was replaced, or null if the option was absent.
			Object old = GetLaunchOption(aOptionName);
			SetLaunchOption(aOptionName, aValue);
			return old;
		}

		/**
		 * @see TGF_IOptions#getPublicParametersModel()
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return null;
		}
	}
	
	
	
	//!#########   TGFS_TAnnotationDialog
	private class TGFS_TAnnotationDialog extends BG_TOptionDialog implements BG_IFreeable {
		private JTextArea                 iAnnotationArea;
		private TGFS_ITaskLaunchOptionsModel iTgtModel;
		/**
		 * Working copy edited by the widgets; it is discarded unless yes pumps it into iTgtModel.
		 */
		private TGFS_ITaskLaunchOptionsModel iTmpModel;
		private TGFS_TPriorityPanel2      iPrioPanel;
		private JPanel                    iLaunchOneTaskPerFilePanel;
		private TGC_TCheckBox             iLaunchOneTaskPerFileOption;
		
		TGFS_TAnnotationDialog(Frame aParent,TGFS_ITaskLaunchOptionsModel aModel) {
			super(aParent);
			// Modal, so setVisible in actionPerformed blocks until the dialog closes.
			setModal(true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			iTgtModel=aModel;
			iTmpModel=new TGFS_TTaskOptionsModel();
			// Copies before BuildPanel so the priority panel and checkbox are bound to a model
			// that already holds the caller's values; the widgets themselves are filled from it
			// later, in Recall.
			Pump(iTgtModel,iTmpModel);
			setContent(BuildPanel());
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setLocationRelativeTo(null);
		}

		
		private JPanel BuildPanel() {
			iAnnotationArea=new JTextArea(8,40);
			iAnnotationArea.setLineWrap(true);
			iAnnotationArea.setWrapStyleWord(true);
			iAnnotationArea.setOpaque(false);
			JScrollPane sp=new JScrollPane(iAnnotationArea);
			sp.setOpaque(false);
			sp.getViewport().setOpaque(false);			
			// The viewport border supplies padding and paints the note background; the text area,
			// viewport and scroll pane are non-opaque so that background shows through behind the
			// text.
			sp.setViewportBorder(new NoteBorder(getContentInsets()));
			sp.setBorder(new MatteBorder(1,1,1,1,BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR));
			
			JLabel ann_lab=new JLabel(Loc.translate("tgf.cap.annot"),BG_TImageIcon.LoadImageFor("annotation_s"),JLabel.LEFT);
			ann_lab.setHorizontalTextPosition(JLabel.RIGHT);
			iPrioPanel=new TGFS_TPriorityPanel2(iTmpModel,false);
			iLaunchOneTaskPerFilePanel=new JPanel(new GridBagLayout());
			if(!iShowLaunchOneTaskPerFileOption) {
				iLaunchOneTaskPerFilePanel.setVisible(false);
			}
			// The cast holds because the constructor always creates iTmpModel as a
			// TGFS_TTaskOptionsModel; the checkbox is tied to the launchOneTaskPerFile option key.
			iLaunchOneTaskPerFileOption=new TGC_TCheckBox(
				(TGFS_TTaskOptionsModel) iTmpModel,
				 Loc.translate("tgf.bswfedit.to.launchsepwfs"),
	             "launchOneTaskPerFile");
			iLaunchOneTaskPerFileOption.setBorder(null);
			GridBagConstraints gbc= new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx=1.0;
			iLaunchOneTaskPerFilePanel.add(iLaunchOneTaskPerFileOption,gbc);
			
			//Priority at top
			GridBagConstraints gc=new GridBagConstraints();
			// Rows are priority (0), the one-task-per-file panel (1), a 5-pixel strut (2), the
			// annotation label (3) and the scrolling text area (4), which alone has vertical
			// weight and so takes any extra height.
			JPanel p = new JPanel(new GridBagLayout());
			gc.anchor = GridBagConstraints.WEST;
			gc.gridx=0;
			gc.gridy=0;
			gc.weightx=1.0;
			gc.fill=GridBagConstraints.HORIZONTAL;
			p.add(iPrioPanel,gc);
			
			// gc is reused for the later rows, so each add inherits the anchor, fill and insets
			// set for earlier rows unless they are changed before it.
			gc.fill=GridBagConstraints.NONE;
			gc.weightx=0.0;
			gc.insets.top=4;
			gc.gridy=3;
			p.add(ann_lab,gc);
			gc.anchor = GridBagConstraints.EAST;
			gc.fill=GridBagConstraints.HORIZONTAL;			
			gc.insets.top=6;
			gc.insets.bottom=4;
			gc.gridy=2;
			p.add(Box.createVerticalStrut(5),gc);
			gc.gridy=4;
			gc.weightx=1.0;
			gc.weighty=1.0;
			gc.insets.top=2;
			gc.insets.bottom=0;
			gc.fill=GridBagConstraints.BOTH;
			p.add(sp,gc);
			
			GridBagConstraints gbc2= new GridBagConstraints();
			gbc2.gridx=0;
			gbc2.gridy=1;
			gbc2.insets.top=6;
			gbc2.weightx=1.0;
	        gbc2.fill= GridBagConstraints.HORIZONTAL;
			p.add(iLaunchOneTaskPerFilePanel,gbc2);
			return p;
		}
		
		/**
		 * Loads the working model into the widgets and must run after construction and before the
		 * dialog is shown; a missing annotation is shown as empty text.
		 */
		void Recall() {
			iPrioPanel.Recall();
			iLaunchOneTaskPerFileOption.update();
			String ann=(String)iTmpModel.GetLaunchOption("annotation");
			iAnnotationArea.setText(ann!=null ? ann : "");
			iAnnotationArea.requestFocus();
		}
		
		/**
		 * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
		 */
		public void yes() {
			iPrioPanel.launch();
			// Order matters: the priority panel writes into the working model first, then the
			// annotation is stored, and only then is everything pumped to the caller's model. An
			// empty text area stores an empty string rather than removing the option.
			iTmpModel.SetLaunchOption("annotation",iAnnotationArea.getText());
			Pump(iTmpModel,iTgtModel);
			super.yes();
		}		

		/**
		 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
		 */
		public void BGFree() {
			iAnnotationArea=null;
			iTgtModel=iTmpModel=null;
		}	
		
	}
	



	//!######### custom border
	
	private class NoteBorder implements Border {
		private Insets mInsets;
		public NoteBorder(Insets insets) {		  
		  mInsets = insets;
		}
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		  // Fills the whole border rectangle, not just the inset strips, with a vertical gradient
		  // between two fixed colors running over the given height; drawing uses a copy of the
		  // Graphics that is disposed afterwards.
		  Paint mPaint= new GradientPaint(0,0,new Color(252,252,204),0,height,new Color(242,237,171));
		  Graphics2D g2d = (Graphics2D)g.create();
		  g2d.setPaint(mPaint);
		  g2d.fillRect(x,y,width,height);
		  g2d.dispose();
		}
		public Insets getBorderInsets(Component c) {
		  return mInsets;
		}
		public boolean isBorderOpaque() {
		  return true;
		}
	}
	
	//!#################  Constructor
	
	TGFS_TAnnotation(TGFS_ITaskLaunchOptionsModel aModel) {
		// The action has no text name, only an icon, with the tooltip set as its short
		// description.
		super(null,BG_TImageIcon.LoadImageFor("annotation"));
		putValue(SHORT_DESCRIPTION ,Loc.translate("tgf.tooltip.AddAnnotationToTask"));		
		iModel=aModel;
	}
	
	
	/**
	 * @see javax.swing.AbstractAction#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent aE) {		
		// The event source must be a JComponent, since it is cast to find the owning frame.
		TGFS_TAnnotationDialog dia= new TGFS_TAnnotationDialog(BGUtilities.FrameForComponent((JComponent)aE.getSource()), iModel);
		dia.setTitle(Loc.translate("tgf.cap.taskopt"));
		dia.Recall();
		dia.setVisible(true);
		// Runs only after the modal dialog has closed, dropping the dialog's references to both
		// models.
		dia.BGFree();
	}
	
	
	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree() {
		iModel=null;
	}
	
	void setShowLaunchOneTaskPerFileOption( boolean aShow ) {
		iShowLaunchOneTaskPerFileOption=aShow;
	}
	
	/**
	 * Copies exactly these six option keys; other options in the source are not transferred, and a
	 * key absent from the source is removed from the destination.
	 */
	private static void Pump(TGFS_ITaskLaunchOptionsModel aSrc,TGFS_ITaskLaunchOptionsModel anDest) {
		anDest.SetLaunchOption("priority",aSrc.GetLaunchOption("priority"));
		anDest.SetLaunchOption("annotation",aSrc.GetLaunchOption("annotation"));		
		anDest.SetLaunchOption("hold",aSrc.GetLaunchOption("hold"));
		anDest.SetLaunchOption("holdU",aSrc.GetLaunchOption("holdU"));
		anDest.SetLaunchOption("holdURef",aSrc.GetLaunchOption("holdURef"));
		anDest.SetLaunchOption("launchOneTaskPerFile",aSrc.GetLaunchOption("launchOneTaskPerFile"));
	}
}
