/*
 * A Swing group that lets the user choose the current stripping node of the shared options model
 * with a spinner, and shows that node's descriptive name below it. A spinner value of 0 stands for
 * all parts, and 1 to n stand for node 1 to n. Each spinner change is written back to the model as
 * a zero-based index, and update() then reloads the spinner range, the spinner value and the
 * description from the model. A custom spinner editor and formatter convert between these integers
 * and the localized labels shown in the field.
 */
package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.print.impose.tgc.IMP_TGroup;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;

public class STRIPPING_TGeneralPanel extends IMP_TGroup
{
    protected STRIPPING_TOptionsModel iModel;
    protected JLabel iInstructions;
    protected JSpinner iStrippingNodes;
    protected SpinnerNumberModel iSpinnerModel;
    protected JLabel iDescription;

    public STRIPPING_TGeneralPanel(STRIPPING_TOptionsModel pModel)
    {
        iModel = pModel;


        iInstructions = new JLabel(Loc.translate("stripping.caption.StrippingTicket"));
        // Starts at value 1 in the range 0 to 2 with step 1. update() later replaces the maximum
        // with the real node count, and the minimum of 0 keeps the all-parts entry reachable.
        iSpinnerModel = new SpinnerNumberModel(1, 0, 2, 1);
        iStrippingNodes = new PartSpinner(iSpinnerModel);
        iStrippingNodes.addChangeListener( new SpinnerListener());
        iDescription = new JLabel("   test    ");
        layoutOnPanel();
    }

    void layoutOnPanel()
    {
        setLayout(new BorderLayout(6, 6));

        JPanel lInstructionsPanel = new JPanel();
        lInstructionsPanel.setLayout(new BorderLayout(6, 6));
        lInstructionsPanel.add("West",iInstructions);
        lInstructionsPanel.add("Center",iStrippingNodes);

        JPanel lPanel = new JPanel();
        lPanel.setLayout(new BorderLayout());
        lPanel.add("West",lInstructionsPanel);
        lPanel.add("Center", new JLabel(""));

        add("North",lPanel);
        add("Center",iDescription);
    }

    /**
     * Sets the maximum to the node count and the value to the model's index plus one. For example,
     * 3 nodes with index 1 give a maximum of 3 and a value of 2, shown as part 2 of 3, while index
     * -1 gives 0, the all-parts entry. SpinnerNumberModel fires its change listener only when the
     * value really changes, so the re-entrant update through SpinnerListener stops after one
     * round.
     */
    public void update()
    {
        Vector lNodes = iModel.getStrippingNodes();
        System.out.println("Nodes=" + lNodes);
        int lMax = lNodes.size();
        int lStrIndx = iModel.getCurrentStrippingNodeIndex();
        iSpinnerModel.setMaximum(new Integer(lMax));
        iSpinnerModel.setValue(new Integer(lStrIndx+1));
        Hashtable lGItems = iModel.getGeneralInfo();
        if (lGItems == null)
        {
            iDescription.setText("");
        }
        else
        {
            iDescription.setText((String)lGItems.get("DescriptiveName"));
        }
    }

    public void launch()
    {
    }

    /**
     * Turns the one-based spinner value into the model's zero-based index, so 0 (all parts)
     * becomes -1, and then refreshes the panel from the model.
     */
    class SpinnerListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            System.out.println("SpinnerListener:stateChanged");
            System.out.println("value=" + ((Number)iSpinnerModel.getValue()).intValue());
            iModel.setCurrentStrippingNodeIndex( ((Number)iSpinnerModel.getValue()).intValue()-1);
            update();
        }
    }

    /**
     * Installs PartFormatter on the spinner's text field and sizes the field to fit the longer of
     * the minimum and maximum labels.
     */
    class PartEditor extends JSpinner.NumberEditor
    {
        public PartEditor(JSpinner spinner)
        {
            super(spinner);
            JFormattedTextField ftf = getTextField();
            SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
            PartFormatter formatter = new PartFormatter(model);
            ftf.setFormatterFactory(new DefaultFormatterFactory(formatter));
            ftf.setHorizontalAlignment(JTextField.CENTER);
            try
            {
                String minString = formatter.valueToString(model.getMinimum());
                String maxString = formatter.valueToString(model.getMaximum());
                // The width is computed once, here, from the maximum at construction time, so
                // later changes to the maximum do not resize the field.
                ftf.setColumns(Math.max(minString.length(), maxString.length()));
            }
            catch (ParseException e) {}
        }

        class PartFormatter extends JFormattedTextField.AbstractFormatter
        {

            private SpinnerNumberModel iModel;

            private static final String sOneOfManyParts =  "stripping.partx.of.totalparts";
            private static final String sAllParts =  "stripping.all.parts";

            public PartFormatter(SpinnerNumberModel pModel)
            {
                iModel = pModel;
            }

            public String valueToString(Object value) throws ParseException
            {
                System.out.println("valueToString " + value);
                if (value == null) return "";
                int lValue = ((Number)value).intValue();
                // Zero or negative values show the all-parts label. Positive values are passed,
                // together with the model's current maximum, as arguments to the part-x-of-total
                // text.
                if (lValue <= 0)
                {
                    return Loc.translate(sAllParts);
                }
                else
                {
                    return Loc.translate(sOneOfManyParts,value,iModel.getMaximum());
                }
            }

            /**
             * Reverses valueToString. The exact all-parts label gives 0, and plain digits give
             * that integer. Otherwise the first whitespace-separated token is tried, so text such
             * as "2 of 3" yields 2. If no integer is found, the text itself is returned.
             */
            public Object stringToValue(String text) throws ParseException
            {
                System.out.println("stringToValue " + text);
                if (text.equals(Loc.translate(sAllParts)))
                {
                    return new Integer(0);
                }
                else
                {
                    try
                    {
                        return Integer.valueOf(text);
                    }
                    catch (NumberFormatException e)
                    {
                        StringTokenizer lToks = new StringTokenizer(text);
                        if (lToks.hasMoreTokens())
                        {
                            String lMayNumber = lToks.nextToken();
                            try
                            {
                                return Integer.valueOf(lMayNumber);
                            }
                            catch (NumberFormatException e2)
                            {
                                return text;
                            }
                        }
                        else
                        {
                            return text;
                        }
                    }
                }
            }
        }
    }

    /**
     * JSpinner calls createEditor from its constructor, so PartEditor is in place as soon as the
     * spinner is built.
     */
    class PartSpinner extends JSpinner
    {
        public PartSpinner(SpinnerNumberModel pModel)
        {
            super(pModel);
        }
        protected JComponent createEditor(SpinnerModel model)
        {
            return new PartEditor(this);
        }
    }
}
