/*
 * Builds the AutoImpose options panel on an AUTOIMP_TOptionsModel: a template chooser, paper width
 * and height rows, trim width and height rows, and two check boxes, each bound to one named
 * option. update pulls every control's state from the model and then recomputes which size fields
 * are enabled. The same recomputation runs whenever one of the four "use template" controls fires
 * an action. The nested TemplateChooser writes the chosen template file's URL into its option and
 * can be published as a public parameter, with an editor that works on its own separate options
 * model.
 */
package com.ralletor.bg.print.impose.autoimp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistance;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.print.impose.tgc.IMP_TTemplateChooser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * The options panel class for the AutoImpose toolbox.
 */
public class AUTOIMP_TOptionsPanel extends TGF_TAbstractOptionsPanel{
  static {
    // The localization databases are registered once when the class loads, before any caption
    // below is translated.
    Loc.addDatabase("tgc");
    Loc.addDatabase("imptgc");
    Loc.addDatabase("autoimp");
  }

  /**
   * These fields are created in initialize, which the constructor calls, so every other method
   * assumes they are non-null.
   */
  private TemplateChooser iChooser;
    private TGC_TCheckBox iUseTemplatePaperWidth;
    private TGC_TDistance iPaperWidth;
    private TGC_TCheckBox iUseTemplatePaperHeight;
    private TGC_TDistance iPaperHeight;
    private TGC_TComboBox iUseTemplateTrimWidth;
    private TGC_TDistance iTrimWidth;
    private TGC_TComboBox iUseTemplateTrimHeight;
    private TGC_TDistance iTrimHeight;
    private TGC_TCheckBox iAddBlanks;
    private TGC_TCheckBox iDynamic;

  /**
   * Construct the panel
   */
    public AUTOIMP_TOptionsPanel() {
        super(new AUTOIMP_TOptionsModel());

    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
    initialize();
  }

    public void launch() {
    iUseTemplatePaperWidth.launch();
    iUseTemplatePaperHeight.launch();
  }

    public void update() {
    iUseTemplatePaperWidth.update();
    iUseTemplatePaperHeight.update();

        iUseTemplateTrimWidth.update();
        iUseTemplateTrimHeight.update();
        iPaperWidth.update();
        iPaperHeight.update();
        iTrimWidth.update();
        iTrimHeight.update();

    // The chooser's mode is taken from the model's job scope mode and is set before doUpdate
    // reloads the shown template from the Template option.
    iChooser.setMode(getModel().GetJobScopeMode());
    iChooser.doUpdate();

    iAddBlanks.update();
        iDynamic.update();

    // only after updating the ui from my model, check the relations between
    // the parts..
    checkOptions();
  }

  /**
   * A new instance of this handler is attached to each of the four "use template" controls, so a
   * user change enables or disables the matching size field at once.
   */
  private class OptionChangeActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent aEvent) {
        checkOptions();
    }
  }
  private void initialize() {
    iChooser = new TemplateChooser(getModel(), "Template");

        iUseTemplatePaperWidth = new TGC_TCheckBox(getModel(), Loc.translate("autoimp.caption.UseTemplatePaperWidth"), "UseTemplatePaperWidth");
        iUseTemplatePaperWidth.setDisplayName(Loc.translate("autoimp.pubparam.UseTemplatePaperWidth"));
        iUseTemplatePaperWidth.addActionListener(new OptionChangeActionHandler());

    iPaperWidth = new TGC_TDistance(getModel(), "PaperWidth");
    // The same upper limit is set on all four distance fields.
    iPaperWidth.setMax(new BG_TUInt32(100000000L));
        iPaperWidth.setDisplayName(Loc.translate("autoimp.pubparam.PaperWidth"));


        iUseTemplatePaperHeight = new TGC_TCheckBox(getModel(), Loc.translate("autoimp.caption.UseTemplatePaperHeight"), "UseTemplatePaperHeight");
        iUseTemplatePaperHeight.setDisplayName(Loc.translate("autoimp.pubparam.UseTemplatePaperHeight"));
        iUseTemplatePaperHeight.addActionListener(new OptionChangeActionHandler());

    iPaperHeight = new TGC_TDistance(getModel(), "PaperHeight");
    iPaperHeight.setMax(new BG_TUInt32(100000000L));
        iPaperHeight.setDisplayName(Loc.translate("autoimp.pubparam.PaperHeight"));

        {
            // Texts and values are paired by position: the first entry (page trim) stores 2, the
            // second (template trim) stores 1 and the third (own trim) stores 0. So selected index
            // 2 means value 0, which is the case where checkOptions enables iTrimWidth. The
            // model's default of 0, set when a trim width is already stored, selects that entry.
            String[] lTexts ={Loc.translate("autoimp.caption.UsePagesTrimWidth"), Loc.translate("autoimp.caption.UseTemplateTrimWidth"), Loc.translate("autoimp.caption.UseMyTrimWidth")};

            Vector lValues = new Vector(3);
            lValues.add( Integer.valueOf(2));
            lValues.add( Integer.valueOf(1));
            lValues.add( Integer.valueOf(0));
            iUseTemplateTrimWidth = new TGC_TComboBox(getModel(), "UseTemplateTrimWidth", lValues , lTexts);
            iUseTemplateTrimWidth.setDisplayName(Loc.translate("autoimp.pubparam.UseTemplateTrimWidth"));
            iUseTemplateTrimWidth.addActionListener(new OptionChangeActionHandler());
        }

        {
            // Same three-way mapping as for the width: index 2 stores 0 and enables iTrimHeight.
            String[] lTexts ={Loc.translate("autoimp.caption.UsePagesTrimHeight"), Loc.translate("autoimp.caption.UseTemplateTrimHeight"), Loc.translate("autoimp.caption.UseMyTrimHeight")};
            Vector lValues = new Vector(3);
            lValues.add( Integer.valueOf(2));
            lValues.add( Integer.valueOf(1));
            lValues.add( Integer.valueOf(0));
            iUseTemplateTrimHeight = new TGC_TComboBox(getModel(), "UseTemplateTrimHeight", lValues , lTexts);
            iUseTemplateTrimHeight.setDisplayName(Loc.translate("autoimp.pubparam.UseTemplateTrimHeight"));
            iUseTemplateTrimHeight.addActionListener(new OptionChangeActionHandler());
        }

        iTrimWidth = new TGC_TDistance(getModel(), "FinishedPageWidth");
        iTrimWidth.setMax(new BG_TUInt32(100000000L));
        iTrimWidth.setDisplayName(Loc.translate("autoimp.pubparam.TrimWidth"));

        iTrimHeight = new TGC_TDistance(getModel(), "FinishedPageHeight");
        iTrimHeight.setMax(new BG_TUInt32(100000000L));
        iTrimHeight.setDisplayName(Loc.translate("autoimp.pubparam.TrimHeight"));


    iAddBlanks = new TGC_TCheckBox(getModel(), Loc.translate("autoimp.caption.AddBlanks"), "AddBlanks", false);

        iDynamic = new TGC_TCheckBox(getModel(), Loc.translate("autoimp.caption.AutoExtend"), "Dynamic", false);


        // Each sub-box pairs a "use template" control with its distance field, so the two are
        // placed together in one box.
        BG_TParameterBox lPaperWidthSubBox = new BG_TParameterBox();
        lPaperWidthSubBox.add(new TGC_TParameterPane(iUseTemplatePaperWidth));
        lPaperWidthSubBox.add(iPaperWidth);

    BG_TParameterBox lPaperHeightSubBox = new BG_TParameterBox();
        lPaperHeightSubBox.add(new TGC_TParameterPane(iUseTemplatePaperHeight));
        lPaperHeightSubBox.add(iPaperHeight);

        BG_TParameterBox lTrimWidthSubBox = new BG_TParameterBox();
        lTrimWidthSubBox.add(new TGC_TParameterPane(iUseTemplateTrimWidth));
        lTrimWidthSubBox.add(iTrimWidth);

        BG_TParameterBox lTrimHeightSubBox = new BG_TParameterBox();
        lTrimHeightSubBox.add(new TGC_TParameterPane(iUseTemplateTrimHeight));
        lTrimHeightSubBox.add(iTrimHeight);

    TGC_TParameterGroup lUnnamedGroup = new TGC_TParameterGroup(true);
    TGC_TParameterContainer lTopPane = new TGC_TParameterContainer(lUnnamedGroup, iChooser, Loc.translate("autoimp.caption.Template") + ":", true);

    // Ties the "Template:" caption to the chooser component.
    lTopPane.getLabel().setLabelFor(iChooser);

    // Components are stacked in the order they are added: the template, the paper rows, the trim
    // rows, then the two check boxes, with gradient separators between sections. Only the first
    // row of each size pair carries a caption.
    setLayout(new BG_TPageBoxLayout());
    add(lTopPane);

        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lUnnamedGroup, lPaperWidthSubBox, Loc.translate("tgc.caption.PAPER") + ":"));
        add(new TGC_TParameterContainer(lUnnamedGroup, lPaperHeightSubBox));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lUnnamedGroup, lTrimWidthSubBox,Loc.translate("autoimp.caption.Trim") + ":"));
        add(new TGC_TParameterContainer(lUnnamedGroup, lTrimHeightSubBox));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lUnnamedGroup, iAddBlanks));
        add(new TGC_TParameterContainer(lUnnamedGroup, iDynamic));
  }

    /**
     *
     * For any other reason than the model update, this method should be called
     * after updating the UI.
     */
    private void checkOptions() {
        // A paper size field is editable only while its "use template" box is cleared. A trim
        // field is editable only at index 2, the own-size entry; for example, choosing the second
        // entry (value 1, template trim) disables iTrimWidth. This method changes enabled state
        // only and never touches option values.
        iPaperWidth.setEnabled(!iUseTemplatePaperWidth.isSelected());
        iPaperHeight.setEnabled(!iUseTemplatePaperHeight.isSelected());

        iTrimWidth.setEnabled(iUseTemplateTrimWidth.getSelectedIndex() == 2);
        iTrimHeight.setEnabled(iUseTemplateTrimHeight.getSelectedIndex() == 2);
    }

  /**
   * Binds the template chooser to one option of one model rather than to the panel directly. This
   * lets the same class serve both the panel, with the AutoImpose model, and the public-parameter
   * editor, with a simple model.
   */
  private static class TemplateChooser extends IMP_TTemplateChooser {

    private static class Publishable extends TGFS_TAbstractPublishable {
      public Publishable(TemplateChooser aCanvas) {
        super(aCanvas);
      }

      /**
       * Only URLs whose text ends in .imp match this type.
       */
      protected AT_ITypeInfo createTypeInfo() {
        return new AT_TURLType(".*\\.(imp)$");
      }

      /**
       * The listener goes on the chooser and on each child it has at this moment, so clicks on
       * inner parts also reach it; children added later are not covered. The removal method below
       * mirrors this in reverse order.
       */
      protected void addPublicParameterMouseListener(MouseListener aListener) {
        super.addPublicParameterMouseListener(aListener);
        Component[] components = ((TemplateChooser) getComponent()).getComponents();
        for (int i = 0; i < components.length; i++) {
          components[i].addMouseListener(aListener);
        }
      }

      protected void removePublicParameterMouseListener(MouseListener aListener) {
        Component[] components = ((TemplateChooser) getComponent()).getComponents();
        for (int i = 0; i < components.length; i++) {
          components[i].removeMouseListener(aListener);
        }
        super.removePublicParameterMouseListener(aListener);
      }

      public String getOptionName() {
        return ((TemplateChooser) getComponent()).getOptionName();
      }

      public TGFS_TPublicParametersModel getPublicParametersModel() {
        TemplateChooser lChooser = (TemplateChooser) getComponent();
        // Returns null, rather than failing, when the chooser has no model.
        return lChooser.getModel() == null ? null : lChooser.getModel().getPublicParametersModel();
      }

      /**
       * The editor gets its own chooser on a fresh simple options model, with the same option name
       * and mode, so edits made there do not change the panel's model.
       */
      protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
        TemplateChooser lChooser = (TemplateChooser) getComponent();
        TemplateChooser lEditorChooser = new TemplateChooser(new TGF_TSimpleOptionsModel(), lChooser.getOptionName());
        lEditorChooser.setMode(lChooser.getMode());
        return new Editor(lEditorChooser);
      }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor {
      public Editor(TemplateChooser aChooser) {
        super(aChooser);
      }

      /**
       * launch reads the value from the editor chooser's own model; update stores a value there
       * and then redraws the chooser from it.
       */
      protected Object launch() {
        TemplateChooser lChooser = (TemplateChooser) getEditorComponent();
        return lChooser.getModel().getOption(lChooser.getOptionName());
      }

      protected void update(Object aUpdate) {
        TemplateChooser lChooser = (TemplateChooser) getEditorComponent();
        lChooser.getModel().setOption(lChooser.getOptionName(), aUpdate);
        lChooser.doUpdate();
      }
    }

    private TGF_IOptions iModel;
    private String iOptionName;

    private TemplateChooser(TGF_IOptions aModel, String aOptionName) {
      iModel = aModel;
      iOptionName = aOptionName;
      setOpaque(false);
      // Only a FileResource selection is written back, as its URL; a null or other resource leaves
      // the option as it was.
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          IResource lResource = getTemplate();
          if (lResource != null && lResource instanceof FileResource) {
            iModel.setOption(iOptionName, ((FileResource) lResource).getURL());
          }
        }
      });
      // The Publishable is not stored here; it receives this chooser as its component and reaches
      // it later through getComponent.
      new Publishable(this);
    }

    private TGF_IOptions getModel() {
      return iModel;
    }

    private String getOptionName() {
      return iOptionName;
    }

    /**
     * Pushes the model's value to the display, the reverse of the action listener above. A stored
     * URL is wrapped in a FileResource and shown, and a missing one clears the selection.
     */
    private void doUpdate() {
      BG_TURL lURL = (BG_TURL) iModel.getOption(iOptionName);
      if (lURL != null) {
        setTemplate(new FileResource(lURL));
      } else {
        setTemplate(null);
      }
    }
  }
}
