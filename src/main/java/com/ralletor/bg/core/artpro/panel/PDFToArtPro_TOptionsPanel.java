/*
 * Builds the Swing options panel for PDF-to-ArtPro conversion on top of a new
 * PDFToArtPro_TOptionsModel. A combo box bound to the model's Version key offers two BG_TUInt32
 * values with localised labels, and a checkbox binds to Archive. Both sit in one parameter group,
 * stacked vertically, and update refreshes both controls.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.util.Vector;

import javax.swing.BoxLayout;

public class PDFToArtPro_TOptionsPanel extends TGF_TAbstractOptionsPanel
{

  static
  {
    Loc.addDatabase("pdftoartpro");
    Loc.addDatabase("artproconversion");
  }

  public PDFToArtPro_TOptionsPanel() throws Exception
  {
    // The model is created here and reached afterwards through getModel, so the controls below
    // bind to this instance.
    super(new PDFToArtPro_TOptionsModel());

    this.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

    //
    // ArtPro Version
    //
    Vector lVersions = new Vector(2);
    lVersions.addElement(new BG_TUInt32(0L));    // 8.x
    lVersions.addElement(new BG_TUInt32(7L));    // 7.x
    // Labels pair with lVersions by position: the first label goes with 0, the second with 7.
    String[] labels = {Loc.translate("artproconversion.caption.ArtPro8x"),
                       Loc.translate("artproconversion.caption.ArtPro7x")};
    iVersion = new TGC_TComboBox(this.getModel(), "Version", lVersions, labels);

    //
    // Add Archive
    //
    iArchive = new TGC_TCheckBox(getModel(), Loc.translate("artproconversion.caption.Archive"), "Archive", false);

    // Group
    TGC_TParameterGroup lGroup = new TGC_TParameterGroup();
    // PAGE_AXIS stacks the two containers top to bottom in the order they are added.
    this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    add(new TGC_TParameterContainer(lGroup, iVersion, Loc.translate("artproconversion.caption.Version") + ":"));
    // Both containers take the same lGroup; the checkbox gets no separate label because its
    // caption was given when it was built.
    add(new TGC_TParameterContainer(lGroup, iArchive));
  }

  public void update()
  {
    // Both controls are non-null once the constructor has finished, so calling update after
    // construction is valid.
    iVersion.update();
    iArchive.update();
  }

  private TGC_TComboBox iVersion = null;
  private TGC_TCheckBox iArchive = null;

}
