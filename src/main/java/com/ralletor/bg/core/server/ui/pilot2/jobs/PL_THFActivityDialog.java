/*
 * Lets the user start or stop hot folders, either for one chosen job or for all jobs, with iStart
 * picking the direction when the dialog is built. Build lays out a radio pair, a PL_TJSelector
 * combo backed by a PL_TJSelectorModel, and Select, Ok and Cancel buttons that all feed the inner
 * AL handler. On Ok, the job choice sends the selected job's URL to EnableSubHotFolders or
 * DisableSubHotFolders, and the other choice calls EnableAllHotFolders or DisableAllHotFolders. Ok
 * and Cancel both close the dialog by dispatching WINDOW_CLOSING, which with DISPOSE_ON_CLOSE ends
 * in dispose, where the content pane is freed and the model disposed.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to enable / disable hot folders
 */
public class PL_THFActivityDialog extends JDialog {

	/**
	 * Build puts both buttons in one ButtonGroup with iRJob selected. AL checks only
	 * iRJob.isSelected(), so any state where it is not selected means all jobs.
	 */
	JRadioButton iRAll, iRJob;
	/**
	 * Created in Build and shared by the combo, the selection listener and AL. dispose releases it
	 * and sets it to null.
	 */
	PL_TJSelectorModel iModel;
	
	/**
	 * True means enable and false means disable. It picks the title, the label text and which
	 * server methods AL calls.
	 */
	boolean iStart = false;
	
	public PL_THFActivityDialog (Frame pFrame, boolean pStart){
		super (pFrame);
		iStart = pStart;
		// Being modal, showing the dialog blocks its caller until the dialog is closed.
		setModal(true);
		if(iStart){
			setTitle(Loc.translate("p.title.starthfs"));
		}else{
			setTitle(Loc.translate("p.title.stophfs"));
		}
		// Build ends with pack(), so the dialog has its size before it is centered on the owner.
		Build (iStart);
		BGUtilities.setLocationCentered(pFrame, this);
		// Every WINDOW_CLOSING, whether from the title bar or from AL, ends in the overridden
		// dispose().
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Same as the Frame constructor, except the dialog is owned by and centered on another dialog.
	 */
	public PL_THFActivityDialog (Dialog pDialog, boolean pStart){
		super (pDialog);
		iStart = pStart;
		setModal(true);
		if(iStart){
			setTitle(Loc.translate("p.title.starthfs"));
		}else{
			setTitle(Loc.translate("p.title.stophfs"));
		}
		Build (iStart);
		BGUtilities.setLocationCentered(pDialog, this);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Nulling iModel after disposing it means a repeated dispose call skips the model.
	 */
	public void dispose() {
		BG_TFree.BGFree(getContentPane());

		if(iModel != null) {
			iModel.dispose();
		}
		iModel = null;
		
		super.dispose();
	}
	
	private void Build (boolean pStart) {
		
		JLabel lCat;
		if(pStart){
			lCat = new JLabel (Loc.translate("p.lab.start"));
		}else{
			lCat = new JLabel (Loc.translate("p.lab.stop"));	
		}
		
		iRJob = new JRadioButton (Loc.translate("p.lab.job"));
		iRJob.setFocusPainted(false);
		iRJob.setSelected(true);
		
		iRAll = new JRadioButton (Loc.translate("p.lab.alljobs"));
		iRAll.setFocusPainted(false);
		
		iModel = new PL_TJSelectorModel();
		
		// pOverview false leaves the overview entry out of the combo. The constructor registers
		// the combo on the model before init runs, so init and SelectLastUsedJob fill and select
		// the combo through those listeners.
		PL_TJSelector jSelector = new PL_TJSelector (iModel, false, false);		
		iModel.init(UserInfo.Who());
		iModel.SelectLastUsedJob();
		
		// Keeps the radio pair in step with the combo. Modes OM and CM (the overview and container
		// entries) select all jobs, and any other mode selects the single job.
		iModel.addSelectionListener(new PL_IJSelectorListener() {
			
			@Override
			public void selectionChanged(String pMode, String pJobID) {
				System.out.println("Mode: " + pMode);
				if(pMode.equals("OM") ||
				   pMode.equals("CM"))
				{
					iRAll.setSelected(true);
				}else
				{
					iRJob.setSelected(true);
				}
				
			}
		});
		
		// One handler serves all three buttons and switches on their action command strings.
		AL al = new AL();
		
		BG_TButton jSelect = new BG_TButton (Loc.translate("p.but.select"));
		jSelect.setActionCommand("Select");
		jSelect.addActionListener(al);
		
		ButtonGroup jGroup = new ButtonGroup();
		jGroup.add(iRJob);
		jGroup.add(iRAll);
		
		JButton jOk     = new BG_TButton(Loc.translate("pilot2.yesno.ok"));
		jOk.setActionCommand("Ok");
		jOk.addActionListener(al);
		JButton jCancel = new BG_TButton(Loc.translate("pilot2.yesno.cancel"));
		jCancel.setActionCommand("Cancel");
	
		jCancel.addActionListener(al);
		
		JPanel jButtonPanel = new JPanel (new GridLayout(1, 2, 5, 5));
		jButtonPanel.add(jOk);
		jButtonPanel.add(jCancel);
		
		// Grid rows: 0 is the label across three columns, 1 is the job radio, combo and Select
		// button, 2 is the all-jobs radio, 3 is a separator, and 4 is the Ok/Cancel panel anchored
		// right.
		JPanel jMain = new JPanel (new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets  = new Insets(0, 0, 0, 0);
		gbc.anchor  = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		jMain.add(lCat, gbc);
		gbc.gridwidth = 1;
		// The same insets object is changed in place between adds. GridBagLayout clones the
		// constraints on each add, so components already added keep their values.
		gbc.insets.left = 8;
		gbc.insets.top = 6;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor  = GridBagConstraints.WEST;
		jMain.add(iRJob, gbc);
		gbc.gridy = 2;
		gbc.gridwidth = 3;
		jMain.add(iRAll, gbc);
		gbc.insets.left = 5;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		jMain.add(jSelector, gbc);
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		jMain.add(jSelect, gbc);
		gbc.anchor  = GridBagConstraints.NORTHWEST;
		gbc.gridy = 3;
		gbc.gridx = 0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		jMain.add(new JSeparator(), gbc);
		gbc.gridy = 4;
		gbc.anchor  = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		jMain.add(jButtonPanel, gbc);
		
		jMain.setBorder(new EmptyBorder(8, 8, 8, 8));
		setContentPane(jMain);
		
		pack();
		
		
	}
	
	class AL implements ActionListener{

	
		public void actionPerformed (ActionEvent e) {
			String jCmd = e.getActionCommand();
			// The busy cursor stays on while the selection dialog is open. A null result leaves
			// both the model and the radios unchanged.
			if("Select".equals(jCmd)) {
				BGUtilities.setGlobalBusyOn(getContentPane());
				PL_TSelectionDialog jDialog = new PL_TSelectionDialog (PL_THFActivityDialog.this);
				jDialog.showDialog();
				PL_TJobElement jJob = jDialog.GetSelectedJob();
				if(jJob != null){
					iModel.SelectJob(jJob.GetWrapper().getJID(), jJob.getName(), jJob.GetWrapper().getLocationCategory());
					iRJob.setSelected(true);
				}
				BGUtilities.setGlobalBusyOff(getContentPane());
			} else if("Ok".equals(jCmd)) {
				// get job ID and name
				if(iRJob.isSelected()){
					// The array holds the job ID at [0] and the job name at [1]; the name is used
					// in error messages.
					String[] jJobInfo = iModel.GetSelectedJob();
					if(jJobInfo != null)
					{
						String jJID = jJobInfo[0];
						if(jJID != null){
							if(iStart){
								try{
									System.out.println("Job selected: " + jJID);
									// The job ID is resolved to its URL through the job server,
									// and hot folders are then switched under that parent job.
									BG_TURL jParentJob = Finder.getJobServer().GetJob(jJID).getUrl();
									System.out.println ("Stop or start for job: " + jParentJob.toString2());
		
									Finder.getHotFolderServer().EnableSubHotFolders(jParentJob);
								}catch(Exception ex){
									ex.printStackTrace();
		
									Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.ACTIVATE", jJobInfo[1], ex.getMessage()), ex);
								}
							}else{
								try{
		
									Finder.getHotFolderServer().DisableSubHotFolders(Finder.getJobServer().GetJob(jJID).getUrl());
								}catch(Exception ex){
									ex.printStackTrace();
		
									Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.DEACTIVATE", jJobInfo[1], ex.getMessage()), ex);
								}
							}
						}else
						{
							// A selection with a null ID is reported using its name.
							Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.SELECTJOB", jJobInfo[1]));
						}
					}else{
						// No selection at all is reported with the literal text "null".
						Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.SELECTJOB", "null"));
					}
				}else{
					if(iStart){
						try{

							Finder.getHotFolderServer().EnableAllHotFolders();
						}catch(Exception ex){
							ex.printStackTrace();
							
							Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.ACTIVATEALL", ex.getMessage()), ex);
						}
					}else{
						try{

							Finder.getHotFolderServer().DisableAllHotFolders();
						}catch(Exception ex){
							ex.printStackTrace();

							Msg.error(PL_THFActivityDialog.this, Loc.translate("p.err.DEACTIVATEALL", ex.getMessage()), ex);
						}
					}	
				}
				// The dialog closes after Ok whether or not the server call succeeded.
				dispatchEvent(new WindowEvent(PL_THFActivityDialog.this, WindowEvent.WINDOW_CLOSING));
			}else if("Cancel".equals(jCmd)) {
				dispatchEvent(new WindowEvent(PL_THFActivityDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		}
	}
}
