/*
 * Builds the content of the Output tab. A top row holds a version label, a spacer, a PDF version
 * combo bound to the model's "pdfversion" property, and a security panel. Beneath it, the general
 * output panel takes the centre with a page-range panel on its right. The version label and the
 * general panel's labels are given a common width, so the columns line up. An inner listener
 * refreshes only the general output panel when one of three model properties changes, while
 * update() refreshes every child from the model.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TPageRangePanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TSecurityPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TOutputGeneralPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PDFXOut_TOutputPanel extends JPanel
  {
  /**
   * No space on top, 5 pixels left, 2 bottom and 1 right. Used for the version label and the
   * security panel cells.
   */
  private static final Insets DEFAULT_INSETS=new Insets(0,5,2,1);

  private PDFXOut_TOptionsModel iModel;

  private TGC_TComboBox 		iCoB_version;
  private APDL_TPageRangePanel     iP_PageRangePanel;
  private APDL_TSecurityPanel      iP_SecurityPanel;
  private PSOut_TOutputGeneralPanel     iOutputGeneralPanel;

  //---  methods :
  public static String CaptionForTab()
  	{
  	return Loc.translate("apdlout.caption.output");
  	}

  public PDFXOut_TOutputPanel(PDFXOut_TOptionsModel theModel)
  	{
  	iModel = theModel;
  	// The listener is an inner-class instance, so it reads this panel's fields, including
  	// iOutputGeneralPanel.
  	iModel.addPropertyChangeListener(new ModelListener());
    initialize();
  	}


  private void initialize()
  	{
    setLayout(new BorderLayout());
  	//	PDF version selection
    JPanel verPanel = new JPanel(new GridBagLayout());

    TGC_TLabel versionLabel = new TGC_TLabel(Loc.translate("apdlout.pdf.output.version"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = DEFAULT_INSETS;
    gbc.gridx = 0;
    gbc.gridy = 0;
    verPanel.add(versionLabel, gbc);
    ImageIcon vsepicon = BG_TImageIcon.LoadImageFor("mc_hsize");
    // This is a fully transparent image one pixel high and as wide as the "mc_hsize" icon. The
    // label in column 1 reserves that much horizontal gap without drawing anything.
    BufferedImage bi = new BufferedImage(vsepicon.getIconWidth(),1,BufferedImage.TYPE_INT_ARGB);
    ImageIcon ii = new ImageIcon(bi);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 0;
    verPanel.add(new JLabel(ii),gbc);


    // The seven IDs and the seven names below are paired by position, so a new version needs an
    // entry at the same index in both.
    Vector versionIDList = new Vector(7);
    versionIDList.addElement(new BG_TUInt32(13L));
    versionIDList.addElement(new BG_TUInt32(12L));
    versionIDList.addElement(new BG_TUInt32(10L));
    versionIDList.addElement(new BG_TUInt32(8L));
    versionIDList.addElement(new BG_TUInt32(6L));
    versionIDList.addElement(new BG_TUInt32(9L));
    versionIDList.addElement(new BG_TUInt32(4L));

    String[] versionNames = { Loc.translate("apdlout.pdf.output.v16"),
                              Loc.translate("apdlout.pdf.output.v15"),
                              Loc.translate("apdlout.pdf.output.PDFIll"),
                              Loc.translate("apdlout.pdf.output.PDF2003"),
                              Loc.translate("apdlout.pdf.output.PDFa2001"),
                              Loc.translate("apdlout.pdf.output.v14"),
                              Loc.translate("apdlout.pdf.output.v13")};
    iCoB_version =  new TGC_TComboBox(iModel, "pdfversion",  versionIDList, versionNames);

    versionLabel.setLabelFor(iCoB_version);


    gbc = new GridBagConstraints();
    // The 10-pixel top and bottom insets give the row its height. A weightx of 1.0 with horizontal
    // fill lets the combo take all spare width.
    gbc.insets = new Insets(10,5,10,1);
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    verPanel.add(iCoB_version,gbc);

    iP_SecurityPanel = new APDL_TSecurityPanel( iModel );
    gbc = new GridBagConstraints();
    gbc.insets = DEFAULT_INSETS;
    gbc.gridx = 3;
    gbc.gridy = 0;
    verPanel.add(iP_SecurityPanel,gbc);

    add(verPanel, BorderLayout.PAGE_START);

    iOutputGeneralPanel = new PSOut_TOutputGeneralPanel( iModel, true, "borders" );
    // Align the version label with the widest label of the general output panel
    JLabel ogp_label = iOutputGeneralPanel.getWidestLabel();
    // Whichever label is wider sets the width. For example, a version label of 80 pixels and a
    // widest label of 100 pixels sets the version label's preferred and minimum width to 100. If
    // they are 120 and 100, the general panel is told 120 instead, and equal widths change
    // nothing.
    if( ogp_label != null )
    {
      Dimension prefSize = versionLabel.getPreferredSize();
      Dimension prefSize2 = ogp_label.getPreferredSize();

      if( prefSize != null && prefSize2 != null )
      {
        if( prefSize.width > prefSize2.width )
          iOutputGeneralPanel.setPreferredLabelWidth( prefSize.width );
        else if( prefSize.width < prefSize2.width )
        {
          prefSize.width = prefSize2.width;
          versionLabel.setPreferredSize(prefSize);
          versionLabel.setMinimumSize(prefSize);
        }
      }
    }

    iP_PageRangePanel = new APDL_TPageRangePanel( iModel );
    // This wraps the panel's existing border with a 5-pixel left gap, separating it from the
    // general output panel.
    iP_PageRangePanel.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder(0,5,0,0), iP_PageRangePanel.getBorder()) );

    JPanel ios_panel = new JPanel( new BorderLayout() );
    ios_panel.add( iOutputGeneralPanel, BorderLayout.CENTER);
    ios_panel.add( iP_PageRangePanel, BorderLayout.LINE_END);
    JPanel bottomPanel = new JPanel( new BorderLayout() );
    // Placing the row at PAGE_START keeps it at its preferred height instead of stretching it to
    // the tab's full height.
    bottomPanel.add( ios_panel, BorderLayout.PAGE_START );
    add(bottomPanel, BorderLayout.CENTER);

    }


  public void launch()
  	{
    // Only the page-range panel needs launching here.
    iP_PageRangePanel.launch();
  	}

  public void setShowRegmarks(boolean value)
    {
    iOutputGeneralPanel.setShowRegmarks(value);
    }

  public boolean getShowRegmarks()
    {
    return iOutputGeneralPanel.isShowRegmarks();
    }

  public void update()
  	{
  	iCoB_version.update();
    iOutputGeneralPanel.update();
    iP_PageRangePanel.update();
    iP_SecurityPanel.update();
    }

  public void setShowPageList(boolean theShow)
    {
    // Hiding the panel lets the BorderLayout give its space to the general output panel.
    iP_PageRangePanel.setVisible(theShow);
    }


  // Inner class for listening to model changes:
  private class ModelListener implements PropertyChangeListener
  	{
  	public void propertyChange(PropertyChangeEvent theEvent)
  		{

  		String propertyName = theEvent.getPropertyName();
  		// Comparing against the literals also handles a null property name, which
  		// PropertyChangeEvent allows. Such an event, like any other property name, causes no
  		// refresh.
  		if ("emulsionup".equals(propertyName) ||
  		    "image".equals(propertyName) ||
        "outputtype".equals(propertyName))
  			{
        iOutputGeneralPanel.update();
  			}
  		}
  	}
  }
