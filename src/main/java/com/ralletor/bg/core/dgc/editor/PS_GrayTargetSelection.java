/*
 * Shows a row with a label, a combo box of gray targets and an info button, and applies the chosen
 * target to the shared PSC_ISetup. The combo list is built from the setup: user and linear
 * entries, an optional target-profile entry, a separator string, then one preset for each name
 * from GetListOfGrayTargets. Picking an item builds a target with the setup's current inks in
 * gray, sets it on the gray setup and then notifies the registered GreyTargetListeners. Property
 * changes from outside refresh the profile entry, or refresh and select it, when the target
 * profile changes.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/** 
 * Panel for choosing the CurveSet grey target.
 */
class PS_GrayTargetSelection extends JPanel implements PropertyChangeListener
{
    /**
     * Holds the registered GreyTargetListeners as class and listener pairs.
     */
    private EventListenerList mListeners = new EventListenerList();
	private JComboBox<Object> mGreyTargetComboBox;
    private JButton mGrayTargetInfoButton;
    /**
     * The setup supplies the list contents and receives each gray target applied through
     * fireTargetChanged or updateModel. The constructor reads it at once, so it must be non-null
     * when passed in.
     */
    private PSC_ISetup mSetup;
    
    /**
     * Chooses the message by public type. Profile and linear targets get fixed translated texts,
     * and a preset gets an HTML block with the printing standard, paper type and measurement
     * condition on separate lines. Every other type gets the user text.
     */
    public static String GetGrayTargetInfo(PSC_TGrayTarget inGrayTarget)
    {
		String msg = "";
		switch (inGrayTarget.getPublicType())
        {
            case FROM_TARGETPROFILE: msg = Loc.translate("dgceditor.graytarget.info_profile");break;
            case FROM_PRESET:
                msg =
                    "<HTML>" +
                            inGrayTarget.getPrintingStandard()  + "<BR/>" +
                            inGrayTarget.getPaperType() + "<BR/>" +
                            inGrayTarget.getMeasurementCondition() +
                            "</HTML>" ;
                break;
            case LINEAR: msg = Loc.translate("dgceditor.graytarget.info_neutral");break;
            default: msg = Loc.translate("dgceditor.graytarget.info_user");break;
        }

        return msg;
    }
    
    public PS_GrayTargetSelection(boolean inReadonly, final PSC_ISetup inSetup, final int desiredWidth)
	{
        mSetup=inSetup;
		mGreyTargetComboBox=new JComboBox<>();
        mGreyTargetComboBox.setEnabled(!inReadonly);
        mGreyTargetComboBox.setRenderer(new ComboBoxWithSeparatorRenderer());
        mGreyTargetComboBox.setModel(new GrayTargetCurvesModel());
        // Preselects the setup's current target. JComboBox matches it by equals against the list
        // items and leaves the selection unchanged if nothing matches.
        mGreyTargetComboBox.setSelectedItem(mSetup.getGraySetup().getGrayTarget());
        mGreyTargetComboBox.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent inEvent)
                {
                    // The separator entry is a String, so choosing it yields null and nothing is
                    // applied.
                    PSC_TGrayTarget newItem = mGreyTargetComboBox.getSelectedItem() instanceof PSC_TGrayTarget ? (PSC_TGrayTarget) mGreyTargetComboBox.getSelectedItem() : null;
                    if (newItem != null)
                    {
                        // A new target is built so that it carries the setup's current inks in
                        // gray, because the list items are built with only a type and a name.
                        PSC_TGrayTarget target = new PSC_TGrayTarget (mSetup.getGraySetup().getInksInGray(), newItem.getPublicType(), newItem.getName(), newItem.getMeasurementCondition(), newItem.getPrintingStandard(), newItem.getPaperType());
                        fireTargetChanged( target );
                    }
				}
			}
		);

        mGrayTargetInfoButton = new JButton();
        mGrayTargetInfoButton.setIcon( new BG_TImageIcon( "info_14x14") );
        // Make button look like a label
        mGrayTargetInfoButton.setContentAreaFilled(false);
        mGrayTargetInfoButton.setBorder(null);
        mGrayTargetInfoButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent inEvent)
				{
                    if(mSetup==null) return;

                    // Shows the target currently applied in the setup. This can differ from the
                    // combo selection when applying the selection failed and was rolled back.
                    PSC_TGrayTarget target = mSetup.getGraySetup().getGrayTarget();
					String msg = GetGrayTargetInfo(target);

                    PS_InfoBox.showInfoBox(mGrayTargetInfoButton, target.toString(), msg, null);
				}
			}
		);

        // With zero gaps, the only spacing comes from the 10-pixel struts. The first label is
        // sized from desiredWidth.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);

        PS_Label1stColumn desiredSizeLabel = new PS_Label1stColumn(desiredWidth);
        desiredSizeLabel.setText( Loc.translate("dgceditor.prsync.setup.greybalance.target") );
        add(desiredSizeLabel);
        add(Box.createHorizontalStrut(10));
		add(mGreyTargetComboBox);
        add(Box.createHorizontalStrut(10));
        add(mGrayTargetInfoButton);
        add(Box.createHorizontalGlue());
    }

	/** Registers a listener for the target changed events posted by this component */
	public void addTargetChangedListener(GreyTargetListener l)
	{
		mListeners.add(GreyTargetListener.class, l);
	}
	
	/** Removes a listener from this component */
	public void removeTargetChangedListener(GreyTargetListener l)
	{
		mListeners.remove(GreyTargetListener.class, l);
	}

    /**
     * TargetProfileChanged only refreshes the profile entry, while SetGrayTargetToProfile
     * refreshes it and then selects it.
     */
    public void propertyChange(PropertyChangeEvent inPE)
    {
        if(inPE.getPropertyName().equals("TargetProfileChanged"))
        {
            GrayTargetCurvesModel model=(GrayTargetCurvesModel)mGreyTargetComboBox.getModel();
            model.updateModel();
        }
        else
        if(inPE.getPropertyName().equals("SetGrayTargetToProfile"))
        {
            GrayTargetCurvesModel model=(GrayTargetCurvesModel)mGreyTargetComboBox.getModel();
            model.updateModel();
            
            PSC_TGrayTarget target = new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE, mSetup.getTargetProfileName() );
            // JComboBox.setSelectedItem fires the combo's action event when the item equals a list
            // entry, so this selection is applied through fireTargetChanged. If no entry is equal
            // to it, the call returns without effect.
            mGreyTargetComboBox.setSelectedItem(target);
        }
    }

    /**
     * The fixed entries sit at positions given by the TypePublic ordinals, followed by "SEPARATOR"
     * and then the presets. The profile slot exists only while the setup has a target profile
     * name.
     */
    private class GrayTargetCurvesModel extends DefaultComboBoxModel<Object>
    {
        /**
         * True while the list holds an item at the FROM_TARGETPROFILE ordinal. updateModel uses it
         * to choose between replacing, inserting and removing that item.
         */
        boolean mHasTargetProfileItem=false;
        public GrayTargetCurvesModel()
        {
            super();
            
            // Insert positions come from the enum ordinals, so the order of these entries follows
            // the declaration order of TypePublic. Each index must not be larger than the current
            // list size.
            insertElementAt(new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.USER,""), PSC_TGrayTarget.TypePublic.USER.ordinal() );
            insertElementAt(new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.LINEAR,""), PSC_TGrayTarget.TypePublic.LINEAR.ordinal() );
            
            if(mSetup.getTargetProfileName()!=null)
            {
                mHasTargetProfileItem=true;
                PSC_TGrayTarget GTprofile = new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE, mSetup.getTargetProfileName() );
                insertElementAt(GTprofile, PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE.ordinal() );
            }
            // A plain String marker between the fixed entries and the presets.
            addElement("SEPARATOR");
            String[] CurveSetList = mSetup.GetListOfGrayTargets();
            for(int i=0; i<CurveSetList.length;i++)
            {
                PSC_TGrayTarget naturalPaper = new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.FROM_PRESET,CurveSetList[i]);
                addElement(naturalPaper);
            }

        }
        
        /**
         * Brings the profile slot in line with the setup's current target profile name. Any gray
         * target it applies goes straight to the setup, without notifying GreyTargetListeners.
         */
        public void updateModel()
        {
            int ItemPlace = PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE.ordinal();
            if(mSetup.getTargetProfileName()!=null)
            {
                PSC_TGrayTarget previousGrayTarget= mSetup.getGraySetup().getGrayTarget();

                PSC_TGrayTarget GTprofile = new PSC_TGrayTarget( PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE,mSetup.getTargetProfileName() );
                // If the applied target is a profile target, it is applied again with the new
                // profile name. The list changes only after that succeeds or the failure is
                // accepted.
                if(previousGrayTarget.getPublicType() == PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE)
                {
                    try
                    {
                        mSetup.getGraySetup().setGrayTarget( GTprofile );
                    }
                    catch(PSC_TCurveSet.CPressSyncCalc_Exception e)
                    {
                        String s=Loc.translate("dgceditor.resource.ERR_COULDNOTSETPROFILETARGET",mSetup.getTargetProfileName());
                        // A negative answer rolls the setup back to the previous target and leaves
                        // the list untouched. Any other answer goes on and still replaces or
                        // inserts the profile item.
                        if(PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, PS_GrayTargetSelection.this, s)<0)
                        {
                            try
                            {
                                mSetup.getGraySetup().setGrayTarget(previousGrayTarget);
                            }
                            catch (PSC_TCurveSet.CPressSyncCalc_Exception e1)
                            {
                                e1.printStackTrace();
                            }
                            return;
                        }
                    }
                }
                if(mHasTargetProfileItem)
                {
                    // Remembers the selection by position, so the same slot is selected after the
                    // replace. For example, a selected profile entry in that slot is replaced by
                    // the new profile entry, which is then selected.
                    int SelectedIndex= getIndexOf(getSelectedItem());
                    removeElementAt(ItemPlace);
                    insertElementAt(GTprofile, ItemPlace);
                    fireContentsChanged(this, ItemPlace, ItemPlace);
                    setSelectedItem(getElementAt(SelectedIndex));
                }
                else
                {
                    mHasTargetProfileItem=true;
                    insertElementAt(GTprofile, ItemPlace);
                    fireIntervalAdded(this, ItemPlace, ItemPlace);
                }
                
            }
            else
            if(mHasTargetProfileItem)
            {
                // Before the selected profile entry is removed, the selection moves to a new user
                // target. This changes only the combo model, not the setup.
                if(getSelectedItem() instanceof PSC_TGrayTarget && ((PSC_TGrayTarget)getSelectedItem()).getPublicType() == PSC_TGrayTarget.TypePublic.FROM_TARGETPROFILE)
                {
                    // Fall back to the user gray target
                    setSelectedItem(new PSC_TGrayTarget(PSC_TGrayTarget.TypePublic.USER, ""));
                }
                removeElementAt(ItemPlace);
                fireIntervalRemoved(this, ItemPlace, ItemPlace);
                mHasTargetProfileItem=false;
            }
        }
    }

    /** Applies the new grey target and notifies all listeners that have registered
       interest for notification on this event type.
       @param inGrayTarget  The new grey target settings
    */
    protected void fireTargetChanged(PSC_TGrayTarget inGrayTarget)
	{
        // When the failure is answered with a negative value, the previous target is restored and
        // the method returns without notifying listeners, and a failed restore is only printed.
        // With a non-negative answer, listeners are still told about inGrayTarget even though
        // setting it failed.
        PSC_IGraySetup graySetup=mSetup.getGraySetup();
        // In case of native exception, the previous gray target may be restored.
        PSC_TGrayTarget previousGrayTarget = graySetup.getGrayTarget();
        try
        {
            graySetup.setGrayTarget(inGrayTarget);
        }
        catch(PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
            String title=Loc.translate("dgceditor.resource.ERR_COULDNOTSETGRAYARGET",inGrayTarget.toString());
            if(PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, PS_GrayTargetSelection.this, title)<0)
            {
                try
                {
                    graySetup.setGrayTarget(previousGrayTarget);
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e1)
                {
                    e1.printStackTrace();
                }
                return;
            }
        }
        // The array stores class and listener pairs one after another, which is why the loop
        // starts at length-2 and steps back by two.
        Object[] listeners = mListeners.getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event 
		for(int i = listeners.length-2;i>=0;i-=2)
		{
			if(listeners[i] == GreyTargetListener.class)
			{
				((GreyTargetListener)listeners[i+1]).greyTargetChanged(inGrayTarget);
			}
		}
	}

}
