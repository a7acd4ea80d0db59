/*
 * Implements a combo box whose entries show a localized label and an optional icon. The stored
 * values, labels and icons are parallel, matched by position. Rows in the popup are rendered by
 * their list index. When Swing renders with an index outside the label range, such as -1 for the
 * closed box's own display, the value is looked up in the stored values to find its label and
 * icon. The separator value from TGC_TComboBox is drawn as a horizontal line.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Combo Box class with icons.
 */
class IMP2PP_ComboBox extends TGC_TComboBox
{
	static private final long serialVersionUID=-8757601340654785921L;
	
	/**
	 * Label i, value i and icon i describe the same choice; the icon array may be shorter or hold
	 * nulls.
	 */
	private String[]	iChoicesLoc;
	private Vector		iChoicesMod;
	private	Icon[]		iChoicesIcons;
	
	public IMP2PP_ComboBox(TGF_IOptions aModel,
			String aKey,
			Vector vValues,
			String[] vLoc,Icon[] vIcons)
	{
		super(aModel,aKey,vValues,vLoc);
		iChoicesLoc = vLoc;
		iChoicesMod = vValues;
		iChoicesIcons=vIcons;
		setRenderer(new CR1());
	}

	protected TGC_TComboBox createEditorComponent(TGF_IOptions aModel, String aKey)
	{
		// A subclass would otherwise get a plain IMP2PP_ComboBox as its editor, so it must
		// override this method.
		if (!getClass().equals(IMP2PP_ComboBox.class))
		    throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + 
		                            ". Please override createEditorComponent() for " + getClass().getSimpleName());
		
		// The new combo reuses this instance's value vector, label array and icon array for the
		// given model and key.
		TGC_TComboBox editor = new IMP2PP_ComboBox(aModel, aKey, 
                                                                 iChoicesMod,
                                                                 iChoicesLoc,iChoicesIcons);		
		return editor;
	}
	
    /** Provides for label value */
    private class CR1 extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = -7989926736552155116L;

		private JSeparator              iSep;
 
        public CR1() 
        {
            setOpaque(true);
            setBorder(new EmptyBorder(1,1,1,1));
            iSep = new JSeparator(SwingConstants.HORIZONTAL);
        }

        public Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected,
            boolean cellHasFocus) 
        {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // The shared separator value is drawn as a horizontal line and bypasses the font, icon
            // and text setup below.
            if (TGC_TComboBox.sSeparator.equals(value)) 
                return iSep;
            
            setFont(list.getFont());
            setIcon(null);
            
            // Example: with the staple-shape choices at index -1 and value "Overlap", indexOf
            // gives 1, so the cell shows label 1 and icon 1. A value not found among the stored
            // values shows empty text and no icon.
            if (index < 0 || index >= iChoicesLoc.length) 
            {
                if (value == null) 
                    setText("");
                else 
                {
                    int immInx= iChoicesMod.indexOf(value);
                    if (immInx>=0 && immInx < iChoicesLoc.length) 
                    {
                    	if ( ( immInx < iChoicesIcons.length) && ( iChoicesIcons[immInx] != null ) )
                    			setIcon(iChoicesIcons[immInx]);
                        setText(iChoicesLoc[immInx]);
                    }
                    else 
                        setText("");
                }
            }
            else 
            {
            	// An in-range index is used directly on the label and icon arrays, so the list
            	// order must match iChoicesLoc.
            	if( (index < iChoicesIcons.length) && ( iChoicesIcons[index] != null ))
            			setIcon(iChoicesIcons[index]);
                setText(iChoicesLoc[index]); 
            }
            return this;
        }
    }


}
