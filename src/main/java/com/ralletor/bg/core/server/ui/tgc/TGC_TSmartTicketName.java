/*
 * Builds a titled Swing panel for editing a ticket name and a Job/Global choice, both bound to the
 * given options model. The constructor stores the model and the two option names, then Build
 * creates a template text component for the ticket name and a two-button radio group for the job
 * option, and lays them out in five grid rows. update refreshes both bound components, and
 * setTemplate passes a template to the text component. Both work only because Build has already
 * run in the constructor. Clicks on the icon labels are passed on to their radio buttons through
 * MA1.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 *	Allows to change the Ticketname of a job.
 */
public class TGC_TSmartTicketName extends JPanel
{

   private TGF_IOptions iTGFModel;
   private String iTicOption;
   private String iJobOption;
   private TGC_TTemplateText iSNTicketName;
   private TGC_TRadioGroup2 iRG;


   /**
    * Registers the "fork" localization database once, when the class loads. Any Throwable is
    * caught and ignored, so this step cannot make class loading fail.
    */
   static
   {
      try
      {
         Loc.addDatabase("fork");
      }
      catch (Throwable t) {}
   }


   /**
    *   This method returns a Ticketname GUI Component, and links it up to the bound model.
    * @param aTicOption = Option name of Ticketname
    * @param aJobOption = Option name of the radio buttons Job=true/Global=false
    */
   public TGC_TSmartTicketName(TGF_IOptions aTGFModel, String aTicOption, String aJobOption)
   {
      super();
      iTGFModel = aTGFModel;
      iTicOption = aTicOption;
      iJobOption = aJobOption;
      // Must run here, because update and setTemplate dereference iSNTicketName and iRG, which
      // stay null until Build assigns them.
      Build();
   }


   public void update()
   {
      iSNTicketName.update();
      iRG.update();
   }


   public void setTemplate(T_TName aTemplate)
   {
      iSNTicketName.setTemplate(aTemplate);
   }


   private void Build()
   {
      // The line with the Ticketname:
      iSNTicketName = new TGC_TTemplateText(true,
                                            iTGFModel,
                                            iTicOption);
      // This 60-column field is only measured and never added. The ticket name component keeps its
      // own preferred height but takes the field's preferred width.
      JTextField TFDummy = new JTextField(60);
      Dimension TGCTSN = iSNTicketName.getPreferredSize();
      TGCTSN.width = TFDummy.getPreferredSize().width;
      iSNTicketName.setPreferredSize(TGCTSN);

      // The 2 radio buttons with their labels:
      Object[] BA2V = {Boolean.TRUE, Boolean.FALSE};
      // The button texts are left empty because the visible text and icons come from the separate
      // labels LJob and LGlob.
      String[] SA2V = {"", ""};
      // Button 0 maps to TRUE, which the constructor docs call Job, and button 1 maps to FALSE,
      // called Global. So RBA2V[0] is paired with LJob and RBA2V[1] with LGlob.
      iRG = new TGC_TRadioGroup2(iTGFModel, iJobOption, BA2V, SA2V);
      JRadioButton[] RBA2V = iRG.GetRadioButtons();
      JLabel LJob = new JLabel(Loc.translate("frk.rb.job"),
                               BG_TImageIcon.LoadImageFor("f_jtick"),
                               SwingConstants.LEFT);
      JLabel LGlob = new JLabel(Loc.translate("frk.rb.global"),
                                BG_TImageIcon.LoadImageFor("f_ticket_global"),
                                SwingConstants.LEFT);
      // A click on a label presses its matching radio button, so the label acts as part of the
      // button.
      LJob.addMouseListener(new MA1(RBA2V[0]));
      LGlob.addMouseListener(new MA1(RBA2V[1]));
      // Labels:
      JLabel LTic = new JLabel(Loc.translate("frk.lab.tic"));
      JLabel LTicName = new JLabel(Loc.translate("frk.lab.ticketname"));

      GridBagConstraints GBC = new GridBagConstraints();
      JPanel PJob = new JPanel(new GridBagLayout());
      GBC.insets = new Insets(0, 0, 0, 0);
      GBC.anchor = GridBagConstraints.NORTHWEST;
      GBC.gridx = 0;
      PJob.add(RBA2V[0], GBC);
      GBC.weightx = 1.0f;
      GBC.fill = GridBagConstraints.HORIZONTAL;
      GBC.anchor = GridBagConstraints.WEST;
      GBC.gridx = 1;
      PJob.add(LJob, GBC);
      JPanel PGlob = new JPanel(new GridBagLayout());
      // Fresh constraints reset to the defaults, so the Global row is built exactly like the Job
      // row.
      GBC = new GridBagConstraints();
      GBC.insets = new Insets(0, 0, 0, 0);
      GBC.anchor = GridBagConstraints.NORTHWEST;
      GBC.gridx = 0;
      PGlob.add(RBA2V[1], GBC);
      GBC.weightx = 1.0f;
      GBC.fill = GridBagConstraints.HORIZONTAL;
      GBC.anchor = GridBagConstraints.WEST;
      GBC.gridx = 1;
      PGlob.add(LGlob, GBC);

      // Layout : use gridbaglayout again, 5 rows:
      setLayout(new GridBagLayout());
      setBorder(new TitledBorder(Loc.translate("frk.tit.ticketname")));

      GBC = new GridBagConstraints();
      GBC.insets = new Insets(0, 10, 0, 10);
      GBC.weightx = 1.0f;
      GBC.fill = GridBagConstraints.HORIZONTAL;
      GBC.anchor = GridBagConstraints.NORTHWEST;
      // 2 columns width:
      GBC.gridwidth = 2;
      // The ticket label and the radiobuttons:
      GBC.gridy = 0;
      add(LTic, GBC);
      // GridBagLayout copies the constraints on each add, so changing the shared GBC afterwards
      // leaves earlier rows as they were. Here the radio rows are indented 22 pixels and spaced 6
      // pixels from the top.
      GBC.insets.left = 22;
      GBC.insets.top = 6;
      GBC.gridy = 1;
      add(PJob, GBC);
      GBC.gridy = 2;
      add(PGlob, GBC);
      // separator line:
      GBC.fill = GridBagConstraints.BOTH;
      GBC.insets.left = 10;
      GBC.gridy = 3;
      add(new JSeparator(), GBC);
      // Ticketname template:
      GBC.anchor = GridBagConstraints.WEST;
      GBC.gridwidth = 1;
      // The bottom row takes all extra vertical space, which keeps the rows above packed at the
      // top.
      GBC.weighty = 1.0f;
      GBC.weightx = 0.0f;
      GBC.fill = GridBagConstraints.NONE;
      GBC.insets.right = 0;
      GBC.insets.bottom = 10;
      GBC.gridy = 4;
      add(LTicName, GBC);
      GBC.insets.right = 10;
      GBC.insets.left = 4;
      GBC.weightx = 1.0f;
      GBC.fill = GridBagConstraints.HORIZONTAL;
      // Column 1, with weightx 1, lets the ticket name component stretch beside the fixed-size
      // label in column 0.
      GBC.gridx = 1;
      add(iSNTicketName, GBC);
   }


   /**
    * Passes mouse clicks on a label on to the radio button it was built with.
    */
   private static class MA1 extends MouseAdapter
   {
      JRadioButton MAHelpRB2;


      MA1(JRadioButton aRB2)
      {
         super();
         MAHelpRB2 = aRB2;
      }


      public void mouseClicked(MouseEvent aEvent)
      {
         // doClick fires the button as a real press would, so the radio group records the new
         // choice.
         MAHelpRB2.doClick();
      }

   }

}
