/*
 * Builds and runs the Swing options panel for the SCC clean task, which edits the options held in
 * an SCCClean_TOptionsModel. The constructor hands the model to the superclass and then calls
 * initialize, which creates every editor, so update and launch rely on the constructor having
 * finished. update copies model options into the widgets, and launch writes the checkbox and combo
 * state back. The combo's three positions map to a pair of options, StraightenExact and
 * StraightenType, and launch is the inverse of update. The clean panel's checkbox sits inside its
 * titled border: ComponentTitledBorder paints it there and forwards the container's mouse events
 * to it.
 */
package com.ralletor.bg.core.io.scc.task.sccclean_task;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputListener;

/**
* This file contains the options panel for the SccClean task
*/

public class SCCClean_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Runs once when the class loads, before any constructor, so the "scc" database is added
     * before the Loc.translate calls in initialize.
     */
    static
    {
        Loc.addDatabase("scc");
    }

    // COMPONENTS 
    protected JComboBox iComboContourizeQuality;
    /**
     * Bound to "SccCleanTask.StraightenError". QualityListener enables it only while the combo is
     * on index 2 (Straighten).
     */
    protected TGC_NumericUnitEditField iNumEditDeviation;
    /**
     * Each of the four bounding-box fields is bound to its own SccCleanTask.BoundingBox key.
     * doClean enables or disables them together.
     */
    protected TGC_NumericUnitEditField iCleanHMin;
    protected TGC_NumericUnitEditField iCleanHMax;
    protected TGC_NumericUnitEditField iCleanVMin;
    protected TGC_NumericUnitEditField iCleanVMax;
    /**
     * Bound to "SccCleanTask.DoCleaning". It is not added as a child of the clean panel;
     * ComponentTitledBorder paints it and routes mouse events to it.
     */
    protected TGC_TCheckBox iCheckBoxClean;
    protected TGC_TCheckBox iCheckBoxCopydot;
    
    // LISTENERS
    private QualityListener iQualityListener = null;

    // CONSTRUCTOR
    public SCCClean_TOptionsPanel() 
    {
        // The model must reach the superclass before initialize runs, because every editor built
        // there is bound to getModel().
        super(new SCCClean_TOptionsModel());
        initialize();
    }

    // GUI INITIALIZATION
    private void initialize() 
    {   
        // Outer grid: row 0 holds both bordered panels, row 1 the copydot checkbox, row 2 its
        // hint, and row 3 a filler.
        setLayout(new GridBagLayout());

        // CONTOURIZE AND CLEAN PANELS
        JPanel quality_panel = new JPanel();
        // One row and two columns with a 10 px horizontal gap, so the contourize and clean panels
        // get equal widths.
        quality_panel.setLayout(new GridLayout(1, 2, 10, 0));
        quality_panel.add(createQualityPanel());
        quality_panel.add(createCleanPanel());

        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        // With weightx 1.0, the pair of panels stretches across the whole panel width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(quality_panel, gbc);

        // Bound to the "SccCleanTask.CopyDot" option key.
        iCheckBoxCopydot = new TGC_TCheckBox(getModel(), 
                                             Loc.translate("SCC.Copydot"),
                                             "SccCleanTask.CopyDot",
                                             false);
        GridBagConstraints gbcCheckBox1 = new GridBagConstraints();
        gbcCheckBox1.insets = new Insets(4, 4, 4, 4);
        gbcCheckBox1.gridx = 0;
        gbcCheckBox1.gridy = 1;
        gbcCheckBox1.anchor = GridBagConstraints.NORTHWEST;
        add(iCheckBoxCopydot, gbcCheckBox1);
        JLabel label = new JLabel();
        label.setText(Loc.translate("SCC.Copydot.Hint"));

        GridBagConstraints gbcHintCopydot = new GridBagConstraints();
        // The 26 px left inset places the hint under the checkbox text instead of under its box.
        gbcHintCopydot.insets = new Insets(0, 26, 0, 0);
        gbcHintCopydot.gridx = 0;
        gbcHintCopydot.gridy = 2;
        gbcHintCopydot.anchor = GridBagConstraints.NORTHWEST;
        add(label, gbcHintCopydot);

        // The filler sits in row 3 with weighty 1.0, so it takes the spare height and keeps the
        // rows above pinned to the top.
        JPanel filler = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        add(filler, gbc);

        
    }

    // PANELS
    /* Creates the quality panel */
    private JPanel createQualityPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // Spaces on both sides of the title keep the text clear of the border line.
        panel.setBorder(new TitledBorder(" " + Loc.translate("SCC.Contourize") + " "));

        // Quality label
        JLabel label = new JLabel();
        label.setText(Loc.translate("SCC.Contourize.Quality"));
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.insets = new Insets(4, 8, 4, 0);
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 0;
        gbcLabel.anchor = GridBagConstraints.WEST;
        panel.add(label, gbcLabel);

        // Quality combo
        iComboContourizeQuality = new JComboBox();
        iComboContourizeQuality.addItem(Loc.translate("SCC.Contourize.Quality.Exact"));
        iComboContourizeQuality.addItem(Loc.translate("SCC.Contourize.Quality.Brief"));
        iComboContourizeQuality.addItem(Loc.translate("SCC.Contourize.Quality.Straighten"));
        // Each selection change re-evaluates whether the deviation field is editable.
        iComboContourizeQuality.addActionListener(getQualityListener());
        GridBagConstraints gbcComboBox = new GridBagConstraints();
        gbcComboBox.insets = new Insets(4, 0, 4, 4);
        gbcComboBox.gridx = 1;
        gbcComboBox.gridy = 0;
        gbcComboBox.anchor = GridBagConstraints.WEST;
        panel.add(iComboContourizeQuality, gbcComboBox);

        // Maximal deviation Edit
        iNumEditDeviation = new TGC_NumericUnitEditField(getModel(), 
                                                         "SccCleanTask.StraightenError",
                                                         Loc.translate("SCC.Contourize.Quality.Straighten.ErrorFactor"),
                                                         TGC_NumericUnitEditField.UNITSET_DIMENSION,
                                                         "point",
                                                         false,
                                                         true);
        // Entries are limited to the range 0.0 to 2.835 in the field's own units.
        iNumEditDeviation.setMin(0.0);
        iNumEditDeviation.setMax(2.835);
        GridBagConstraints gbcNumEdit = new GridBagConstraints();
        gbcNumEdit.insets = new Insets(4, 8, 4, 4);
        gbcNumEdit.gridx = 0;
        gbcNumEdit.gridy = 1;
        // Spans both columns so the field's built-in label starts under the quality label.
        gbcNumEdit.gridwidth = 2;
        gbcNumEdit.anchor = GridBagConstraints.WEST;
        panel.add(iNumEditDeviation, gbcNumEdit);

        // filler
        JPanel filler = new JPanel();
        // An empty row 2 with weighty 1.0 pushes the label, combo and field to the top of the
        // panel.
        gbcNumEdit = new GridBagConstraints();
        gbcNumEdit.gridx = 0;
        gbcNumEdit.gridy = 2;
        gbcNumEdit.weighty = 1.0;
        gbcNumEdit.anchor = GridBagConstraints.WEST;
        gbcNumEdit.fill = GridBagConstraints.BOTH;
        panel.add(filler, gbcNumEdit);

        JPanel filler2 = new JPanel();
        gbcNumEdit = new GridBagConstraints();
        // An empty column 2 with weightx 1.0 pushes the label and combo to the left.
        gbcNumEdit.gridx = 2;
        gbcNumEdit.gridy = 0;
        gbcNumEdit.weightx = 1.0;
        gbcNumEdit.anchor = GridBagConstraints.WEST;
        gbcNumEdit.fill = GridBagConstraints.BOTH;
        panel.add(filler2, gbcNumEdit);

        // Give the quality label the width of the deviation field's label part so both line up
        int width =iNumEditDeviation.getPreferredSize().width - 
                   iNumEditDeviation.getPreferredEditSize().width -
                   iNumEditDeviation.getUnitWidth() -
                   iNumEditDeviation.getHGap();
        // The label width is the field's preferred width minus its edit box, unit and gap. For
        // example, 200 - 60 - 30 - 5 gives 105 px. This only works after iNumEditDeviation has
        // been built, which is why it comes last.
        label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));

        return(panel);
    }

    /* Creates the clean panel */
    private JPanel createCleanPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        iCheckBoxClean = new TGC_TCheckBox(getModel(), 
                                           Loc.translate("SCC.Clean"),
                                           "SccCleanTask.DoCleaning", 
                                           false);
        // Clicking applies the enabled state at once. update does the same from the model value
        // when the panel is refreshed.
        iCheckBoxClean.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClean(iCheckBoxClean.isSelected());
            }
        });
        // The TitledBorder has a blank title so it reserves the title strip. ComponentTitledBorder
        // then draws iCheckBoxClean there and registers itself as the panel's mouse listener.
        panel.setBorder(new ComponentTitledBorder(iCheckBoxClean, panel, new TitledBorder("  ")));

        // Keep hint
        JLabel label = new JLabel();
        label.setText(Loc.translate("SCC.Clean.Hint.Keep"));
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.insets = new Insets(4, 4, 4, 4);
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 0;
        // Spans both columns and fills horizontally so the keep hint runs across the whole panel.
        gbcLabel.gridwidth = 2;
        gbcLabel.weightx = 1.0;
        gbcLabel.fill = GridBagConstraints.HORIZONTAL;
        gbcLabel.anchor = GridBagConstraints.WEST;
        panel.add(label, gbcLabel);
        
        JLabel label1 = new JLabel();
        label1.setText(Loc.translate("SCC.Clean.Minimum"));
        gbcLabel = new GridBagConstraints();
        // The 18 px left inset indents the Minimum label under the keep hint. Rows 1 and 2 hold
        // the vertical and horizontal minimums, rows 3 and 4 the maximums.
        gbcLabel.insets = new Insets(4, 18, 4, 4);
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 1;
        gbcLabel.anchor = GridBagConstraints.WEST;
        panel.add(label1, gbcLabel);

        // MIN VERTICAL
        iCleanVMin = new TGC_NumericUnitEditField(getModel(),
                                                  "SccCleanTask.BoundingBoxVMin",
                                                  new BG_TImageIcon("scccleanvmin"),
                                                  TGC_NumericUnitEditField.UNITSET_DIMENSION,
                                                  "point",
                                                  false,
                                                  true);
        GridBagConstraints gbcMinV = new GridBagConstraints();
        gbcMinV.insets = new Insets(4, 4, 4, 4);
        gbcMinV.gridx = 1;
        gbcMinV.gridy = 1;
        gbcMinV.anchor = GridBagConstraints.WEST;
        panel.add(iCleanVMin, gbcMinV);        

        // MIN HORIZONTAL
        iCleanHMin = new TGC_NumericUnitEditField(getModel(),
                                                  "SccCleanTask.BoundingBoxHMin",
                                                  new BG_TImageIcon("scccleanhmin"),
                                                  TGC_NumericUnitEditField.UNITSET_DIMENSION, 
                                                  "point",
                                                  false,
                                                  true);
        GridBagConstraints gbcMinH = new GridBagConstraints();
        gbcMinH.insets = new Insets(4, 4, 4, 4);
        gbcMinH.gridx = 1;
        gbcMinH.gridy = 2;
        gbcMinH.anchor = GridBagConstraints.WEST;
        panel.add(iCleanHMin, gbcMinH);        

        // MAXIMUM LABEL
        JLabel label2 = new JLabel();
        label2.setText(Loc.translate("SCC.Clean.Maximum"));
        gbcLabel = new GridBagConstraints();
        gbcLabel.insets = new Insets(4, 18, 4, 4);
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 3;
        gbcLabel.anchor = GridBagConstraints.WEST;
        panel.add(label2, gbcLabel);

        // MAX VERTICAL
        iCleanVMax = new TGC_NumericUnitEditField(getModel(), 
                                                  "SccCleanTask.BoundingBoxVMax",
                                                  new BG_TImageIcon("scccleanvmax"),
                                                  TGC_NumericUnitEditField.UNITSET_DIMENSION,
                                                  "point",
                                                  false,
                                                  true);
        GridBagConstraints gbcMaxV = new GridBagConstraints();
        gbcMaxV.insets = new Insets(4, 4, 4, 4);
        gbcMaxV.gridx = 1;
        gbcMaxV.gridy = 3;
        gbcMaxV.anchor = GridBagConstraints.WEST;
        panel.add(iCleanVMax, gbcMaxV);

        // MAX HORIZONTAL
        iCleanHMax = new TGC_NumericUnitEditField(getModel(),
                                                  "SccCleanTask.BoundingBoxHMax",
                                                  new BG_TImageIcon("scccleanhmax"),
                                                  TGC_NumericUnitEditField.UNITSET_DIMENSION,
                                                  "point",
                                                  false,
                                                  true);
        GridBagConstraints gbcMaxH = new GridBagConstraints();
        gbcMaxH.insets = new Insets(4, 4, 4, 4);
        gbcMaxH.gridx = 1;
        gbcMaxH.gridy = 4;
        gbcMaxH.anchor = GridBagConstraints.WEST;
        panel.add(iCleanHMax, gbcMaxH);

        // A read-only, word-wrapped text area shows the long description. A null background makes
        // it use its parent's background, so it looks like a label.
        JTextArea area = new JTextArea();
        area.setText(Loc.translate("SCC.Clean.Hint.Description"));
        area.setEditable(false);
        area.setBackground(null);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);

        GridBagConstraints gbcHint = new GridBagConstraints();
        gbcHint.insets = new Insets(4, 4, 4, 4);
        gbcHint.gridx = 0;
        gbcHint.gridy = 5;
        gbcHint.gridwidth = 2;
        gbcHint.weightx = 1.0;
        // weighty 1.0 gives the description all leftover height in the clean panel.
        gbcHint.weighty = 1.0;
        gbcHint.fill = GridBagConstraints.BOTH;
        gbcHint.anchor = GridBagConstraints.WEST;
        panel.add(area, gbcHint);

        return(panel);
    }

    /**
     * Switches all four bounding-box fields together. It is called from the checkbox listener and
     * at the end of update.
     */
    private void doClean(boolean state) {
        iCleanHMin.setEnabled(state);
        iCleanVMin.setEnabled(state);
        iCleanHMax.setEnabled(state);
        iCleanVMax.setEnabled(state);
    }

    // LISTENER
    private ActionListener getQualityListener() {
        // Lazy creation: the first call builds the listener and later calls return the same
        // object.
        if (iQualityListener == null) {
            iQualityListener = new QualityListener();
        }
        return(iQualityListener);
    }

    // PUBLIC METHODS
    /**
     * Updates the options panel
     */
    public void update()
    {
        // get the model
        TGF_IOptions model = getModel();
        
        // Combobox
        // ---------
        if (model.getOption("SccCleanTask.StraightenExact").toString().equals("true")) {
            // Mapping: Exact true with type None selects 0, Exact true with type Line selects 2,
            // and Exact false selects 1 whatever the type is. Exact true with any other type
            // leaves the selection unchanged.
            if (model.getOption("SccCleanTask.StraightenType").toString().equals("None")) {
                iComboContourizeQuality.setSelectedIndex(0);
            }
            else if (model.getOption("SccCleanTask.StraightenType").toString().equals("Line")) {
                iComboContourizeQuality.setSelectedIndex(2);
            }
        }
        else {
            iComboContourizeQuality.setSelectedIndex(1);
        }

        // Only the value is refreshed here. The field's enabled state follows the combo through
        // QualityListener.
        iNumEditDeviation.update();

        // Each editor's update pulls its own option key from the model.
        iCleanHMin.update();
        iCleanVMin.update();
        iCleanHMax.update();
        iCleanVMax.update();

        iCheckBoxClean.update();
        iCheckBoxCopydot.update();

        // check if the clean parameters should be disabled
        doClean(model.getOption("SccCleanTask.DoCleaning").toString().equals("true"));
        
    }
    
    /**
     * Writes the panel settings to the model
     */
    public void launch()
    {
        // get the model
        TGF_IOptions model = getModel();

        // Checkbox
        // --------
        iCheckBoxClean.launch();
        // Each checkbox's launch writes its selected state to its own option key.
        iCheckBoxCopydot.launch();
        
        // Combobox
        // ---------
        switch(iComboContourizeQuality.getSelectedIndex()) {
            // Index 0 (Exact) sets Exact true and type None, and resets the deviation to 0.0.
            case 0: {
                model.setOption("SccCleanTask.StraightenExact", Boolean.TRUE);
                model.setOption("SccCleanTask.StraightenType", "None");
                model.setOption("SccCleanTask.StraightenError", new java.lang.Double(0.0));
                break;
            }
            // Index 1 (Brief) is the only choice that writes Exact false. It also resets the
            // deviation to 0.0.
            case 1 : {
                model.setOption("SccCleanTask.StraightenExact", Boolean.FALSE);
                model.setOption("SccCleanTask.StraightenType", "None");
                model.setOption("SccCleanTask.StraightenError", new java.lang.Double(0.0));
                break;
            }
            // Index 2 (Straighten) sets Exact true and type Line. It does not write
            // StraightenError, so that key keeps its value. A selected index of -1 matches no case
            // and writes nothing.
            case 2 : {
                model.setOption("SccCleanTask.StraightenExact", Boolean.TRUE);
                model.setOption("SccCleanTask.StraightenType", "Line");
                break;
            }
        }
        
    }

    // PRIVATE CLASSES
    private class QualityListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // The deviation only applies to the Straighten choice at index 2, so every other
            // choice disables the field.
            iNumEditDeviation.setEnabled(iComboContourizeQuality.getSelectedIndex() == 2);
        }
    }

    /**
     * Wraps another border and paints a component, such as a checkbox, in its title area. It also
     * listens to the container's mouse events and forwards those over the component, so the
     * component reacts as if it were a live child. SwingConstants is implemented only for its
     * constants.
     */
    public class ComponentTitledBorder implements Border, MouseInputListener, SwingConstants {

        private Component iComponent;
        private JComponent iContainer;
        /**
         * Stays null until the first paint. dispatchEvent ignores all events until the rectangle
         * exists.
         */
        private Rectangle iComponentRect;
        private Border iBorder;
        /**
         * Horizontal position of the component inside the border. dispatchEvent subtracts it to
         * turn container coordinates into component coordinates.
         */
        private int iOffset = 5;
        /**
         * Last mouse position seen. The starting value (-1,-1) lies outside the rectangle, whose
         * origin is at x 5, y 0, so the first event inside produces MOUSE_ENTERED.
         */
        private int iCurrX = -1;
        private int iCurrY = -1;

        public ComponentTitledBorder(Component component, JComponent container, Border border) {
            iComponent = component;
            iContainer = container;
            iBorder = border;
            // Gives the component the title colour so its text matches a normal titled border.
            if (iBorder instanceof TitledBorder) {
                iComponent.setForeground(((TitledBorder)iBorder).getTitleColor());
            }
            iContainer.addMouseListener(this);
            iContainer.addMouseMotionListener(this);
        }

        /**
         * Reports an opaque border.
         */
        public boolean isBorderOpaque() {
            return true;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Insets borderInsets = iBorder.getBorderInsets(c);
            Insets insets = getBorderInsets(c);
            // Shifts the wrapped border down by half the extra top inset so its line runs beside
            // the component. For example, insets.top 22 and border top 16 give temp 3.
            int temp = (insets.top - borderInsets.top) / 2;
            iBorder.paintBorder(c, g, x, y + temp, width, height - temp);
            Dimension size = iComponent.getPreferredSize();
            // Rebuilt on every paint, so hit testing in dispatchEvent follows changes in the
            // component's preferred size.
            iComponentRect = new Rectangle(iOffset, 0, size.width, size.height);
            // Paints the component into the rectangle on c's graphics, even though it is not a
            // laid-out child of c.
            SwingUtilities.paintComponent(g, iComponent, (Container)c, iComponentRect);
        }

        public Insets getBorderInsets(Component c) {
            Dimension size = iComponent.getPreferredSize();
            Insets insets = iBorder.getBorderInsets(c);
            // The top inset must be at least the component's height, or the panel's contents would
            // overlap the painted component.
            insets.top = Math.max(insets.top, size.height);
            return insets;
        }

        // Forwards mouse events over the title area to the embedded component
        private void dispatchEvent(MouseEvent me) {
            if (iComponentRect == null)
                return;

            int x = me.getX(); int y = me.getY();

            int id = -1;
            // Inside now and inside before forwards the original event type. Inside now but
            // outside before becomes MOUSE_ENTERED. Outside now but inside before becomes
            // MOUSE_EXITED. Outside both times drops the event. For example, moving from (2,3) to
            // (10,3) with a rectangle starting at x 5 gives ENTERED.
            if (iComponentRect.contains(x, y)) {
                if (!iComponentRect.contains(iCurrX, iCurrY)) {
                    id = MouseEvent.MOUSE_ENTERED;
                }
                else {
                    id = me.getID();
                }
            }
            else if (iComponentRect.contains(iCurrX, iCurrY)) {
                id = MouseEvent.MOUSE_EXITED;
            }
            // Saved before the early return, so the next event is compared with this position even
            // when this one was dropped.
            iCurrX = x;
            iCurrY = y;
            if (id == -1) {
                return;
            }

            Point p = me.getPoint();
            // Removes the horizontal offset. y needs no change because the rectangle's top is 0.
            p.translate(-iOffset, 0);

            // Before the component handles the event, its bounds are set to the rectangle it was
            // painted at.
            iComponent.setBounds(iComponentRect);
            iComponent.dispatchEvent(new MouseEvent(iComponent, id, me.getWhen(), me.getModifiers(),  p.x, p.y, me.getClickCount(), me.isPopupTrigger(), me.getButton()));
            // The component is only drawn through this border, so the container is repainted when
            // the component reports it is not valid.
            if (!iComponent.isValid()) {
                iContainer.repaint();
            }
        }

        /**
         * All seven listener methods route through dispatchEvent, which applies the same hit test
         * and enter/exit logic.
         */
        public void mouseClicked(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mouseEntered(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mouseExited(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mousePressed(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mouseReleased(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mouseDragged(MouseEvent me) {
            dispatchEvent(me);
        }
        public void mouseMoved(MouseEvent me) {
            dispatchEvent(me);
        }
    }

}
