package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The panel to be shown in the merge tab
 */
public class TGC_TMergePanel extends JPanel
{
   private static final long serialVersionUID = 1L;

   //The list of available priorities and their corresponding localized strings

    private static final Vector <String> sMergePriorities = new Vector <> (2);
    private static final String[] sMergePrioritiesLoc = new String [2];

    static
    {
        // Codes and localized captions are parallel arrays: index i of one must match index i of
        // the other, so both must be extended together and in the same order.
        sMergePriorities.addElement ("n");
        sMergePriorities.addElement ("h");

        sMergePrioritiesLoc [0] = Loc.translate ("tgc.merge.caption.NormalPriority");
        sMergePrioritiesLoc [1] = Loc.translate ("tgc.merge.caption.HighPriority");
    }

     //***********************************************/

     /**
      * Returns the caption to be used in the button for the tab
      * @return the caption
      */

     public static String CaptionForTab ()
     {
         return (Loc.translate ("tgc.tab.merge"));
     }

     private TGC_IMergeOptionsModel iModel;

     // All the buttons and labels to be shown in the panel

     private TGC_TCheckBox iMerge;
     private TGC_TCheckBox iHoldInMergeDB;
     private TGC_TCheckBox iForceOutMergeDB;
     private TGC_TForceOutTimePeriod iForceOutTimePeriod;
     private TGC_TComboBox iPriority;
     private TGC_TTextField iUsrExtrRestr;
     private TGC_TLabel [] iLabels;

     /**
      * Creates a new panel with a given model
      * @param pModel the model
      */

     public TGC_TMergePanel (TGC_IMergeOptionsModel pModel)
     {
         iModel = pModel;

         setOpaque (false);

         // Now we create the controls

         OptionsModel lModel = new OptionsModel (iModel);

         iMerge = new TGC_TCheckBox (lModel, Loc.translate ("tgc.merge.caption.merge"), "Merge");
         // One listener serves two events: the action event handles user clicks (validation and
         // clearing dependents), and the item event re-applies the enabled states on every
         // selection change.
         MergeListener lMergeListener = new MergeListener ();
         iMerge.addActionListener (lMergeListener);
         iMerge.addItemListener (lMergeListener);

         iHoldInMergeDB = new TGC_TCheckBox (lModel, Loc.translate ("tgc.merge.caption.HoldInMergeDB"),
                                             "HoldInMergeDB");

         iForceOutMergeDB = new TGC_TCheckBox (lModel, Loc.translate ("tgc.merge.caption.ForceOutMergeDB"),
                                               "ForceOutMergeDB");
         iForceOutMergeDB.setDisplayName (Loc.translate ("tgc.merge.displaynames.ForceOutMergeDB"));
         
         // This control is built on the merge model itself rather than the option adapter used by
         // the other controls.
         iForceOutTimePeriod = new TGC_TForceOutTimePeriod (iModel);
         iForceOutTimePeriod.setDisplayName (Loc.translate ("tgc.merge.displaynames.ForceOutTimePeriod"));
         iForceOutTimePeriod.setOpaque (false);
         
         // If ForceOutMergeDB is selected, the time period should be enabled
         
         iForceOutMergeDB.addActionListener (new ActionListener()
         {
           @Override
          public void actionPerformed (ActionEvent pEvent)
           {
        	   // This only reacts to clicks on this box; the enabled state after a model refresh
        	   // is set by checkMergeDependencies.
        	   iForceOutTimePeriod.setEnabled (iForceOutMergeDB.isSelected());
           }
         });

         // Index 0 labels the priority combo and index 1 the user extract restriction field;
         // checkMergeDependencies enables or disables every entry, so new labels belong here.
         iLabels = new TGC_TLabel [2];

         iLabels [0] = new TGC_TLabel (Loc.translate ("tgc.merge.caption.Priority"), 2);
         iLabels [0].setDisplayName (Loc.translate ("tgc.merge.displaynames.Priority"));

         iLabels [1] = new TGC_TLabel (Loc.translate ("tgc.merge.caption.UserExtractRestriction"),
                                       2);
         iLabels [1].setDisplayName (Loc.translate ("tgc.merge.displaynames.UserExtractRestriction"));

         iPriority = new TGC_TComboBox (lModel, "MergePriority",
                                        sMergePriorities, sMergePrioritiesLoc);
         iLabels [0].setLabelFor (iPriority);

         iUsrExtrRestr = new TGC_TTextField (lModel, "UsrExtrRestr");
         iLabels [1].setLabelFor (iUsrExtrRestr);

         /// Create within a BorderLayout the forceout section
         
         JPanel lForceoutPanel = new JPanel(new BorderLayout());
         lForceoutPanel.setOpaque (false);         
         lForceoutPanel.add(BorderLayout.WEST, iForceOutMergeDB);
         lForceoutPanel.add(BorderLayout.CENTER, iForceOutTimePeriod);
         
         // Create a subpanel with all the labeled controls,
         // using a GridBagLayout

         GridBagLayout lLayout = new GridBagLayout ();
         JPanel lPanel = new JPanel (lLayout);
         lPanel.setOpaque (false);
         GridBagConstraints lConstraints = new GridBagConstraints ();
         lConstraints.fill = GridBagConstraints.HORIZONTAL;
         lConstraints.gridx = 0;
         lConstraints.anchor = GridBagConstraints.NORTHWEST;
         lConstraints.insets = new Insets (5, 5, 0, 3);
         lConstraints.fill = GridBagConstraints.HORIZONTAL;

         lConstraints.gridy = 0;
         lPanel.add (iLabels [0], lConstraints);

         lConstraints.gridy = 1;
         lPanel.add (iLabels [1], lConstraints);

         // Column 1 has no left inset, so each control sits directly against its label.
         lConstraints.insets = new Insets (5, 0, 0, 3);
         lConstraints.gridx = 1;
         // The priority combo keeps its preferred width; only the text field below gets weightx
         // and stretches.
         lConstraints.fill = GridBagConstraints.NONE;

         lConstraints.gridy = 0;
         lPanel.add (iPriority, lConstraints);

         lConstraints.weightx = 1.0;
         lConstraints.fill = GridBagConstraints.HORIZONTAL;
         lConstraints.gridy = 1;
         lPanel.add (iUsrExtrRestr, lConstraints);

         // Weightx is reset so the filler column takes no horizontal room. It spans both rows with
         // weighty 1 to absorb extra height.
         lConstraints.weightx = 0.0;
         JPanel lHiddenPanel = new JPanel ();
         lHiddenPanel.setOpaque (false);
         lConstraints.weighty = 1.0;
         lConstraints.fill = GridBagConstraints.VERTICAL;
         lConstraints.gridy = 0;
         lConstraints.gridheight = 2;
         lConstraints.gridx = 2;
         lPanel.add (lHiddenPanel, lConstraints);


         //For the tab, we will create a GridBagLayout and simply add the buttons, the forceout
         // section and the group of labeled controls into it, one per row. A last filler panel
         // takes all the additional room as blank space at the bottom

         GridBagLayout lThisLayout = new GridBagLayout ();
         setLayout (lThisLayout);
         GridBagConstraints lThisConstraints = new GridBagConstraints ();

         // Each component added below takes the next row, so the order of the add calls is the
         // vertical order on screen.
         int lY = 0;

         lThisConstraints.anchor = GridBagConstraints.WEST;

         lThisConstraints.gridy = lY++;
         lThisLayout.setConstraints (iMerge, lThisConstraints);
         add (iMerge);

         lThisConstraints.gridy = lY++;
         lThisLayout.setConstraints (iHoldInMergeDB, lThisConstraints);
         add (iHoldInMergeDB);

         lThisConstraints.fill = GridBagConstraints.HORIZONTAL;
         lThisConstraints.gridy = lY++;
         add (lForceoutPanel, lThisConstraints);

         // The labeled subpanel keeps its preferred width instead of stretching like the force-out
         // row above it.
         lThisConstraints.fill = GridBagConstraints.NONE;
         lThisConstraints.gridy = lY++;
         add (lPanel, lThisConstraints);

         // Only this last filler has weights, so all extra space goes to it and the controls stay
         // packed at the top.
         lThisConstraints.weightx = 1.0;
         lThisConstraints.weighty = 1.0;
         JPanel lFillPanel = new JPanel ();
         lFillPanel.setOpaque (false);
         lThisConstraints.gridy = lY++;
         add (lFillPanel, lThisConstraints);
     }

     /**
      * Asks to launch this panel, asking the merge, hold and user extract restriction
      * controls to launch themselves
      */

     public void launch ()
     {
         iMerge.launch();
         iHoldInMergeDB.launch();
         iUsrExtrRestr.launch();
     }

     /**
      * Updates all the controls and their enabled state
      */

     public void update ()
     {
         iMerge.update();
         iHoldInMergeDB.update();
         iForceOutMergeDB.update();
         iForceOutTimePeriod.update();
         iPriority.update();
         iUsrExtrRestr.update();

         // This runs after the controls have reloaded their values, so the enabled states follow
         // the current Merge selection.
         checkMergeDependencies();
     }

     //Enables or disables additional buttons and labels depending on "Merge" checkbox
     
     private void checkMergeDependencies()
     {
         boolean lFlag = iMerge.isSelected();
         iHoldInMergeDB.setEnabled (lFlag);
         iForceOutMergeDB.setEnabled (lFlag);
         // The time period is enabled only when both Merge and ForceOutMergeDB are selected.
         iForceOutTimePeriod.setEnabled (lFlag & iForceOutMergeDB.isSelected());
         iPriority.setEnabled (lFlag);
         iUsrExtrRestr.setEnabled (lFlag);

         for (int lI = 0; lI < iLabels.length; lI++)
         {
            iLabels [lI].setEnabled (lFlag);
         }
     }

     //******************************************************************

     /**
      * This class listens when the merge button changes its selection state
      *
      */

     private class MergeListener implements ActionListener, ItemListener
     {
        /**
         * Overrides ActionListener.actionPerformed() to check that the merge option is
         * only activated if the trap distortion options are the same in the model.
         */

        @Override
		public void actionPerformed (ActionEvent pEvent)
        {
            //If the user has deselected the "Merge" option, we put deselected its dependencies

            if (!(iMerge.isSelected() ? Boolean.TRUE : Boolean.FALSE))
            {
               // When Merge is turned off, each dependent is cleared in both the control and the
               // model, so the model keeps no hold or force-out setting without merge.
               iHoldInMergeDB.setSelected (false);
               iModel.setMergeOption ("HoldInMergeDB", Boolean.FALSE);
               
               iForceOutMergeDB.setSelected (false);
               iModel.setMergeOption ("ForceOutMergeDB", Boolean.FALSE);
            }
            else
            {
               //Check that the trap distortion options in the model are the same.
               //Otherwise, advice and deselect the Merge option

               Object lTopDTrap = iModel.getMergeOption ("HTopDistortion");
               Object lDownDTrap = iModel.getMergeOption ("HDownDistortion");

               // If either distortion value is missing, no check is made and Merge stays selected.
               if (lTopDTrap != null && lDownDTrap != null)
               {
                  // The values are compared as strings, ignoring case.
                  if (!(lTopDTrap.toString().equalsIgnoreCase (lDownDTrap.toString())))
                  {
                     Msg.warning (iMerge, Loc.translate ("tgc.error.TrapDistortionError"), new Object [0]);
                     // Deselecting changes the item state, so the item listener disables the
                     // dependent controls again.
                     iMerge.setSelected (false);
                  }
               }
            }
        }

        /**
         * Overrides ItemListener.itemStateChanged() to put dependencies between Merge and the
         * other options.
         */

        @Override
		public void itemStateChanged(ItemEvent pEvent)
        {
           checkMergeDependencies();
        }
     }

     //******************************************************************

     // Class that handles the model

     private static class OptionsModel implements TGF_IOptions
     {
         /**
          * This adapter exposes the merge model through the generic options interface, passing
          * option names through unchanged.
          */
         private TGC_IMergeOptionsModel iDelegate;

         private OptionsModel (TGC_IMergeOptionsModel pDelegate)
         {
             iDelegate = pDelegate;
         }

         @Override
		public Object getOption (String pName)
         {
             return (iDelegate.getMergeOption (pName));
         }

         @Override
		public TGFS_TPublicParametersModel getPublicParametersModel ()
         {
             return (iDelegate.getMergePublicParametersModel());
         }

         @Override
		public Object setOption (String pName, Object pValue)
         {
             return (iDelegate.setMergeOption (pName, pValue));
         }
      }
}
