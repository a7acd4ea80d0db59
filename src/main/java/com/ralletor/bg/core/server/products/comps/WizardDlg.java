/*
 * Builds a multi-step wizard dialog. A white column of numbered step labels sits on the left and a
 * CardLayout of per-step panels fills the center, with Back, Next, Finish and Cancel buttons
 * supplied to BaseDlg. The constructors store the step names and then call initialize, which
 * builds both panels, registers the four listeners and shows step 0. Back and Next move
 * iCurrentStep and call go2Step, which switches the card, bolds the matching label and enables
 * Back and Next by position. Finish and Cancel set iReturnStatus to 0 or 1 and hide the dialog.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class WizardDlg extends BaseDlg
{
    /**
     * Joined with a step index to name each card, so the third step's card is "STEP2".
     * createDetailPanel and go2Step must build the names the same way.
     */
    protected static final String STEP_NAME_PREFFIX="STEP";
    /**
     * Indexes into iButtons, matching the order of the labels handed to the superclass: Back 0,
     * Next 1, Finish 2, Cancel 3.
     */
    public static final int BACK=0;
    public static final int NEXT=1;
    public static final int FINISH=2;
    public static final int CANCEL=3;

    private String iStepsTitle;
    private String[] iSteps;
    private JLabel[] iLabelsSteps;
    private JPanel[] iPanelsSteps;
    private JPanel iDetailPanel;
    /**
     * Index of the shown step. The Back and Next listeners keep it within 0 to iSteps.length-1.
     */
    private int iCurrentStep;

    /**
     * Created lazily by the getters so that dispose can remove exactly the instances that
     * initialize registered.
     */
    private ActionListener iBackListener=null;
    private ActionListener iNextListener=null;
    private ActionListener iFinishListener=null;
    private ActionListener iCancelListener=null;

    public WizardDlg(Dialog aDia, String aTitle, String aStepsTitle, String[] aSteps)
    {
        super(aDia,aTitle,new String[]{
            Loc.translate("Products.Dialog.Button.Back"),
            Loc.translate("Products.Dialog.Button.Next"),
            Loc.translate("Products.Dialog.Button.Finish"),
            Loc.translate("Products.Dialog.Button.Cancel")
        });
        iStepsTitle=aStepsTitle;
        // iSteps must be set before initialize, because every panel and label array is sized from
        // it.
        iSteps=aSteps;
        iCurrentStep=0;
        initialize();
    }
    
    public WizardDlg(Frame aFrm, String aTitle, String aStepsTitle, String[] aSteps)
    {
        super(aFrm,aTitle,new String[]{
            Loc.translate("Products.Dialog.Button.Back"),
            Loc.translate("Products.Dialog.Button.Next"),
            Loc.translate("Products.Dialog.Button.Finish"),
            Loc.translate("Products.Dialog.Button.Cancel")
        });
        iStepsTitle=aStepsTitle;
        iSteps=aSteps;
        iCurrentStep=0;
        initialize();
    }
    
    private void initialize()
    {
        JPanel content_panel = new JPanel(new BorderLayout());
        content_panel.add(createStepsPanel(),BorderLayout.WEST);
        content_panel.add(createDetailPanel(),BorderLayout.CENTER);
        super.setContent(content_panel);
        addActionListener("BUTTON0",getBackListener());
        addActionListener("BUTTON1",getNextListener());
        addActionListener("BUTTON2",getFinishListener());
        addActionListener("BUTTON3",getCancelListener());
        
        // Shows the first card and disables Back. Next also ends up disabled when there is only
        // one step.
        go2Step(0);
    }

    /**
     * Detaches the same listener instances that were registered and then drops them. A later
     * getter call would create fresh ones.
     */
    public void dispose()
    {
        removeActionListener("BUTTON0",iBackListener);
        removeActionListener("BUTTON1",iNextListener);
        removeActionListener("BUTTON2",iFinishListener);
        removeActionListener("BUTTON3",iCancelListener);
        iBackListener=null;
        iNextListener=null;
        iFinishListener=null;
        iCancelListener=null;
        super.dispose();
    }

    /**
     * Looks up the step by its name with equals. A null name or an unknown name adds nothing, and
     * every matching entry receives the add call.
     */
    public void setContent(String aStep, JComponent aContent)
    {
        if(aStep==null)
            return;

        for(int i=0;i<iSteps.length;i++)
        {
            if(aStep.equals(iSteps[i]))
            {
                iPanelsSteps[i].add(aContent,BorderLayout.CENTER);
            }
        }
    }

    /**
     * Back is forced off on the first step and Next on the last. For example, with 3 steps on step
     * 2, passing all true still leaves Next disabled. A button's setEnabled is called only when
     * its state actually changes.
     */
    protected void setBtnEnabled(boolean aBack, boolean aNext, boolean aFinish, boolean aCancel)
    {
        aBack=aBack && iCurrentStep>0;
        if(iButtons[0].isEnabled()!=aBack)
        {
            iButtons[0].setEnabled(aBack);
        }
        aNext=aNext && iCurrentStep<iSteps.length-1;
        if(iButtons[1].isEnabled()!=aNext)
        {
            iButtons[1].setEnabled(aNext);
        }
        if(iButtons[2].isEnabled()!=aFinish)
        {
            iButtons[2].setEnabled(aFinish);
        }
        if(iButtons[3].isEnabled()!=aCancel)
        {
            iButtons[3].setEnabled(aCancel);
        }
    }

    /**
     * Content must go into a named step, so the single-argument form is refused. initialize calls
     * super.setContent directly to install the layout.
     */
    public void setContent(JComponent aContent)
    {
        throw new RuntimeException("setContent is not supported by PD_Wizard");
    }
    
    /**
     * Returns panel with list of steps
     */
    private JPanel createStepsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        // A height of 10 is only a minimum hint; the WEST region of BorderLayout stretches the
        // panel to the dialog's height, while the width stays at 180.
        panel.setPreferredSize(new Dimension(180,10));
        if(iStepsTitle!=null)
        {
            panel.setBorder(new TitledBorder(iStepsTitle));
        }
        iLabelsSteps=new JLabel[iSteps.length];
        for(int i=0;i<iSteps.length;i++)
        {
            JLabel l = new JLabel();
            // Labels are numbered from 1, so the first step shows as "1. " followed by its name.
            l.setText((i+1)+". "+iSteps[i]);
            iLabelsSteps[i]=l;
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets=new Insets(4,4,4,4);
            gbc.gridx=0;
            gbc.gridy=i;
            gbc.weightx=1.0f;
            gbc.fill=GridBagConstraints.HORIZONTAL;
            panel.add(l,gbc);
        }
        
        // Placed in the row below the last label with weighty 1, it absorbs the spare height so
        // the labels stay at the top. The null background lets the white of the parent panel show.
        JPanel spacer=new JPanel();
        spacer.setBackground(null);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx=0;
        gbc.gridy=iSteps.length;
        gbc.weighty=1.0f;
        gbc.fill=GridBagConstraints.BOTH;
        panel.add(spacer,gbc);
        return panel;
    }
    
    /**
     * Returns the panel with cardlayout inside
     */
    private JPanel createDetailPanel()
    {
        iDetailPanel=new JPanel(new CardLayout());
        iDetailPanel.setBorder(new EmptyBorder(4,4,4,4));
        // Panels share indexes with iSteps, which is how setContent finds the panel for a step
        // name.
        iPanelsSteps=new JPanel[iSteps.length];
        for(int i=0;i<iSteps.length;i++)
        {
            JPanel p = new JPanel(new BorderLayout());
            iPanelsSteps[i]=p;
            iDetailPanel.add(p,STEP_NAME_PREFFIX+i);
        }
        return iDetailPanel;
    }

    /**
     * Displays the right step
     */
    private void go2Step(int aStepIdx)
    {
        ((CardLayout)iDetailPanel.getLayout()).show(iDetailPanel,STEP_NAME_PREFFIX+aStepIdx);
        // The label of the shown step becomes bold and all the others revert to plain.
        for(int i=0;i<iLabelsSteps.length;i++)
        {
            Font f = iLabelsSteps[i].getFont().deriveFont((i==aStepIdx)?Font.BOLD:Font.PLAIN);
            iLabelsSteps[i].setFont(f);
        }
        // Only Back and Next are touched here; Finish and Cancel keep whatever state they had.
        iButtons[0].setEnabled(aStepIdx>0);
        iButtons[1].setEnabled(aStepIdx<iSteps.length-1);
    }

    protected ActionListener getBackListener()
    {
        if(iBackListener==null)
        {
            iBackListener=new BackActionListener();
        }
        return iBackListener;
    }
    
    protected ActionListener getNextListener()
    {
        if(iNextListener==null)
        {
            iNextListener=new NextActionListener();
        }
        return iNextListener;
    }
    
    protected ActionListener getFinishListener()
    {
        if(iFinishListener==null)
        {
            iFinishListener=new FinishActionListener();
        }
        return iFinishListener;
    }
    
    protected ActionListener getCancelListener()
    {
        if(iCancelListener==null)
        {
            iCancelListener=new CancelActionListener();
        }
        return iCancelListener;
    }

    /**
     * Listener of back button action
     */
    protected class BackActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing on the first step. The pre-decrement updates iCurrentStep before the
            // step is displayed.
            if(iCurrentStep==0)
                return;
            go2Step(--iCurrentStep);
        }
    };
    
    /**
     * Listener of next button action
     */
    protected class NextActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing on the last step, which keeps go2Step from asking for a card that does
            // not exist.
            if(iCurrentStep==iSteps.length-1)
                return;
            go2Step(++iCurrentStep);
        }
    };
    
    /**
     * Listener of finish button action
     */
    protected class FinishActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Status 0 marks finish and 1 marks cancel. The dialog is only hidden, not disposed,
            // so its state remains afterwards.
            iReturnStatus=0;
            WizardDlg.this.setVisible(false);
        }
    };
    
    /**
     * Listener of cancel button action
     */
    protected class CancelActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            iReturnStatus=1;
            WizardDlg.this.setVisible(false);
        }
    };
}
