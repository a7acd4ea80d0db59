/*
 * Builds the "general" page of a press-sync setup dialog on a single GridBagLayout and works in
 * one of two modes. When no setup is passed, it shows only the curve set's name and an editable
 * description, then returns early. Otherwise initComponents first creates the target-profile row,
 * the measurement-mode combo and the targets overview, and the constructor then places them in
 * rows. Picking a profile writes it to the setup at once, fires a "TargetProfileChanged" property
 * change and refreshes the label, the info button and the targets list. The three target-viewer
 * callbacks only refresh that list, and callers read the edited description back through
 * getAnnotation.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

class PS_SetupDialog_GeneralPanel extends JPanel implements  PS_TargetsViewer
{
	/**
	 * Shown as the profile label when the setup has no target profile. A picked profile with this
	 * name, compared ignoring case, clears the profile instead of being stored.
	 */
	static final String sNoTargetProfile = "<none>";

	private PS_TDocument					mParentDoc;
	private PSC_ISetup						mSetup;
	private int								mFlexiblePressSyncMode;
	
	private JTextArea						mAnnotation;
	private JComboBox<PSC_ISetup.EMeasurementMode>	mMeasurementModeCombo;
	/**
	 * When true, the description, the profile select button and the measurement combo are
	 * disabled; the other controls are disabled in every mode.
	 */
	private boolean							mReadOnly;

	private JTextArea								mTargetProfileLabel;
	private PS_TargetsOverviewPanel	mTargetList;
	private JButton									mTargetProfileSelectBtn;
	private JButton									mTargetProfileInfoBtn;
	
	/**
	 * @param pSetup If {@code null} this means we are in CurveSet editing
	 */
	public PS_SetupDialog_GeneralPanel (PS_TDocument pParentDoc, PSC_ISetup pSetup, boolean pReadOnly)
	{
		mParentDoc = pParentDoc;
		mReadOnly = pReadOnly;
		mSetup = pSetup;
		
		// Construct dialog
		//--------------------------------
		setOpaque (false);
		setBorder (new EmptyBorder (10, 10, 10, 10));

		setLayout (new GridBagLayout ());
		// One constraints object is reused for every row, so any field a section does not reset
		// carries over from the row before; weightx and weighty stay 0 until the final filler row.
		GridBagConstraints	cst = new GridBagConstraints ();

		// Curvesetname
		//--------------------------------
		cst.gridx = 0;
		cst.gridy = 0;
		cst.gridwidth = 1;
		cst.anchor = GridBagConstraints.LINE_START;
		cst.fill = GridBagConstraints.NONE;
		cst.insets.left = 0;
		add (new JLabel (Loc.translate ("dgceditor.prsync.setup.general.curvesetname")), cst);
		
		cst.gridx++;
		cst.insets.left = 5;
		cst.gridwidth = GridBagConstraints.REMAINDER;
		// The name is read once at construction; nothing in this panel updates the label
		// afterwards.
		JLabel	lbl = new JLabel (mParentDoc.getCurveSet().GetName());
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		add (lbl, cst);

		// Description
		//--------------------------------
		if (mSetup == null)
		{
			// Curve-set mode shows only the name and description rows, so the profile, combo and
			// targets fields stay null.
			cst.gridx = 0;
			cst.gridy++;
			cst.gridwidth = 1;
			cst.anchor = GridBagConstraints.LINE_START;
			cst.fill = GridBagConstraints.NONE;
			add (new JLabel (Loc.translate ("dgceditor.prsync.setup.general.description")), cst);
		
			cst.gridx = 0;
			cst.gridy++;
			cst.gridwidth = GridBagConstraints.REMAINDER;
			cst.anchor = GridBagConstraints.NORTHWEST;
			cst.fill = GridBagConstraints.BOTH;
			cst.insets.left = 0;	// Allow layout to indent this one
			cst.insets.top = 5;
	
			mAnnotation = new JTextArea ();
			mAnnotation.setRows (3);
			mAnnotation.setBackground (Color.white);
			mAnnotation.setMargin (new Insets (0, 2, 0, 0));
			mAnnotation.setLineWrap (true);
			mAnnotation.setEnabled (!mReadOnly);
			mAnnotation.setText (mParentDoc.getCurveSet ().GetAnnotation ());
			mAnnotation.setCaretPosition (0);
			
			JScrollPane	scroller = new JScrollPane (mAnnotation);
			add (scroller, cst);
			
			// Returning here skips initComponents, which is why updateTargetsList has to check
			// mTargetList for null.
			return;	
		}

		// Normal editing
		//--------------------------------
		initComponents();
		
		// Target profile
		//--------------------------------------------------
		cst.gridx = 0;
		cst.gridy++;
		cst.gridwidth = 1;
		cst.anchor = GridBagConstraints.LINE_START;
		cst.insets.left = 0;
		cst.insets.top = 8;
		add (new JLabel (Loc.translate ("dgceditor.prsync.setup.general.targetprofilelabel")), cst);

		cst.gridx++;
		cst.insets.left = 5;
		// The profile row uses four columns: caption at 0, name at 1, select button at 2 and info
		// button at 3, which takes the rest of the row.
		add (mTargetProfileLabel, cst);
		cst.gridx = 2;
		cst.insets.left = 5;
		add (mTargetProfileSelectBtn, cst);
		cst.gridx++;
		cst.insets.left = 10;
		cst.gridwidth = GridBagConstraints.REMAINDER;
		add (mTargetProfileInfoBtn, cst);
		
		// Measurement mode
		cst.gridx = 0;
		cst.gridy++;
		cst.gridwidth = 1;
		cst.anchor = GridBagConstraints.LINE_START;
		cst.insets.left = 0;
		cst.insets.top = 4;
		add (new JLabel (Loc.translate ("dgceditor.prsync.setup.general.measurementMode")+":"), cst);
		
		cst.gridx++;
		cst.insets.left = 5;
		cst.gridwidth = GridBagConstraints.REMAINDER;
		add (mMeasurementModeCombo, cst);

		// Targets  
		//--------------------------------------------------
		cst.gridx = 0;
		cst.gridy++;
		cst.gridwidth = GridBagConstraints.REMAINDER;
		cst.anchor = GridBagConstraints.NORTHWEST;
		cst.fill = GridBagConstraints.BOTH;
		cst.insets.left = 0;	// Allow layout to indent this one
		cst.insets.top = 15;

		mTargetList.setBorder (new EmptyBorder (5, 5, 5, 5));
		JScrollPane	scroller1 = new JScrollPane (mTargetList);
		
		// The targets list sits inside a scroller inside a collapsible section, so a long list
		// scrolls instead of stretching the dialog.
		ExpandingPanel	ep1 = new ExpandingPanel (
				Loc.translate ("dgceditor.prsync.setup.general.TargetsListLabel"),	
				scroller1, true, true, false);
		add (ep1, cst);

		// Description
		//--------------------------------
		cst.gridx = 0;
		cst.gridy++;
		cst.gridwidth = GridBagConstraints.REMAINDER;
		cst.anchor = GridBagConstraints.NORTHWEST;
		cst.fill = GridBagConstraints.BOTH;
		cst.insets.left = 0;	// Allow layout to indent this one
		cst.insets.top = 15;

		mAnnotation = new JTextArea ();
		mAnnotation.setRows (3);
		mAnnotation.setBackground (Color.white);
		mAnnotation.setMargin (new Insets (0, 2, 0, 0));
		mAnnotation.setLineWrap (true);
		mAnnotation.setEnabled (!mReadOnly);
		mAnnotation.setText (mParentDoc.getCurveSet ().GetAnnotation ());
		mAnnotation.setCaretPosition (0);
		
		JScrollPane	scroller2 = new JScrollPane (mAnnotation);
		
		ExpandingPanel	ep2 = new ExpandingPanel (
				Loc.translate ("dgceditor.prsync.setup.general.description"),	
				scroller2, true, true, false);
		add (ep2, cst);
		
		// This empty label is the only component with weight, so it takes all extra space and
		// keeps the rows above packed at the top-left.
		cst.gridx = 0;
		cst.gridy++;
		cst.weightx = 1;
		cst.weighty = 1;
		add (new JLabel (""), cst);
	}
	
	/**
	 * Needs a non-null mSetup because it reads the measurement mode and builds the targets panel
	 * from it. It must run before the constructor adds these components, and it ends with
	 * updatePanelForCurrentProfile, which uses the label and info button created above it.
	 */
	public void initComponents()
	{
		// Targets list
		//--------------------------------------------------
		mTargetList = new PS_TargetsOverviewPanel (mParentDoc.getCMSProxy(), mSetup);
		mTargetList.setEnabled (false);
		
		// Target profile
		//--------------------------------------------------
		mTargetProfileLabel = new JTextArea (1, 20);
		mTargetProfileLabel.setEnabled (false);
		
		mTargetProfileSelectBtn = new JButton (Loc.translate ("dgceditor.prsync.setup.general.selectProfile"));
		mTargetProfileSelectBtn.setEnabled (!mReadOnly);
		mTargetProfileSelectBtn.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent ev)
			{
				// Prepare target profile selection dialog
				String			currentTPName = mSetup.getTargetProfileName();
				Frame			ancestor = JOptionPane.getFrameForComponent (PS_SetupDialog_GeneralPanel.this);
				PS_TProfilePickerDialog	profilePickerDlg =
						new PS_TProfilePickerDialog (ancestor, mSetup, currentTPName);

				// Bring up dialog
				profilePickerDlg.setModal (true);
				profilePickerDlg.setVisible (true);
				
				PS_TDataFile	profile = null;
				// Any answer other than YES leaves profile null, so the setup, the label and
				// listeners are left unchanged.
				if (profilePickerDlg.getOption() == BG_TOptionPane.Option.YES)
					profile = profilePickerDlg.getPickedProfile();
				
				if (profile != null)
				{
					String	newTPName = profile.getDataFileName();
					
					// Assign target profile to setup
					try
					{
						if (newTPName.equalsIgnoreCase (sNoTargetProfile))
							mSetup.setTargetProfileName (null);
						else mSetup.setTargetProfileName (newTPName);
					} catch (PSC_TCurveSet.CPressSyncCalc_Exception excpt)
					{
						String msg = Loc.translate ("dgceditor.resource.ERR_COULDNOTSETPROFILETARGET",
								newTPName.toString());
						// A negative result from the message helper aborts without notifying or
						// refreshing; any other result falls through to the code below.
						if (PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, excpt, PS_SetupDialog_GeneralPanel.this, msg) < 0)
							return;
					}

					firePropertyChange ("TargetProfileChanged", currentTPName, newTPName);
					
					updatePanelForCurrentProfile ();
				}
			}			
		});
		
		mTargetProfileInfoBtn = new JButton();
		mTargetProfileInfoBtn.setIcon (new BG_TImageIcon ("info_14x14"));
		mTargetProfileInfoBtn.setContentAreaFilled (false);
		mTargetProfileInfoBtn.setBorder (null);
		mTargetProfileInfoBtn.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Also guards against a click in curve-set mode, where there is no setup.
				if ( mSetup == null )
					return;
				
				String	profileName = mSetup.getTargetProfileName();
				if (profileName == null)
					return;		// This button should be disabled anyway when there is no profile name

				Dimension	minSize = new Dimension (600, 550);

				String allLinesTI = (mSetup.getTargetProfileInfo (profileName));

				// Swaps the placeholder token in the profile info text for the delta character
				// before it is shown.
				String allLinesTIZ = allLinesTI.replaceAll("__DeltaChar__", "\u0394");  // \u0394 is the Greek capital delta

				PS_InfoBox.showInfoBox (mTargetProfileInfoBtn, profileName, allLinesTIZ, minSize);
			}
		});

		mMeasurementModeCombo = new JComboBox<PSC_ISetup.EMeasurementMode>(PSC_ISetup.EMeasurementMode.values());
		// The current mode is selected before the listener is attached, so this first selection
		// does not write back into the setup.
		PSC_ISetup.EMeasurementMode measurementMode = mSetup.getMeasurementMode();
		mMeasurementModeCombo.setSelectedItem(measurementMode);
		mMeasurementModeCombo.setEnabled (!mReadOnly);
		mMeasurementModeCombo.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
		{   
			PSC_ISetup.EMeasurementMode selection = (PSC_ISetup.EMeasurementMode)mMeasurementModeCombo.getSelectedItem();
			// The choice goes straight into the setup; nothing here waits for the dialog to be
			// confirmed.
			mSetup.setMeasurementMode(selection);
		}
		});		
		
		updatePanelForCurrentProfile ();
	}
	
	public int getFlexiblePressSyncMode() {
		return mFlexiblePressSyncMode;
	}

	/**
	 * The description text is only read here; this panel does not write it back to the curve set.
	 * mAnnotation exists in both modes.
	 */
	public String getAnnotation ()
	{
		return mAnnotation.getText();
	}
	
	public void updateTargetsList ()
	{
		if (mTargetList != null)
		{
			mTargetList.updatePanel ();
			// validate lays the panel out again because the targets panel may have changed size
			// after updatePanel.
			validate ();
		}
	}

	public boolean updatePanelForCurrentProfile ()
	{
		String profileName = mSetup.getTargetProfileName();
		boolean profileNameNotNull = true;
		if (profileName == null)
		{
			profileNameNotNull = false;
			mTargetProfileLabel.setText (sNoTargetProfile);
		}
		else
			mTargetProfileLabel.setText (profileName);

		mTargetProfileInfoBtn.setEnabled (profileNameNotNull);
		
		updateTargetsList ();
		
		return profileNameNotNull;
	}

	/**
	 * This callback and the two below ignore their arguments and rebuild the whole targets list.
	 */
	@Override
	public void targetCurveChanged(int set, boolean enable)
	{
		updateTargetsList ();
	}

	@Override
	public void greyTargetChanged(PSC_TGrayTarget target)
	{
		updateTargetsList ();
	}

	@Override
	public void metricChanged(int set, boolean enable)
	{
		updateTargetsList ();
	}
}
