/*
 * A database panel: one button opens an XML chooser, one opens a CSV dialog, a path field edits
 * VDP_ImageMarkPath, and a read-only text area summarises the current database options. Choosing
 * an XML file stores VDP_XMLFileSpec and sets VDP_FILE_TYPE to "XML". Confirming the CSV dialog
 * sets VDP_FILE_TYPE to "CSV". Both then call updateDbDetails, which rebuilds the summary from
 * model options, using static maps to turn stored encoding and separator values into localised
 * labels. update enables the panel and refreshes it while the grid index is non-negative, and
 * otherwise disables and clears it; a "GridIdx" property change triggers update.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class VDP_PLA2PPML_TDatabaseGroup extends JPanel implements VDP_PLA2PPML_IOptionNames, PropertyChangeListener {

    /**
     * Maps a stored encoding value to its display label; Option2String shows the raw value for any
     * encoding not listed here.
     */
    protected static Hashtable sEncodingMap = new Hashtable(1);
    protected static Hashtable sSeparatorMap;

    static {
        sEncodingMap.put("UTF-8", Loc.translate("vdp_pla2ppml.csv.encoding.UTF-8"));
        // Maps the five supported stored separator values to their localised display labels.
        sSeparatorMap = new Hashtable(5);
        sSeparatorMap.put("", Loc.translate("vdp_pla2ppml.csv.separator.Automatic"));
        sSeparatorMap.put(",", Loc.translate("vdp_pla2ppml.csv.separator.Comma"));
        sSeparatorMap.put(";", Loc.translate("vdp_pla2ppml.csv.separator.Semicolon"));
        sSeparatorMap.put(" ", Loc.translate("vdp_pla2ppml.csv.separator.Space"));
        sSeparatorMap.put("\t", Loc.translate("vdp_pla2ppml.csv.separator.Tab"));
    }

    protected VDP_PLA2PPML_IOptionsEx iModel;
    /**
     * Never placed in the layout; it exists for its file chooser and its change listener, reached
     * through iButtonXML.
     */
    protected VDP_PLA2PPML_TURL       iXMLPath;
    protected JButton               iButtonXML;
    protected JButton               iButtonCSV;
    protected VDP_PLA2PPML_TURL       iImagePath;
    protected JLabel                iImagePathLbl;
    protected JTextArea             iDbDetails;
    protected JPanel                iDbDetailsPanel;
    /**
     * Created on the first CSV click and reused afterwards, so the dialog keeps its state between
     * openings.
     */
    protected VDP_PLA2PPML_TCSVDialog iCSVDialog;

    public VDP_PLA2PPML_TDatabaseGroup(VDP_PLA2PPML_IOptionsEx iModel_i) {
        iModel = iModel_i;
        BuildControls();
        LayoutControls();
    }

    protected void BuildControls() {
        iXMLPath = new VDP_PLA2PPML_TURL(false);
        ResourceFilter_Ext f = new ResourceFilter_Ext("xml", Loc.translate("vdp_pla2ppml.xml.XMLFiles"));
        iXMLPath.AddFilter(f);
        // Only files ending in xml can be picked; the all-files filter is removed.
        iXMLPath.setAcceptAllFileFilterUsed(false);
        iXMLPath.SetBrowseMode(JFileChooser.FILES_ONLY);
        iXMLPath.setBrowseCaption(Loc.translate("vdp_pla2ppml.OpenXML"));
        // This listener stores the chosen file under VDP_XMLFileSpec, then also switches the
        // database type to XML and refreshes the summary.
        iXMLPath.AddOutputSpecChangeListener(new XMLPathChangedListener(iModel, "VDP_XMLFileSpec", iXMLPath));

        iButtonXML = new JButton(Loc.translate("vdp_pla2ppml.OpenXML"));
        iButtonXML.addActionListener(new OpenXMLListener());
        iButtonCSV = new JButton(Loc.translate("vdp_pla2ppml.OpenCSV"));
        iButtonCSV.addActionListener(new OpenCSVListener());

        iImagePathLbl = new JLabel(Loc.translate("vdp_pla2ppml.ImagePath"));
        iImagePath = new VDP_PLA2PPML_TURL(false);
        iImagePath.SetDirOnly(true);
        iImagePath.AddOutputSpecChangeListener(new VDP_PLA2PPML_TURLChangeListener(iModel, "VDP_ImageMarkPath", iImagePath));

        iDbDetails = new JTextArea();
        // A null background makes the text area take its parent's background, so it reads as a
        // label rather than an input.
        iDbDetails.setBackground(null);
        iDbDetails.setEditable(false);
        iDbDetailsPanel = new JPanel(new BorderLayout());
        iDbDetailsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.DatabaseDetails")),
                    iDbDetailsPanel.getBorder()));
        iDbDetailsPanel.add(iDbDetails);
    }

    protected void LayoutControls() {
        JPanel        p = new JPanel();
        GridBagConstraints constr;

        p.setLayout(new GridBagLayout());
        constr = new GridBagConstraints();
        constr.gridy      = 0;
        constr.gridx      = 0;
        constr.insets     = new Insets(2, 2, 2, 2);
        constr.anchor     = GridBagConstraints.NORTHWEST;
        constr.fill       = GridBagConstraints.BOTH;
        constr.weightx    = 1;
        constr.weighty    = 0;
        // Row 0 holds the two open buttons side by side with equal weight, so they share the width
        // evenly.
        p.add(iButtonXML, constr);
        constr.gridx      = 1;
        p.add(iButtonCSV, constr);
        constr.gridy++;
        constr.gridx      = 0;
        // gridwidth 2 stays set for every later row, so the details, label, path field and filler
        // each span both button columns.
        constr.gridwidth  = 2;
        p.add(iDbDetailsPanel, constr);
        constr.gridy++;
        constr.gridx      = 0;
        // The larger top inset separates the image-path label from the details box above it.
        constr.insets     = new Insets(6, 2, 2, 2);
        p.add(iImagePathLbl, constr);
        constr.gridy++;
        constr.gridx      = 0;
        constr.insets     = new Insets(2, 2, 2, 2);
        constr.anchor     = GridBagConstraints.NORTH;
        constr.fill       = GridBagConstraints.BOTH;
        constr.weightx    = 3;
        p.add(iImagePath, constr);
        constr.gridy++;
        constr.anchor     = GridBagConstraints.NORTHWEST;
        constr.fill       = GridBagConstraints.BOTH;
        // The empty filler with weighty 1 absorbs extra height and keeps the controls at the top.
        constr.weighty    = 1;
        p.add(new JPanel(), constr);

        removeAll();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.Database")),
                    getBorder()));
        add(p);
    }

    public void update() {
        if (iModel.getGridIdx() >= 0) {
            setEnabled(true);
            Object val;
            val = iModel.getOption("VDP_ImageMarkPath");
            // The path field is refreshed from the stored option; the database summary is rebuilt
            // separately just below.
            iImagePath.update(val);

            updateDbDetails();
        }
        else {
            setEnabled(false);
            // With no grid selected the path field is cleared and the summary emptied rather than
            // left stale.
            iImagePath.update(null, null);
            iDbDetails.setText("");
        }
    }

    /**
     * Turns a file option into display text: a BG_TURL gives its file name, a String is used as
     * is, and null or any other type gives "".
     */
    protected String File2String(Object val) {
        String s;
        if (val == null) {
            s = "";
        } else if (val instanceof BG_TURL) {
            s = ((BG_TURL)val).FileName();
        } else if (val instanceof String) {
            s = (String) val;
        } else {
            s = "";
        }
        return s;
    }

    /**
     * The option must be a String or null, because of the cast. A value found in the map is shown
     * as its label, an unknown value as itself, and a missing option as "".
     */
    protected String Option2String(String name, Hashtable map) {
        String s;
        String option = (String)iModel.getOption(name);
        if (option != null) {
            s = (String) map.get(option);
            if (s == null) {
                s = option;
            }
        }
        else {
            s = "";
        }
        return s;
    }

    protected void updateDbDetails() {
        String str = "";
        String dbType;

        // With no VDP_FILE_TYPE set, the summary is built as XML. A type other than "XML" or "CSV"
        // leaves the text area empty.
        dbType = (String)iModel.getOptionDefault("VDP_FILE_TYPE", "XML");
        if (dbType.equals("XML")) {
            Object val  = iModel.getOption("VDP_XMLFileSpec");
            String file = File2String(val);

            // An empty-string file spec counts as no file, as null does.
            if (val != null && !val.equals("")) {
                str += Loc.translate("vdp_pla2ppml.dbinfo.DBFile") + "\n";
                str += "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + file;
            }
            else {
                str += Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
            }
        }
        else if (dbType.equals("CSV")) {
            Object val = iModel.getOption("VDP_CSV_FILE_NAME");
            String file1 = File2String(val);
            String enc1  = Option2String("VDP_CSV_ENCODING", sEncodingMap);
            String sep1  = Option2String("VDP_CSV_SEPARATOR", sSeparatorMap);
            // The first CSV line gives the field names unless VDP_CSV_USE_FIRST_LINE is set. Only
            // the value 1 keeps it true: 0 or 2 turn it off, and then the second file is reported.
            boolean useFirstLine = true;

            BG_TUInt32 firstLineVal = (BG_TUInt32)iModel.getOption("VDP_CSV_USE_FIRST_LINE");
            if (firstLineVal != null) {
                useFirstLine = (firstLineVal.intValue() == 1);
            }

            Object val2  = iModel.getOption("VDP_CSV_FILE_NAME2");
            String file2 = File2String(val2);
            String enc2  = Option2String("VDP_CSV_ENCODING2", sEncodingMap);
            String sep2  = Option2String("VDP_CSV_SEPARATOR2", sSeparatorMap);

            if (val != null && !val.equals("")) {
                str += Loc.translate("vdp_pla2ppml.dbinfo.DBFile") + "\n";
                str += "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + file1 + "\n";
                str += "    " + Loc.translate("vdp_pla2ppml.csv.Encoding") + " " + enc1 + "\n";
                str += "    " + Loc.translate("vdp_pla2ppml.csv.FieldSeparator") + " " + sep1 + "\n";
                str += "\n";
                str += Loc.translate("vdp_pla2ppml.dbinfo.FieldNames") + "\n";
                // When the first line is used, any second-file settings are left out of the
                // summary even if they are stored.
                if (useFirstLine) {
                    str += "    " + Loc.translate("vdp_pla2ppml.dbinfo.UsingFirst");
                }
                else if (val2 != null && !val2.equals("")) {
                    str += "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + file2 + "\n";
                    str += "    " + Loc.translate("vdp_pla2ppml.csv.Encoding") + " " + enc2 + "\n";
                    str += "    " + Loc.translate("vdp_pla2ppml.csv.FieldSeparator") + " " + sep2;
                }
                else {
                    str += "    " + Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
                }
            }
            else {
                str += Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
            }
        }

        iDbDetails.setText(str);
    }

    /**
     * Disabling also reaches the buttons and path field, which Swing does not do on its own for
     * child components; the read-only details area is left alone.
     */
    public void setEnabled(boolean enabled) {
        iButtonXML.setEnabled(enabled);
        iButtonCSV.setEnabled(enabled);
        iImagePath.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("GridIdx")) {
            update();
        }
    }

    protected class XMLPathChangedListener extends VDP_PLA2PPML_TURLChangeListener {
        public XMLPathChangedListener(TGF_IOptions model_i, String name_i, VDP_PLA2PPML_TURL mUrl_i) {
            super(model_i, name_i, mUrl_i);
        }

        public void OutputSpecChanged(BG_TURL newUrl_i, String name_i) {
            // The superclass stores the new spec first, so updateDbDetails below already sees the
            // new file name.
            super.OutputSpecChanged(newUrl_i, name_i);
            iModel.setOption("VDP_FILE_TYPE", "XML");
            updateDbDetails();
        }
    }

    protected class OpenXMLListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            // Clicking the hidden field's browse button programmatically opens its XML file
            // chooser.
            iXMLPath.GetBrowseButton().doClick();
        }
    }

    protected class OpenCSVListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if ( iCSVDialog == null ) {
                // The dialog is owned by the window containing this panel and is centred once, at
                // creation.
                iCSVDialog = new VDP_PLA2PPML_TCSVDialog(
                        (Window)VDP_PLA2PPML_TDatabaseGroup.this.getTopLevelAncestor());
                BGUtilities.centerWindow(iCSVDialog);
            }
            // The type switches to CSV and the summary refreshes only when showDialog returns
            // true; otherwise the model's file type is left as it was.
            if (iCSVDialog.showDialog(iModel)) {
                iModel.setOption("VDP_FILE_TYPE", "CSV");
                updateDbDetails();
            }
        }
    }
}
