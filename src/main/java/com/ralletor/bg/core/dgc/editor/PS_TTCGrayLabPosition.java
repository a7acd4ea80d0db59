/*
 * Lets the user mark where a gray patch of one tint was found on a test chart grid, by picking a
 * column letter from A to S and a numeric row value, and turns that choice into a three-element
 * composition array. Index 0 is fixed by the type: 0.50 for DARK and 0.25 for LIGHT. The type also
 * decides which of indices 1 and 2 each combo drives, and which number scale the row combo uses.
 * setDesiredComposition and setMeasuredComposition map a composition back onto the combos. Each
 * combo change fires a "composition" property change that carries the shared array.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

class PS_TTCGrayLabPosition
    extends JComponent
{
    /**
     * The type picks the row scale: DARK rows run from 31 to 49 in steps of 1, and LIGHT rows from
     * 14.5 to 23.5 in steps of 0.5.
     */
    public enum Type
    {
      DARK,
      LIGHT;
    }
    
    private Type mType;
    
    private JLabel mLabValueLabel;
    private JLabel mLabValue;    
    private JLabel mFoundAtLabel;
    
    private JComboBox<Object> mHorizontalLocation;
    private JComboBox<Object> mVerticalLocation;
    
    private JLabel mHorizontalHint;
    private JLabel mVerticalHint;
    
    /**
     * Composition shared with property change listeners. Index 0 holds the tint set in the
     * constructor, and indices 1 and 2 stay 0.0 until the matching combo handler writes them.
     */
    private double[] mMeasuredComposition = new double[3];
    
    public PS_TTCGrayLabPosition(Type type)
    {
        mType = type;
        if (mType == Type.DARK)
        {
            mMeasuredComposition[0] = 0.50;
        }
        else
        {
           mMeasuredComposition[0] = 0.25;
        }
        
        mLabValueLabel = new JLabel(Loc.translate("dgceditor.testchart.labvalue"));
        
        mLabValue = new JLabel("--  --  --");
        
        mFoundAtLabel = new JLabel(Loc.translate("dgceditor.testchart.foundat"));
        
        // Builds the 19 column letters A through S. A letter's offset from 'A' is the step index
        // that the handlers and setters convert to and from.
        int start = 'A';
        int end = 'S';
        String[] list = new String[end - start + 1];
        for (int i = start; i <= end; i++)
        {
            list[i - start] = String.valueOf((char) i);
        }

        mHorizontalLocation = new JComboBox<>(list);

        if (mType == Type.DARK)
        {
            double s = 31.0;
            double e = 49.0;
            double step = 1.0;
            // The size is (49 - 31) / 1 + 1 = 19, which matches the letter count, and the loop
            // stops once v passes e.
            Double[] values = new Double[(int) ((e - s) / step) + 1];
            double v = s;
            int i = 0;
            while (v <= e)
            {
                values[i++] = v;

                v += step;
            }

            mVerticalLocation = new JComboBox<>(values);
        }
        else
        {
            double s = 14.5;
            double e = 23.5;
            double step = 0.5;
            // The size is (23.5 - 14.5) / 0.5 + 1 = 19. Both 0.5 and 14.5 are exact binary
            // fractions, so the repeated additions land exactly on 23.5 and the loop fills every
            // slot.
            Double[] values = new Double[(int) ((e - s) / step) + 1];
            double v = s;
            int i = 0;
            while (v <= e)
            {
                values[i++] = v;

                v += step;
            }

            mVerticalLocation = new JComboBox<>(values);
        }
        
        // Gray hints beside the combos show the desired position that setDesiredComposition sets.
        mHorizontalHint = new JLabel("(--)");
        mHorizontalHint.setForeground(Color.GRAY);
        
        mVerticalHint = new JLabel("(--)");
        mVerticalHint.setForeground(Color.GRAY);
        
        // Column 0 holds the right-aligned captions, column 1 holds the Lab value and the two
        // combos, and column 2 holds the hints next to their combos.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 0, 5, 5);

        gbc.gridy = 0;
        add(mLabValueLabel, gbc);
        gbc.gridy++;
        add(mFoundAtLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.gridy = 0;
        add(mLabValue, gbc);
               
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(mHorizontalLocation, gbc);
        gbc.gridy++;
        add(mVerticalLocation, gbc);

        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        add(mHorizontalHint, gbc);
        gbc.gridy++;
        add(mVerticalHint, gbc);
        
        // Starts with no selection. Clearing the selection fires an action event, and the handlers
        // read the selected item without a null check, so the listeners are attached only after
        // this step.
        mHorizontalLocation.setSelectedIndex(-1);
        mVerticalLocation.setSelectedIndex(-1);
        
        mHorizontalLocation.addActionListener(new HorizontalLocationChangedHandler());
        mVerticalLocation.addActionListener(new VerticalLocationChangedHandler());        
    }
    
    public void setSearchValue(String value)
    {
        mLabValue.setText(value);
    }
    
    /**
     * Maps a target composition onto the combos and hints. For DARK, index 2 picks the column and
     * index 1, rounded to a whole number, picks the row. For example, {0.5, 0.40, 0.35} gives (35
     * - 31) / 1 = 4, which is column 'E', and row 40.0.
     */
    public void setDesiredComposition(double[] composition)
    {
       if (mType == Type.DARK)
       {
          int horizontalIndex = ('A' + (int)((composition[2] * 100.0 - 31.0) / 1.0));
          double vertical = Math.round(composition[1] * 100.0);

          mHorizontalHint.setText("(" + (char)horizontalIndex+")");
          mVerticalHint.setText("(" + vertical + ")");
          
          mHorizontalLocation.setSelectedItem(String.valueOf((char)horizontalIndex));
          mVerticalLocation.setSelectedItem(vertical);
       }
       else
       {
          // LIGHT swaps the roles: index 1 picks the column in half steps, and index 2 picks the
          // row rounded to the nearest 0.5. For example, 0.16 gives (16 - 14.5) / 0.5 = 3, which
          // is 'D', and 0.183 gives round(36.6) / 2 = 18.5. The int cast truncates, so a value
          // between two steps takes the lower letter.
          int horizontalIndex = ('A' + (int)((composition[1] * 100.0 - 14.5) / 0.5));
          double vertical = Math.round(2.0 * composition[2] * 100.0) / 2.0;
          
          mHorizontalHint.setText("(" + (char)horizontalIndex+")");
          mVerticalHint.setText("(" + vertical + ")");
          
          // setSelectedItem selects only an item equal to the argument, and a value outside the
          // list leaves the selection as it was. A match fires the combo's action event, so the
          // handlers update mMeasuredComposition and fire a property change.
          mHorizontalLocation.setSelectedItem(String.valueOf((char)horizontalIndex));
          mVerticalLocation.setSelectedItem(vertical);
       }
    }
    
    /**
     * Uses the same column mapping as setDesiredComposition but sets no hints. The row is the raw
     * index times 100 with no rounding, so it selects a row only when that product equals a listed
     * value exactly.
     */
    public void setMeasuredComposition(double[] composition)
    {
       if (mType == Type.DARK)
       {
          int horizontalIndex = ('A' + (int)((composition[2] * 100.0 - 31.0) / 1.0));
          double vertical = composition[1] * 100.0;

          mHorizontalLocation.setSelectedItem(String.valueOf((char) horizontalIndex));
          mVerticalLocation.setSelectedItem(vertical);
       }
       else
       {
          int horizontalIndex = ('A' + (int)((composition[1] * 100.0 - 14.5) / 0.5));
          double vertical = composition[2] * 100.0;
          
          mHorizontalLocation.setSelectedItem(String.valueOf((char) horizontalIndex));
          mVerticalLocation.setSelectedItem(vertical);
       }
    }
    
    /**
     * Focus goes to the column combo, which is the first input.
     */
    @Override
    public boolean requestFocusInWindow()
    {
       return mHorizontalLocation.requestFocusInWindow();
    }
    
    /**
     * Passes the state on to each child label and both combos, because disabling a JComponent does
     * not disable its children.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        mLabValueLabel.setEnabled(enabled);
        mLabValue.setEnabled(enabled);
        mFoundAtLabel.setEnabled(enabled);
        mHorizontalLocation.setEnabled(enabled);
        mVerticalLocation.setEnabled(enabled);
        
        super.setEnabled(enabled);
    }
    
    private class HorizontalLocationChangedHandler
       implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The clone holds the previous values for listeners. Arrays compare by identity, so
            // the event fires even when the same letter is chosen again.
            double[] oldValue = mMeasuredComposition.clone();
            
            String v = (String)mHorizontalLocation.getSelectedItem();
            
            if (mType == Type.DARK)
            {
                // The letter offset turns back into a fraction: for DARK, 'E' gives (31 + 4) / 100
                // = 0.35 in index 2, and for LIGHT, 'D' gives (14.5 + 1.5) / 100 = 0.16 in index
                // 1.
                mMeasuredComposition[2] = (31.0 + 1.0 * (v.charAt(0) - 'A')) / 100.0;
            }
            else
            {
                mMeasuredComposition[1] = (14.5 + 0.5 * (v.charAt(0) - 'A')) / 100.0;
            }
            
            // The new value is the live array, so any listener that keeps it sees later combo
            // changes.
            firePropertyChange("composition", oldValue, mMeasuredComposition);
        }
    }
    
    private class VerticalLocationChangedHandler
       implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            double[] oldValue = mMeasuredComposition.clone();
            
            Double v = (Double)mVerticalLocation.getSelectedItem();
            
            if (mType == Type.DARK)
            {
                // The row value divided by 100 goes to index 1 for DARK and to index 2 for LIGHT,
                // the reverse of the column handler.
                mMeasuredComposition[1] = v / 100.0;
            }
            else
            {
                mMeasuredComposition[2] = v / 100.0;
            }
            
            firePropertyChange("composition", oldValue, mMeasuredComposition);
        }
    }
}
