/*
 * Builds a Swing panel whose controls each edit a named option of a CADSTEP2K_TOptionsModel:
 * output format, station folder, status when borders do not fit, registration mark set, marks at
 * back and bleed limit. The tgc widgets receive the model and an option key when built, and
 * update() refreshes them all from the model. A ModelListener reacts to only two properties:
 * "PrintItemFolder" reloads the folder browser, and "LimitBleed" enables or disables the bleed
 * field. The folder browser writes its value back as "PrintItemFolder" through
 * fireTPrintItemDirBrowserOutputSpecChange.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The CADSTEP2K_TGeneralPanel is the panel where the following options appear:
 * - the output format
 * - the station (print item) folder
 * - the status when the CAD borders don't match
 * - the registration marks and whether they are placed at the back
 * - the bleed limit
 */
public class CADSTEP2K_TGeneralPanel extends JPanel{

  //The model from which it can get information about the options
  private CADSTEP2K_TOptionsModel iModel;
  private TGC_TMarksComboBox iCoB_regMark;
  private TGC_TRadioGroup iR_bordersNotSame;
  private TGC_TRadioGroup iR_TNR;
  private TPrintItemDirBrowser iURL_printitemdir;
  private STEP2K_TSetupPanel iSetupPanel;
  private TGC_TCheckBox iCB_LimitBleed;
  private TGC_TCheckBox iCB_MarksAtBottom;
  private TGC_NumericUnitEditField iNum_MaxBleed;
  private TGC_TComboBox iCmb_Format;

  /**
   * A URL browser that listens to itself, so its own edits arrive in OutputSpecChanged. Its
   * constructor asks the config server for its tree name, lowercases it, and fills a T_TName in
   * two FillTempl calls, the second scoped to "TaskTemplateNames" and "batchbrix.step2k", before
   * passing it to allowTemplate. Any Throwable there is printed, and allowTemplate is then
   * skipped.
   */
  private class TPrintItemDirBrowser extends BG_TBG_TURL implements BG_IBG_TURLChangeListener {
    public TPrintItemDirBrowser(boolean BG_TAllowURL) {
        super(BG_TAllowURL, false, true, false);
	AddOutputSpecChangeListener(this);
	SetBrowseMode(1);

        T_TName tmp = new T_TName();
	try {
          CFS_TProxy cfs = Finder.getConfigServer();
          String tree = cfs.GetServerTreeName();
    	  tree = tree.toLowerCase();
        T_TCFS.FillTempl(tmp, cfs, tree, null, null, null);
    	  T_TCFS.FillTempl(tmp, cfs, tree, "TaskTemplateNames", "batchbrix.step2k", null);
	  Object o =null;
	  allowTemplate(tmp);
 	} catch ( Throwable e ){
	  e.printStackTrace ();
	};
    };
    /**
     * Hands both the URL and its text form to the outer panel, which decides which one to store.
     */
    public void OutputSpecChanged(BG_TURL BG_TURL, String humanreadableversion) {
      fireTPrintItemDirBrowserOutputSpecChange(BG_TURL, humanreadableversion);
    }
  }


  public CADSTEP2K_TGeneralPanel(CADSTEP2K_TOptionsModel model) {
    iModel = model;

    iModel.addPropertyChangeListener(new ModelListener());
    iModel.setAllowPublicParameters(true);

    iCoB_regMark = new TGC_TMarksComboBox("SRMarkSet", iModel);
    TGC_TLabel marksLabel = new TGC_TLabel(Loc.translate("step2k.panel.caption.regmark") + ":");
    marksLabel.setLabelFor(iCoB_regMark);

    TGC_TLabel folderLabel = new TGC_TLabel(Loc.translate("step2k.panel.caption.stationfolder") + ":");

    // StepFormats and StepFormatNames are parallel: the value at index i pairs with the caption at
    // index i, so adding a format means extending both arrays in the same order.
    Vector StepFormats = new Vector(3);
    String[] StepFormatNames = new String[3];
    StepFormats.addElement("PDFPLA");
    StepFormats.addElement("FatNPDF");
    StepFormats.addElement("FatPDF");
    StepFormatNames[0] = Loc.translate("step.caption.format.sPDFPLA");
    StepFormatNames[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
    StepFormatNames[2] = Loc.translate("step.caption.format.sPDF");

    iCmb_Format=new TGC_TComboBox( iModel, "Format", StepFormats, StepFormatNames);
    TGC_TLabel l_Format= new TGC_TLabel(Loc.translate("step.caption.format")+": ");
    l_Format.setLabelFor(iCmb_Format);

    String[] sstr = { Loc.translate("step2k.panel.caption.info"),
                      Loc.translate("step2k.panel.caption.warning"),
                      Loc.translate("step2k.panel.caption.error") };
    // status values: 0 = info, 1 = warning, 2 = error
    BG_TUInt32  sval[] = { new BG_TUInt32(0L),
			   new BG_TUInt32(1L),
			   new BG_TUInt32(2L) };
    // Each caption in sstr pairs with the BG_TUInt32 at the same index in sval, for example
    // "warning" with 1.
    iR_bordersNotSame = new TGC_TRadioGroup ( iModel,
                                              "SRStatusWhenBordersNotFit",
                                              sval,
                                              sstr,
                                              Loc.translate("step2k.panel.caption.cadDontMatch"));
    iURL_printitemdir = new TPrintItemDirBrowser( false);
    folderLabel.setLabelFor( iURL_printitemdir);

    iCB_LimitBleed = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.LimitBleedTo")+":", "LimitBleed", false);
    iCB_MarksAtBottom = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.marksatbottom"), "SRMarkSetAtBack", false);

    String unitNames[]= {"mm","cm","inch","mil"};
    // The bleed field edits the option "MaskBleed" in mm, cm, inch or mil, starting in mm; its
    // enabled state is set from "LimitBleed" in update() and in ModelListener.
    iNum_MaxBleed= new TGC_NumericUnitEditField( iModel, "MaskBleed", null, unitNames,"mm",true,false);

    // The main grid places format in row 0, the station folder box across five columns in row 1,
    // the border radio group in row 2, the mark label and combo in row 3, the marks-at-back box in
    // row 4 and the bleed controls in row 5. Only the last empty JPanel has weighty 1, so it
    // absorbs any extra height.
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    JPanel stationP = new JPanel(new GridBagLayout());
    stationP.setBorder(new TitledBorder(Loc.translate("step2k.panel.title.stationfolder")));
    c.gridy = 0;
    c.gridx = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.insets = new Insets(2,2,0,0);
    c.anchor = GridBagConstraints.NORTHEAST;
    c.fill = GridBagConstraints.NONE;
    stationP.add(folderLabel, c);
    c.gridx = 1;
    c.insets = new Insets(0,2,0,0);
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0;
    c.weightx = 3;
    stationP.add(iURL_printitemdir, c);
    // The same constraints object was just used inside stationP, so every field is reset here
    // before the first add to this panel.
    c.gridy = 0;
    c.gridx = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.insets = new Insets(20,15,4,4);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    add(l_Format, c);
    c.gridx = 1;
    c.insets = new Insets(20,4,2,4);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0;
    c.weightx = 1;
    add(iCmb_Format, c);
    c.gridx=0;
    c.gridy++;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(4,15,4,4);
    c.gridwidth = 5;
    c.weightx = 1;
    add(stationP, c);
    c.gridy++;
    c.insets = new Insets(4,15,4,4);
    add(iR_bordersNotSame, c);
    c.gridy++;
    c.gridwidth = 1;
    c.weightx = 0;
    c.anchor = GridBagConstraints.WEST;
    add(marksLabel, c);
    c.gridx = 1;
    c.weightx = 1;
    c.gridwidth = 1;
    c.insets = new Insets(4,4,2,4);
    c.fill = GridBagConstraints.NONE;
    add(iCoB_regMark, c);
    c.weightx = 1;
    c.gridy++;
    c.gridx = 1;
    c.gridwidth = 2;
    c.insets = new Insets(0,0,4,4);
    c.anchor = GridBagConstraints.NORTHWEST;
    add(iCB_MarksAtBottom, c);
    JPanel temp = new JPanel(new BorderLayout());
    temp.add(iCB_LimitBleed, BorderLayout.WEST);
    temp.add(iNum_MaxBleed, BorderLayout.EAST);
    c.gridy++;
    c.gridx = 0;
    c.insets = new Insets(4,12,4,4);
    c.gridwidth = 2;
    add(temp,c);
    c.gridx = 2;
    c.gridwidth = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(new JPanel(), c);
    c.gridx = 0;
    c.gridwidth = 5;
    c.gridheight = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    add(new JPanel(), c);
  }

  /**
   * Updates the State of the components on this panel.
   */
  public void update() {
    // The mark combo receives the job ID after its own update. The bleed field's enabled state is
    // the "LimitBleed" option cast to Boolean. A null or non-Boolean value throws, and the catch
    // below prints it, so later steps such as the format combo are then not refreshed.
    try {
      iCoB_regMark.update();
      iCoB_regMark.SetJID(iModel.GetJID());

      iR_bordersNotSame.update();
      iNum_MaxBleed.update();
      iCB_LimitBleed.update();
      iCB_MarksAtBottom.update();
      updatePrintItemDir();
      iNum_MaxBleed.setEnabled ( (Boolean)iModel.getOption("LimitBleed"));
      iCmb_Format.update();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * A BG_TURL option is shown as a URL and a String option as plain text, and each returns early.
   * A null value, any other type, or an exception while showing the URL clears the browser
   * instead. If the model also has a job URL, browsing then starts there. For example, with no
   * folder set and a job URL present, the calls are update(null, "") and then
   * SetBrowseStartPoint(jobURL, "").
   */
  private void updatePrintItemDir() {
      iURL_printitemdir.SetJID(iModel.GetJID());
      Object o = iModel.getOption("PrintItemFolder");
      if ( o != null) {
	if ( o instanceof BG_TURL) {
		  BG_TURL backSpec;
	    try {
		 backSpec = (BG_TURL)o;
		 iURL_printitemdir.update(backSpec, "");
		 return;
	    }
	    catch (Exception e) {
	    }
	  } else {
	    if (o instanceof String) {
	      String backSpec = (String)o;
	      iURL_printitemdir.update(null, backSpec);
	      return;
	    }
	  }
      }
      iURL_printitemdir.update(null, "");

      BG_TURL frontSpec = iModel.GetJobURL();

      if ( frontSpec != null) {
	iURL_printitemdir.SetBrowseStartPoint((BG_TURL)frontSpec, "");
      }
  }

  /**
   * A non-null URL wins over the text. Text is stored only when non-empty, so a null URL with
   * empty text leaves "PrintItemFolder" unchanged.
   */
  private void fireTPrintItemDirBrowserOutputSpecChange ( BG_TURL BG_TURL, String humanReadableOutputSpecSrc)
  {
      if ( BG_TURL != null)
      {
	iModel.setOption ( "PrintItemFolder", BG_TURL);
      }
      else
      {
	if ( humanReadableOutputSpecSrc.length() > 0)
	{
	  iModel.setOption ( "PrintItemFolder", humanReadableOutputSpecSrc);
	}
      }
  }

  /**
   * The ModelListener listens to changes in the TOptionsModel and updates the
   * components according to those changes.
   */
  public class ModelListener implements PropertyChangeListener {


    /**
     * Is called when a property in the TOptionsModel changes.
     * <p>
     * It updates the components according to the property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
      // Property names other than these two are ignored here; the "LimitBleed" branch uses the
      // same Boolean cast as update().
      String p = e.getPropertyName();
      if ( p.equals("PrintItemFolder"))
      {
                updatePrintItemDir();
      }
      else
      if ( p.equals("LimitBleed"))
      {
        iNum_MaxBleed.setEnabled ( (Boolean)iModel.getOption("LimitBleed"));
      }
    }
  }


}
