/*
 * Builds the gray balance search panel, with one row for the dark patch (tint 0.5) and one for the
 * light patch (tint 0.25). Each row has a painted square showing the target Lab value and a grid
 * position editor. setDesiredValues must run first: it copies the patches into the working list
 * and pushes each patch's Lab text and composition into its square and editor. Each editor's
 * "composition" events write into the copy with the matching tint and then notify ChangeListeners.
 * getMeasuredValues returns new patch objects built from that list.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

class PS_TTCGraySearchLabComposition
    extends JComponent
{
    /**
     * Formats L, a and b with at most the number of fraction digits given to the constructor. For
     * example, with 1 digit, 52.34 shows as 52.3.
     */
    private DecimalFormat mFormat;
    
    private EventListenerList mListeners = new EventListenerList();
    
    /**
     * Working copies of the patches from setDesiredValues, and null until that call. The
     * composition handlers search this list, so it must be set before either editor fires.
     */
    private PSC_TGrayPatch[] mMeasuredCompositions;

    private PS_TTCGraySquare mDarkSquare;
    private PS_TTCGraySquare mLightSquare;
    
    private PS_TTCGrayDarkSquareHeader mDarkLabPositionHeader;
    private PS_TTCGrayLightSquareHeader mLightLabPositionHeader;
    
    private PS_TTCGrayLabPosition mDarkLabPosition;
    private PS_TTCGrayLabPosition mLightLabPosition;
    
    public PS_TTCGraySearchLabComposition(PSC_IMeasurement measurement, int digits)
    {
       mFormat = new DecimalFormat();
       mFormat.setMaximumFractionDigits(digits);
       
       mDarkSquare = new PS_TTCGraySquare(PS_TTCGraySquare.Type.DARK);
       mLightSquare = new PS_TTCGraySquare(PS_TTCGraySquare.Type.LIGHT);
       
       mDarkLabPositionHeader = new PS_TTCGrayDarkSquareHeader();
       mLightLabPositionHeader = new PS_TTCGrayLightSquareHeader();
       
       mDarkLabPosition = new PS_TTCGrayLabPosition(PS_TTCGrayLabPosition.Type.DARK);
       mLightLabPosition = new PS_TTCGrayLabPosition(PS_TTCGrayLabPosition.Type.LIGHT);
       
       // add dark square items
       JPanel darkPanel = new JPanel();
       darkPanel.setOpaque(false);
       darkPanel.setLayout(new GridBagLayout());
       
       GridBagConstraints gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.fill = GridBagConstraints.HORIZONTAL;
       gbc.insets = new Insets(0, 0, 10, 0);
       
       darkPanel.add(mDarkLabPositionHeader, gbc);
       gbc.gridy++;
       gbc.fill = GridBagConstraints.NONE;
       gbc.insets = new Insets(0, 0, 0, 0);
       darkPanel.add(mDarkLabPosition, gbc);
       
       // add light square items
       JPanel lightPanel = new JPanel();
       lightPanel.setOpaque(false);
       lightPanel.setLayout(new GridBagLayout());
       
       gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.fill = GridBagConstraints.HORIZONTAL;
       gbc.insets = new Insets(0, 0, 10, 0);
       
       lightPanel.add(mLightLabPositionHeader, gbc);
       gbc.gridy++;
       gbc.fill = GridBagConstraints.NONE;
       gbc.insets = new Insets(0, 0, 0, 0);
       lightPanel.add(mLightLabPosition,  gbc);
       
       // add all items to main panel
       JPanel main = new JPanel();
       main.setOpaque(false);
       main.setLayout(new GridBagLayout());
       gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.anchor = GridBagConstraints.NORTHWEST;
       gbc.insets = new Insets(0, 0, 20, 20);
       main.add(mDarkSquare, gbc);
       gbc.gridx++;
       main.add(darkPanel,gbc);
       
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.insets = new Insets(0, 0, 20, 20);
       main.add(mLightSquare, gbc);
       gbc.gridx++;
       main.add(lightPanel, gbc);
       
       // Placing main in a single GridBagLayout cell with fill NONE keeps it at its preferred
       // size, centered in this component.
       setLayout(new GridBagLayout());
       gbc = new GridBagConstraints();
       gbc.fill = GridBagConstraints.NONE;
       gbc.insets = new Insets(0, 0, 0, 0);
       gbc.gridx = 0;
       gbc.gridy = 0;
       add(main, gbc);

       mDarkLabPosition.addPropertyChangeListener("composition", new DarkCompositionChangedHandler());
       mLightLabPosition.addPropertyChangeListener("composition", new LightCompositionChangedHandler());
    }
    
    public void setDesiredValues(PSC_TGrayPatch[] values)
    {
       // The copy is made before the editors are updated, because setDesiredComposition selects
       // combo items. That fires composition events whose handlers search this list.
       mMeasuredCompositions = new PSC_TGrayPatch[values.length];
       for (int i = 0; i < values.length; i++)
       {
           mMeasuredCompositions[i] = new PSC_TGrayPatch(values[i]);
       }
        
        // Patches are matched by exact tint: 0.25 drives the light row and 0.5 drives the dark
        // row. Patches with other tints stay in the copy but are shown nowhere, and if two patches
        // share a tint, the later one is what stays on screen.
        for (PSC_TGrayPatch p : values)
        {
            if (p.getTint() == 0.25)
            {
                PSC_TLab lab = p.getLab();                
                // The two spaces between L, a and b follow the same layout as the "--  --  --"
                // placeholder.
                String value = mFormat.format(lab.getL()) + "  " + mFormat.format(lab.getA()) + "  " + mFormat.format(lab.getB());
                
                mLightSquare.setValue(value);
                mLightLabPosition.setSearchValue(value);
                mLightLabPosition.setDesiredComposition(p.getComposition());
            }
            else if (p.getTint() == 0.5)
            {
                PSC_TLab lab = p.getLab();
                String value = mFormat.format(lab.getL()) + "  " + mFormat.format(lab.getA()) + "  " + mFormat.format(lab.getB());
                
                mDarkSquare.setValue(value);
                mDarkLabPosition.setSearchValue(value);
                mDarkLabPosition.setDesiredComposition(p.getComposition());
            }
        }
    }
    
    /**
     * Moves each editor's combos to the patch's measured composition. Where the values match list
     * items, the resulting combo events write them into the working list.
     */
    public void setMeasuredValues(PSC_TGrayPatch[] values)
    {
        for (PSC_TGrayPatch p : values)
        {   
           if (p.getTint() == 0.50)
           {
              mDarkLabPosition.setMeasuredComposition(p.getMeasuredComposition());
           }
           else if (p.getTint() == 0.25)
           {
              mLightLabPosition.setMeasuredComposition(p.getMeasuredComposition());
           }
        }
    }
    
    /**
     * Returns null before setDesiredValues. Otherwise it returns a new array whose patches are
     * built with the copy constructor from the working list.
     */
    public PSC_TGrayPatch[] getMeasuredValues()
    {
       if (mMeasuredCompositions == null)
       {
          return null;
       }
       
       PSC_TGrayPatch[] values = new PSC_TGrayPatch[mMeasuredCompositions.length];
       for (int i = 0; i < mMeasuredCompositions.length; i++)
       {
          values[i] = new PSC_TGrayPatch(mMeasuredCompositions[i]);
       }
       
       return values;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        mDarkSquare.setEnabled(enabled);
        mDarkLabPositionHeader.setEnabled(enabled);
        mDarkLabPosition.setEnabled(enabled);
        
        mLightSquare.setEnabled(enabled);
        mLightLabPositionHeader.setEnabled(enabled);
        mLightLabPosition.setEnabled(enabled);
        
        if (enabled)
        {
            // Enabling moves focus to the dark editor's column combo.
            mDarkLabPosition.requestFocusInWindow();            
        }

        super.setEnabled(enabled);
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        mListeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        mListeners.remove(ChangeListener.class, listener);
    }
    
    /**
     * EventListenerList keeps class/listener pairs in one flat array, so the loop steps by 2 from
     * the end and notifies listeners in reverse registration order. One ChangeEvent is shared by
     * all of them.
     */
    protected void fireChange()
    {
        ChangeEvent event = new ChangeEvent(this);

        Object[] listeners = mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
    
    private class DarkCompositionChangedHandler
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // newValue is the dark editor's live composition array. Only the first patch with tint
            // 0.50 receives it, and ChangeListeners are notified even when no patch matched.
            double[] newValue = (double[])evt.getNewValue();
            for (PSC_TGrayPatch p : mMeasuredCompositions)
            {
               if (p.getTint() == 0.50)
               {
                  p.setMeasuredComposition(newValue);
                  break;
               }
            }
            
            fireChange();
        }
    }
    
    private class LightCompositionChangedHandler
      implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Same as the dark handler, but for the first patch with tint 0.25 and the light
            // editor's array.
            double[] newValue = (double[])evt.getNewValue();
            for (PSC_TGrayPatch p : mMeasuredCompositions)
            {
               if (p.getTint() == 0.25)
               {
                  p.setMeasuredComposition(newValue);
                  break;
               }
            }
            
            fireChange();
        }
    }
}
