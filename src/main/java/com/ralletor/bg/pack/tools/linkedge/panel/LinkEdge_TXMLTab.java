package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * XML report tab. The unit and opacity-mask controls depend on the XML and XMP options.
 */
public class LinkEdge_TXMLTab extends JPanel
{
    private LinkEdge_TOptionsModel iModel;
    private TGC_TCheckBox iCB_XML;
    private TGC_TCheckBox iCB_IgnoreOpacityMaskInks;
    private TGC_TRadioGroup iRadio_XMP;
    private TGC_TComboBox iCmB_XMLMetric;

    public LinkEdge_TXMLTab(LinkEdge_TOptionsModel iModel) throws Exception
    {
        super();

        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTabBorder());

        this.iModel = iModel;
        setLayout(new GridBagLayout());

        // create the unit values and their labels
        Vector vUnitIndex = new Vector(2);
        // Values follow the label order: BG_TUInt32(1) is shown as mm and 0 as inch. The model's
        // default XMLMetric of 1 therefore selects mm.
        vUnitIndex.addElement(new BG_TUInt32(1L));
        vUnitIndex.addElement(new BG_TUInt32(0L));
        String[] veUnit = new String[2];
        veUnit[0] = Loc.translate("linkedge.option.mm");
        veUnit[1] = Loc.translate("linkedge.option.inch");

        // create the combo boxes and the check boxes

        iCB_XML = new TGC_TCheckBox(iModel, Loc.translate("linkedge.option.XML"), "XML", false);

        String[] selections = new String[2];
        Boolean[] selValues = new Boolean[2];

        selections[0] = Loc.translate("linkedge.option.xmpstyle");
        selections[1] = Loc.translate("linkedge.option.oldstyle");
        // XMP true selects the xmp style and false the old style. The model registers true as the
        // default.
        selValues[0] = Boolean.TRUE;
        selValues[1] = Boolean.FALSE;

        // create the label for the radio buttons
        JLabel xmlStructLabel = new JLabel(Loc.translate("linkedge.caption.XMLStruct"));

        // the radio buttons themselves
        iRadio_XMP = new TGC_TRadioGroup(iModel, "XMP", selValues, selections, new String(""));
        iRadio_XMP.setBorder(new EmptyBorder(0,15,0,0));
        iCmB_XMLMetric = new TGC_TComboBox(iModel,"XMLMetric", vUnitIndex, veUnit);

        // create the label for the combo box
        JLabel xmlUnitLabel = new JLabel(Loc.translate("linkedge.caption.XMLUnit"));

        iCB_IgnoreOpacityMaskInks = new TGC_TCheckBox(iModel, Loc.translate("linkedge.caption.HideOpacityMaskInks"), "HideOpacityMaskInks", false);

        // put the label and its component in a horizontal box
        BG_TParameterBox horizontalBox = new BG_TParameterBox();
        horizontalBox.add(xmlUnitLabel);
        horizontalBox.add(Box.createHorizontalStrut(5));
        horizontalBox.add(iCmB_XMLMetric);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,0);
        c.fill =GridBagConstraints.HORIZONTAL;
        c.anchor =GridBagConstraints.NORTHWEST;
        c.weightx = 0;
        c.weighty = 0;
        c.gridy = 0;  //start at the top-left
        c.gridx = 0;
        c.insets.left = 0;
        this.add(iCB_XML,c);

        c.insets.top = 8;

        c.gridwidth =GridBagConstraints.REMAINDER;
        c.gridy++;
        this.add(new JSeparator(), c);

        c.gridy++;  // go to next row
        this.add(xmlStructLabel, c);  // add the xmlStructLabel
        c.gridy++;  // go to next row again
        c.insets.left = 6;
        c.gridwidth =GridBagConstraints.REMAINDER;
        this.add(iRadio_XMP, c);							// add the radio buttons

        c.gridy++;  // go to next row again
        c.insets.left = 0;
        this.add(new JSeparator(), c);

        c.gridy++;  // go to next row
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill =GridBagConstraints.NONE;
        this.add(horizontalBox, c);			// add the horizontal box

        c.gridy++;  // go to next row
        this.add(iCB_IgnoreOpacityMaskInks, c);
        c.gridy++;
        // The glue row takes all extra height, which keeps the other rows at the top.
        c.weighty = 1;
        c.fill =GridBagConstraints.BOTH;
    	this.add(Box.createGlue(), c);

}

    public void update()
    {
        // call update on each of the the components:
        iCB_XML.update();
        // Components are refreshed before their enabled state is derived from the options.
        iRadio_XMP.update();
        iCmB_XMLMetric.update();
        iCB_IgnoreOpacityMaskInks.update();

        // get the state of the checkboxes
        boolean xmlstate = ((Boolean)iModel.getOption("XML")).booleanValue();
        boolean xmpstate =((Boolean)iModel.getOption("XMP")).booleanValue();

        // enable (or disable) the components
        iCmB_XMLMetric.setEnabled(xmlstate&&!xmpstate);
        iCB_IgnoreOpacityMaskInks.setEnabled(xmlstate&&xmpstate);
        iRadio_XMP.setEnabled(xmlstate);
    }

    public void launch()
    {
    }
}
