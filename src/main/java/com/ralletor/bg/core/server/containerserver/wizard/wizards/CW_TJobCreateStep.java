/*
 * Wizard step where the user picks a local or a network job, and which inserts the two follow-up
 * steps for that choice into the wizard. Each radio button press removes the other kind's steps,
 * calling their own Remove first so that panels they added go too, then adds this kind's steps if
 * they are not already present. showWizardComponent re-selects the stored JobType by clicking its
 * button, which fires the same handler. hideWizardComponent writes the choice back to the shared
 * map as Local or Network.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class CW_TJobCreateStep extends CW_TContainerWizardComponent
{
  /**
   * Each of these is null whenever its step is not in the wizard; the handler and Remove keep
   * every field in line with the wizard's components.
   */
  private CW_TLoc1Step iLoc1Step;
  private CW_TLoc2Step iLoc2Step;
  private CW_TRem1Step iRem1Step;
  private CW_TRem2Step iRem2Step;
  private JRadioButton iLocBut = new JRadioButton(Loc.translate("cw.job.loc"));

  private JRadioButton iNetwBut = new JRadioButton(Loc.translate(
    "cw.job.netw"));

  public CW_TJobCreateStep()
  {
    ButtonGroup group = new ButtonGroup();
    group.add(this.iLocBut);
    group.add(this.iNetwBut);

    // The handler compares against these commands, and any command other than Local is treated as
    // network.
    this.iLocBut.setActionCommand("Local");
    this.iNetwBut.setActionCommand("Network");

    ActionHandler aHandler = new ActionHandler();

    this.iLocBut.addActionListener(aHandler);
    this.iNetwBut.addActionListener(aHandler);

    CW_TTextArea helpArea = new CW_TTextArea(getBackground());
    helpArea.setText(Loc.translate("cw.job.help"));

    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    // weighty on the last row keeps the rows at the top.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(15, 20, 20, 20);
    c.weightx = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(helpArea, c);

    c.insets = new Insets(0, 20, 5, 20);

    c.gridy = 1;
    add(this.iLocBut, c);

    c.insets = new Insets(0, 20, 20, 20);
    c.gridy = 2;
    c.weighty = 1.0D;
    add(this.iNetwBut, c);
  }

  public void showWizardComponent()
  {
    String jobType;
    if (this.iInfo != null)
    {
      if (this.iInfo.containsKey("JobType")) {
        jobType = (String)this.iInfo.get("JobType");
        if (jobType.equals("Local")) {
          this.iLocBut.doClick();
        }
        else if (jobType.equals("Network"))
          this.iNetwBut.doClick();
      }
      else
      {
        this.iLocBut.doClick();
      }
    }
    else
      this.iLocBut.doClick();
  }

  /**
   * Always accepts, since the step makes no checks of its own before moving on.
   */
  public boolean valid()
  {
    return true;
  }

  public void hideWizardComponent() {
    // Any state other than Local selected, including neither button selected, is stored as
    // Network.
    if (this.iLocBut.isSelected())
      this.iInfo.put("JobType", "Local");
    else
      this.iInfo.put("JobType", "Network");
  }

  public String getIconName()
  {
    return "conf_wizard_banner_logo";
  }

  public String getDescription() {
    return Loc.translate("cw.job.desc");
  }

  public String getTitle() {
    return Loc.translate("cw.job.title");
  }

  /**
   * Tears down whichever follow-up steps are present, calling each one's own Remove before taking
   * it out so that anything it added leaves with it, then clears the field.
   */
  protected void Remove()
  {
    if (this.iRem1Step != null) {
      this.iRem1Step.Remove();
      getWizard().removeComponent(this.iRem1Step);
      this.iRem1Step = null;
    }

    if (this.iRem2Step != null) {
      this.iRem2Step.Remove();
      getWizard().removeComponent(this.iRem2Step);
      this.iRem2Step = null;
    }

    if (this.iLoc1Step != null) {
      this.iLoc1Step.Remove();
      getWizard().removeComponent(this.iLoc1Step);
      this.iLoc1Step = null;
    }

    if (this.iLoc2Step != null) {
      this.iLoc2Step.Remove();
      getWizard().removeComponent(this.iLoc2Step);
      this.iLoc2Step = null;
    }
  }

  private class ActionHandler
    implements ActionListener
  {
    private ActionHandler()
    {
    }

    public void actionPerformed(ActionEvent e)
    {
      // Local: drop the network steps, then add each local step only if it is absent. For example,
      // pressing Local twice keeps the same two local steps rather than adding four.
      if (e.getActionCommand().equals("Local")) {
        if (CW_TJobCreateStep.this.iRem1Step != null) {
          CW_TJobCreateStep.this.iRem1Step.Remove();
          CW_TJobCreateStep.this.getWizard().removeComponent(CW_TJobCreateStep.this.iRem1Step);

          CW_TJobCreateStep.this.iRem1Step = null;
        }

        if (CW_TJobCreateStep.this.iRem2Step != null) {
          CW_TJobCreateStep.this.iRem2Step.Remove();
          CW_TJobCreateStep.this.getWizard().removeComponent(CW_TJobCreateStep.this.iRem2Step);

          CW_TJobCreateStep.this.iRem2Step = null;
        }

        if (CW_TJobCreateStep.this.iLoc1Step == null) {
          CW_TJobCreateStep.this.iLoc1Step = new CW_TLoc1Step();

          CW_TJobCreateStep.this.getWizard().addComponent(CW_TJobCreateStep.this.iLoc1Step);
        }

        if (CW_TJobCreateStep.this.iLoc2Step == null) {
          CW_TJobCreateStep.this.iLoc2Step = new CW_TLoc2Step();

          CW_TJobCreateStep.this.getWizard().addComponent(CW_TJobCreateStep.this.iLoc2Step);
        }
      } else {
        // The network path mirrors the local one with the two kinds swapped, so switching back and
        // forth never leaves steps of both kinds.
        if (CW_TJobCreateStep.this.iLoc1Step != null) {
          CW_TJobCreateStep.this.iLoc1Step.Remove();
          CW_TJobCreateStep.this.getWizard().removeComponent(CW_TJobCreateStep.this.iLoc1Step);

          CW_TJobCreateStep.this.iLoc1Step = null;
        }

        if (CW_TJobCreateStep.this.iLoc2Step != null) {
          CW_TJobCreateStep.this.iLoc2Step.Remove();
          CW_TJobCreateStep.this.getWizard().removeComponent(CW_TJobCreateStep.this.iLoc2Step);

          CW_TJobCreateStep.this.iLoc2Step = null;
        }

        if (CW_TJobCreateStep.this.iRem1Step == null) {
          CW_TJobCreateStep.this.iRem1Step = new CW_TRem1Step();

          CW_TJobCreateStep.this.getWizard().addComponent(CW_TJobCreateStep.this.iRem1Step);
        }

        if (CW_TJobCreateStep.this.iRem2Step == null) {
          CW_TJobCreateStep.this.iRem2Step = new CW_TRem2Step();

          CW_TJobCreateStep.this.getWizard().addComponent(CW_TJobCreateStep.this.iRem2Step);
        }
      }
    }
  }
}
