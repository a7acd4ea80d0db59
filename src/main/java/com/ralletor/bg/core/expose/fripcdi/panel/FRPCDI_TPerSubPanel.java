/*
 * Shows a perimeter in a chosen length unit while keeping it in millimetres in the options model,
 * under "Perimeter", with the unit stored under "PerimeterUnit". A CardLayout switches between the
 * editable field-and-unit pair and a disabled, empty placeholder pair of the same size. update()
 * recomputes the millimetre value, converts it for display and picks the card. The two input
 * listeners convert the other way and write the model, and they share the last millimetre value
 * through iPerInMM. A PixelClock change in the model re-derives the stored perimeter but does not
 * refresh the displayed text.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FRPCDI_TPerSubPanel
extends JPanel {

    private static final long serialVersionUID = 1L;

    private FRPCDI_IOptionsModel iOptionsModel;

    /**
     * Static, so every instance shares one format, the one chosen by the most recent update() of
     * any instance; PerValueListener parses typed text with it.
     */
    private static DecimalFormat iPerFormat;

    private TGC_TNumericField iPerEdit;

    private TGC_TComboBox iPerUnits;

    /**
     * Placeholder on the not-applicable card, disabled and empty, sized like the real field so the
     * panel keeps its size when the card changes.
     */
    private BG_TNumericTextField iDummyEdit;

    private JComboBox iDummyUnits;

    private CardLayout iCardLay;


    /**
     * Cleared by enablePerimeter(false); while it is false, update() leaves the field's editable
     * and enabled state alone, and the zero-perimeter fallback does not re-enable the field.
     */
    private boolean iEnablePerEdit = true;

    private static String iPerEditCard = "0";

    private static String iNotApplCard = "1";

    /**
     * Last perimeter in millimetres; PerUnitsListener converts from it, so switching units shows
     * the same length instead of reinterpreting the number on screen.
     */
    double iPerInMM;

    /**
     * Order matters: PerUnitsListener maps the combo's selected index straight into this array.
     */
    private static final String unitsPerLoc[] = { 
        "mm", "mil", "inch" };

    FRPCDI_TPerSubPanel(FRPCDI_IOptionsModel iOptModel) {
        super();

        iOptionsModel = iOptModel;
        ExpOutputPropertyChangeListener l = new ExpOutputPropertyChangeListener();
        // Only PixelClock events are requested from the model.
        iOptionsModel.addPropertyChangeListener("PixelClock",l);


        // Integer pattern without grouping, used only for the placeholder field.
        DecimalFormat f = new DecimalFormat();
        f.applyPattern("########0");

        iPerEdit = new TGC_TNumericField(
                iOptionsModel.getMergeModel(), "Perimeter", 9, Double.class);
        iPerEdit.SetMinimumFractionDigits(2);

        FontMetrics fm = iPerEdit.getFontMetrics(getFont());
        Dimension size = iPerEdit.getPreferredSize();
        // Width of 13 characters in the panel font; setting size, preferred, minimum and maximum
        // pins the field to that width under GridBagLayout.
        size.width = fm.stringWidth("aaaaaaaaaaaaa");

        iPerEdit.setFloat(true);
        iPerEdit.setMax(9000000);
        iPerEdit.setMin(0);
        iPerEdit.setSize(size);
        iPerEdit.setPreferredSize(size);
        iPerEdit.setMinimumSize(size);
        iPerEdit.setMaximumSize(size);

        Vector<String> vec = new Vector<String>(unitsPerLoc.length);
        for (int i = 0; i < unitsPerLoc.length; i++)
            vec.addElement(unitsPerLoc[i]);
        iPerUnits = new TGC_TComboBox(
                iOptModel.getMergeModel(), "PerimeterUnit", vec, unitsPerLoc);
        Dimension comboSize = iPerUnits.getPreferredSize();
        // The combo gets the field's height and a 12-character width, so both cards line up.
        comboSize.height = size.height;
        comboSize.width = fm.stringWidth("aaaaaaaaaaaa");
        iPerUnits.setSize(comboSize);
        iPerUnits.setPreferredSize(comboSize);
        iPerUnits.setMinimumSize(comboSize);
        iPerUnits.setMaximumSize(comboSize);

        iDummyEdit = new BG_TNumericTextField(f);
        iDummyEdit.setSize(size);
        iDummyEdit.setPreferredSize(size);
        iDummyEdit.setMinimumSize(size);
        iDummyEdit.setMaximumSize(size);
        iDummyEdit.setOpaque(false);
        iDummyEdit.setEnabled(false);
        iDummyEdit.setText("");

        iDummyUnits = new JComboBox();
        iDummyUnits.setSize(comboSize);
        iDummyUnits.setPreferredSize(comboSize);
        iDummyUnits.setMinimumSize(comboSize);
        iDummyUnits.setMaximumSize(comboSize);
        iDummyUnits.setEnabled(false);

        JPanel tmpPanel = new JPanel();
        tmpPanel.setOpaque(false);
        GridBagLayout gbl = new GridBagLayout();
        tmpPanel.setLayout(gbl);
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridy = 0;
        gb.gridx = 0;
        gb.weightx = 1.0;
        gbl.setConstraints(iPerEdit, gb);
        tmpPanel.add(iPerEdit);
        gb.gridx = 1;
        gb.insets = new Insets(0, 3, 0, 0);
        gb.weightx = 0.0;
        gbl.setConstraints(iPerUnits, gb);
        tmpPanel.add(iPerUnits);

        JPanel dumPanel = new JPanel();
        dumPanel.setOpaque(false);
        gbl = new GridBagLayout();
        dumPanel.setLayout(gbl);
        gb = new GridBagConstraints();
        gb.gridy = 0;
        gb.gridx = 0;
        gbl.setConstraints(iDummyEdit, gb);
        dumPanel.add(iDummyEdit);
        gb.gridx = 1;
        gb.insets = new Insets(0, 3, 0, 0);
        gbl.setConstraints(iDummyUnits, gb);
        dumPanel.add(iDummyUnits);

        // The first card added, the editable pair, is the one CardLayout shows until update()
        // chooses a card.
        iCardLay = new CardLayout();
        JPanel def = this;
        def.setLayout(iCardLay);
        def.setOpaque(false);
        def.add(tmpPanel, iPerEditCard);
        def.add(dumPanel, iNotApplCard);

        iPerEdit.addChangeListener(new PerValueListener("Perimeter"));
        iPerUnits.addActionListener(new PerUnitsListener());

        TGFS_TDBG.Type(
                2, " FRPCDI_TPerSubPanel: Construction done.");
    }

    /**
     * Editability is set from Conf first, then the perimeter helper may re-enable the field, then
     * the value is converted and shown. perimNotAppl only picks the visible card; the value is
     * still recomputed and written to the model.
     */
    public void update(boolean perimNotAppl) {
        TGFS_TDBG.Type(
                2, " FRPGen_TPerSubPanel: Update started.");
        String conf = (String) iOptionsModel.getOption("Conf");
        if (iEnablePerEdit){
            iPerEdit.setEditable(conf.equals(""));
        }
        if (iEnablePerEdit){
            iPerEdit.setEnabled(conf.equals(""));
        }
        // The result becomes iPerInMM, the base for later unit switches.
        iPerInMM = setCorrectPerimeterValueAndSetEditable();
        String unit = iOptionsModel.getUnit("PerimeterUnit");
        // For example, a stored 25.4 mm with PerimeterUnit "inch" puts 1 in the field.
        double value = UTL_TUnits.convertUnitValue(iPerInMM, "mm", unit);
        // The format is installed before setValue, so the new value is rendered with this unit's
        // digits.
        iPerFormat = UTL_TUnitFormats.formatForUnit(unit);
        iPerEdit.setFormat(iPerFormat);
        iPerEdit.setValue(value);
        iPerUnits.setSelectedItem(unit);

        if (perimNotAppl)
            iCardLay.show(this, iNotApplCard);
        else
            iCardLay.show(this, iPerEditCard);
        
        TGFS_TDBG.Type(2, " FRPGen_TPerSubPanel: Update done.");
    }

    /**
     * The argument is read as inches, so "2" becomes 50.8 mm; the field shows it in mm and the
     * combo is moved to mm to match. A non-numeric string throws NumberFormatException from new
     * Double.
     */
    public void setPerimeter(String iPerim){
        double iCal;

        iCal = UTL_TUnits.convertUnitValue (
                new Double(iPerim).doubleValue(), ("inch"), ("mm"));
        iPerEdit.setValue(iCal);
        iOptionsModel.setOption("Perimeter", iCal);

        iPerUnits.setSelectedItem (("mm"));        

    }

    /**
     * Acts on the field at once and records the choice for later update() calls.
     */
    public void enablePerimeter(boolean Value){
        iPerEdit.setEnabled (Value);
        iEnablePerEdit  = Value;

    }

    public TGC_TNumericField getPerimeterEditField(){
        return iPerEdit; 
    }

    private class PerUnitsListener
    implements ActionListener {

        /**
         * With iPerInMM at 25.4 and "inch" selected, the field shows 1; only the unit option
         * changes in the model, not the millimetre value.
         */
        public void actionPerformed(ActionEvent e) {
            String unit = unitsPerLoc[iPerUnits.getSelectedIndex()]; 
            double d = UTL_TUnits.convertUnitValue(iPerInMM, "mm", unit);
            iPerEdit.setValue(d);
            iOptionsModel.setOption("PerimeterUnit", unit);
        }
    } // class PerUnitsListener 


    private class PerValueListener
    implements ChangeListener {

        public PerValueListener(String key) {
            iKey = key;
        }
        private String iKey;

        /**
         * If parsing fails, the value falls back to 0. With no PerimeterUnit in the model, it
         * returns before touching iPerInMM or the option. Otherwise it converts to millimetres, so
         * text "2" with unit inch stores 50.8.
         */
        public void stateChanged(ChangeEvent e) {
            String iString;
            double iDouble;
            iString = iPerEdit.getText();

            try{ // The user may type the value by hand, so the text field is parsed.
                Number a = iPerFormat.parse(iString);                           
                iDouble = a.doubleValue();
                // Writing the parsed number back normalizes the field to the format.
                iPerEdit.setValue(iDouble);

            }catch(Exception ex){

                iDouble = 0; 
            }
            System.out.println("De waarde van de perimeter is"+iDouble);    
            String unit = iOptionsModel.getUnit("PerimeterUnit");
            if (unit == null)
                return;

            double d = UTL_TUnits.convertUnitValue(iDouble, unit, "mm");
            iPerInMM = d;
            iOptionsModel.setOption(iKey, d);
        }
    } // class PerValueListener 


    /**
     * Returns the perimeter in mm and writes it back to "Perimeter". With an empty Conf the stored
     * value is kept, unless it is 0, in which case the model's value for that Conf is used. With a
     * Conf, that configuration's value wins, except that when it is 0 and editing is allowed the
     * stored value is kept and the field is re-enabled for manual entry. Any exception inside the
     * try blocks makes it return 0.
     */
    private double setCorrectPerimeterValueAndSetEditable(){
        String conf = (String) iOptionsModel.getOption("Conf");

        double perimenter;
        if(conf.equals("")){
            perimenter = ((Double)iOptionsModel.getOption("Perimeter")).doubleValue();
            // Set before the zero fallback; update() then replaces it with the return value, but
            // the PixelClock path does not.
            iPerInMM = perimenter;
            try {
                if (perimenter == 0){
                    perimenter = iOptionsModel.getPerimeterForCDI(conf);
                }
                iOptionsModel.setOption("Perimeter",perimenter);
            } catch (Exception e) {
                e.printStackTrace();
                perimenter = 0 ;
            }
        }else{


            try {
                perimenter = iOptionsModel.getPerimeterForCDI(conf);
                if(perimenter == 0.0 && iEnablePerEdit){
                    //set the perimenter back to the old value.
                    perimenter = ((Double)iOptionsModel.getOption("Perimeter")).doubleValue();
                    iPerEdit.setEditable(true);
                    iPerEdit.setEnabled(true);
                }

                iOptionsModel.setOption("Perimeter",perimenter);
            } catch (Exception e) {
                e.printStackTrace();
                perimenter = 0 ;
            }
        } 
        return perimenter;


    }

    private class ExpOutputPropertyChangeListener 
    implements PropertyChangeListener {


    /**
     * propertyChanged is a new local set to false on every call, so the test reduces to a null
     * name or PixelClock. Only the model's Perimeter and possibly the field's enabled state change
     * here; the shown text waits for the next update().
     */
    public void propertyChange(PropertyChangeEvent propEvt) {

        boolean propertyChanged = false;
                    TGFS_TDBG.Type(2," FRPCDI_TPerSubPanel: PropertyChange.");
                    String property = propEvt.getPropertyName();
            
                    try {
                        if (property == null ||
                            (!propertyChanged && property.equals("PixelClock"))){
                            TGFS_TDBG.Type(2,"          Pixelclock has changed.");
                     
                            setCorrectPerimeterValueAndSetEditable();
                            
                            propertyChanged = true;
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
        
    /**
     * Only the unit combo is disabled; the value field keeps its state.
     */
    public void disableForResubmitPanel() {
        iPerUnits.setEnabled(false);
        
    }
}
