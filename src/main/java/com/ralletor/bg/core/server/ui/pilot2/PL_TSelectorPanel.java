/*
 * Builds a toolbar panel with three mutually exclusive mode toggle buttons and a job selector, and
 * keeps the buttons in step with a shared PL_TJSelectorModel in both directions. A button click
 * goes through ActionHandler to a Select…Mode(true) method, which updates the buttons and then
 * tells the model to switch mode. A change reported by the model arrives through
 * ModeSelectionChangeHandler, which calls the same method with false so the model is not told
 * again. iCurrentMode holds the two-letter code ("CM", "OM" or "JM") of the mode last shown.
 * BGFree detaches both listeners and drops every reference.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_IJSelectorListener;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelector;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJSelectorModel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Panel that acts as container for the JobSelector and 3 mini-buttons that represent the 3 modes of pilot2.
 *
 */
public class PL_TSelectorPanel extends JPanel implements BG_IFreeable
{
    /**
     * Loaded once when the class loads and shared by every instance; on OS X each button swaps its
     * icon for a template variant in the constructor.
     */
    private static final BG_TImageIcon sContainerIcon = BG_TImageIcon.LoadImageFor("toolbar_button_mode_container");
    private static final BG_TImageIcon sJobsIcon =  BG_TImageIcon.LoadImageFor("toolbar_button_mode_jobs");
    private static final BG_TImageIcon sJobIcon =  BG_TImageIcon.LoadImageFor("toolbar_button_mode_job");

    private PL_TJSelectorModel iJobSelectorModel;
    private PL_TJSelector iJSelector;
    private ModeSelectionChangeHandler iJSL = null;
    /**
     * Starts empty so that the first mode the model reports never matches it and always updates
     * the buttons.
     */
    private String iCurrentMode = "";
    private ActionHandler iAL = null;
    /**
     * Only assigned lazily in SelectJobMode on a button click, and cleared again in BGFree.
     */
    private BG_TUserInfo iUser = null;

    private JToggleButton iContBut;
    private JToggleButton iJobsBut;
    private JToggleButton iJobBut;

    public PL_TSelectorPanel(PL_TJSelectorModel aJobSelectorModel)
    {
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());

        iJobSelectorModel = aJobSelectorModel;

        iJSelector = new PL_TJSelector(iJobSelectorModel, true, false);

        iContBut = new BG_TToolbarIconToggleButton(sContainerIcon);
        iJobsBut = new BG_TToolbarIconToggleButton(sJobsIcon);
        iJobBut = new BG_TToolbarIconToggleButton(sJobIcon);

        // On OS X the mode buttons are shown as one segmented control with template icons
        if (BG_TSystem.MAC_OS_X)
        {
            // Aqua look-and-feel client property that draws the combo in the same segmented
            // textured style as the mode buttons.
            iJSelector.putClientProperty("JComboBox.buttonType", "segmentedTextured");

            iContBut.setIcon(BG_TImageIcon.LoadImageFor("toolbar_button_mode_container_template"));
            iJobsBut.setIcon(BG_TImageIcon.LoadImageFor("toolbar_button_mode_jobs_template"));
            iJobBut.setIcon(BG_TImageIcon.LoadImageFor("toolbar_button_mode_job_template"));

            iContBut.putClientProperty("JButton.buttonType", "segmentedTextured");
            iJobsBut.putClientProperty("JButton.buttonType", "segmentedTextured");
            iJobBut.putClientProperty("JButton.buttonType", "segmentedTextured");
            // The first, middle and last positions match the order the buttons are added to the
            // toolbar below, so they draw as one joined control.
            iContBut.putClientProperty("JButton.segmentPosition", "first");
            iJobsBut.putClientProperty("JButton.segmentPosition", "middle");
            iJobBut.putClientProperty("JButton.segmentPosition", "last");
        }
        else if (BG_TSystem.useWindows7LookAndFeel())
        {
            // Non-opaque buttons let the toolbar background show through under the Windows 7 look
            // and feel.
            iContBut.setOpaque(false);
            iJobsBut.setOpaque(false);
            iJobBut.setOpaque(false);
        }

        // ActionHandler compares against these command strings, so renaming one means changing the
        // matching branch there.
        iContBut.setActionCommand("Container");
        iContBut.setFocusPainted(false);
        iContBut.setToolTipText(PL_TJSelectorModel.sAll);

        iJobsBut.setActionCommand("Jobs");
        iJobsBut.setFocusPainted(false);
        iJobsBut.setToolTipText(PL_TJSelectorModel.sOverview);


        iJobBut.setActionCommand("Job");
        iJobBut.setFocusPainted(false);
        iJobBut.setToolTipText(Loc.translate("p.m.LASTUSEDJOB"));

        JToolBar buttonContainer = new JToolBar();
        buttonContainer.setOpaque(false);
        buttonContainer.setFloatable(false);
        buttonContainer.setRollover(true);
        buttonContainer.setFocusable(false);

        buttonContainer.setBorder(BorderFactory.createEmptyBorder());
        buttonContainer.add(iContBut);
        buttonContainer.add(iJobsBut);
        buttonContainer.add(iJobBut);
        BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(buttonContainer);
        container.setText(Loc.translate("pilot2.toolbar.mode"));

        // Only added on OS X; other platforms add iJSelector directly without this label.
        final BG_TToolbarItemContainer jobContainer = new BG_TToolbarItemContainer(iJSelector);
        jobContainer.setText(Loc.translate("pilot2.toolbar.job"));

        // OS X uses the labelled job container, other platforms the plain selector
        if (BG_TSystem.MAC_OS_X)
        {
            super.setLayout(new PackedGridBagLayout());

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // On OS X both labelled containers stretch to the full height, and the zero left inset
            // keeps them side by side with no gap.
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            add(container, gridBagConstraints);
            gridBagConstraints.insets.left = 0;
            gridBagConstraints.gridx++;
            add(jobContainer, gridBagConstraints);
        }
        else
        {
            super.setLayout(new PackedGridBagLayout());

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            add(container, gridBagConstraints);
            // A 10-pixel gap, and weightx 1 gives all spare width to the selector while the button
            // group (weightx 0) stays at its preferred size.
            gridBagConstraints.insets.left = 10;
            gridBagConstraints.gridx++;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iJSelector, gridBagConstraints);
        }

        // Handlers are attached only after all three buttons exist, because every Select method
        // touches all three.
        iAL = new ActionHandler();
        iJSL = new ModeSelectionChangeHandler();

        iContBut.addActionListener(iAL);
        iJobsBut.addActionListener(iAL);
        iJobBut.addActionListener(iAL);
        // Keeps the buttons in step when the mode is changed elsewhere through the model; BGFree
        // removes this listener again.
        iJobSelectorModel.addSelectionListener(iJSL);
    }

    /**
     * Free up resources held by this panel. After this,
     * the panel should not be reused any more.
     */
    public void BGFree()
    {
        // Every Throwable is swallowed so that freeing never throws; the null checks make a second
        // call harmless, since it finds the fields already null and only nulls them again.
        try {
            if (iJobSelectorModel != null && iJSL != null)
                iJobSelectorModel.removeSelectionListener(iJSL);

            if (iContBut != null && iAL != null)
                iContBut.removeActionListener(iAL);
            if (iJobsBut != null && iAL != null)
                iJobsBut.removeActionListener(iAL);
            if (iJobBut != null && iAL != null)
                iJobBut.removeActionListener(iAL);

            // After this, any button or model event reaching a Select method would hit null
            // fields, so the panel must not be shown or reused.
            iJobSelectorModel = null;
            iJSelector = null;
            iJSL = null;
            iAL = null;
            iUser = null;

            iContBut = null;
            iJobsBut = null;
            iJobBut = null;

        } catch (Throwable e) {/*ignore*/}
    }

    /**
     * The flag is true only for a button click; the model listener passes false so a change coming
     * from the model is not sent back to it.
     */
    private void SelectJobMode(boolean aUpdateModelFlag)
    {
        // Clicking an already pressed JToggleButton unpresses it, so the clicked button is forced
        // back on and the other two are cleared by hand.
        iJobBut.setSelected(true);
        this.iCurrentMode = "JM";
        iJobsBut.setSelected(false);
        iContBut.setSelected(false);
        if (aUpdateModelFlag)
        {
            if (iUser == null) iUser = UserInfo.Who();
            // iCurrentMode is already "JM" at this point, so if the model reports this change
            // back, ModeSelectionChangeHandler sees the same mode and ignores it.
            iJobSelectorModel.SelectLastUsedJob();
        }
    }

    private void SelectJobsMode(boolean aUpdateModelFlag)
    {
        iJobsBut.setSelected(true);
        this.iCurrentMode = "OM";
        iContBut.setSelected(false);
        iJobBut.setSelected(false);
        if (aUpdateModelFlag)
        {
            iJobSelectorModel.SelectOverviewMode();
        }
    }

    private void SelectContainerMode(boolean aUpdateModelFlag)
    {
        // The mode code is set before the model call for the same reason as in SelectJobMode: an
        // echoed "CM" from the model is then ignored.
        this.iCurrentMode = "CM";
        iJobsBut.setSelected(false);
        iJobBut.setSelected(false);
        iContBut.setSelected(true);

        if (aUpdateModelFlag)
        {
            iJobSelectorModel.SelectContainerMode();
        }
    }

    private class ActionHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Commands other than the three set in the constructor fall through every branch and
            // do nothing.
            String jCmd = ae.getActionCommand();

            if (jCmd.equals("Container"))
            {
                SelectContainerMode(true);
            }
            else
            if (jCmd.equals("Jobs"))
            {
                SelectJobsMode(true);
            }
            else
            if (jCmd.equals("Job"))
            {
                SelectJobMode(true);
            }
        }
    }

    private class ModeSelectionChangeHandler implements PL_IJSelectorListener
    {
        @Override
        public void selectionChanged(String jobMode, String selectedJobName)
        {
            // Notifications for the mode already shown are dropped, and unknown codes match no
            // branch. For example, with iCurrentMode "CM" a report of "OM" calls
            // SelectJobsMode(false), which sets the buttons and iCurrentMode to "OM" without
            // calling the model. A null jobMode passes this test and then throws at the first
            // equals call below.
            if (!iCurrentMode.equals(jobMode))
            {
                if (jobMode.equals("JM"))
                {
                    SelectJobMode(false);
                }
                else
                if (jobMode.equals("OM"))
                {
                    SelectJobsMode(false);
                }
                else
                if (jobMode.equals("CM"))
                {
                    SelectContainerMode(false);
                }
            }

        }
    }

    //
    // Grid bag layout whose maximum size is its preferred size
    //
    private class PackedGridBagLayout extends GridBagLayout
    {

        /**
         * Reporting the preferred size as the maximum stops parent layouts that honour maximum
         * sizes from stretching the panel beyond what its contents need.
         */
        public Dimension maximumLayoutSize(Container target)
        {
            return preferredLayoutSize(target);
        }
    }
}
