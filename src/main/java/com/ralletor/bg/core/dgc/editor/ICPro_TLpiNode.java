package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.text.NumberFormat;

import javax.swing.ImageIcon;

/**
 * 
 * This is the tree node for the lpi (lines per inch).
 * 
 */
public class ICPro_TLpiNode extends ICPro_TNode implements ICPro_INumericNode
{
    /**
     * Default-locale format, so toString uses local separators: 150.5 may show as "150,5", while
     * toNodeString gives "150.5".
     */
    private static NumberFormat sNumberFormat   = NumberFormat.getInstance();
    
    private static ImageIcon    sLpiIcon        = new BG_TImageIcon("lpi");
    
    private static char         sNodeCode       = 'L';
    
    /**
     * Bounds reported by getMin and getMax. setValue itself does no range check.
     */
    private static Double        iMinLpi          = new Double(10.0);
    private static Double        iMaxLpi          = new Double(10000.0);
    Double iLpiValue;
    
    /**
     * The constructor.
     * @param nodeID the id
     * @param noChildren the number of children
     * @param dgcName the associated DGC name
     * @param midtone The lpi value
     * @param isExpanded expand or shrink flag
     */
    public ICPro_TLpiNode(String nodeID, int noChildren, String dgcName, double midtone, boolean isExpanded, boolean isAbsent)
    {
        super(nodeID, noChildren, dgcName, isExpanded, isAbsent);
        iLpiValue = new Double(midtone);
    }
    
    @Override
    public String toString()
    {
        return sNumberFormat.format(iLpiValue).toString();
    }

    /**
     * Abstract method implementation: returns the image for the node 
     * @return Image object
     */
    public ImageIcon getIcon()
    {
        return sLpiIcon;
    }

    /**
     * Abstract method implementation: returns the code for the node 
     * @return char
     */
    public char getNodeCode()
    {
        return sNodeCode;
    }

    /**
     * Gets the lpi value of the node
     * @return double value
     */
    public double getValue()
    {
        return iLpiValue.doubleValue();
    }

    /**
     * Returns the value held before the change.
     */
    public double setValue(double newValue) 
    {
        double oldValue = iLpiValue.doubleValue();
        iLpiValue = new Double(newValue);
        return oldValue; 
    }

    public double getMin() 
    {
        return iMinLpi.doubleValue(); 
    }

    public double getMax() 
    {
        return iMaxLpi.doubleValue(); 
    }
    
    public String toNodeString()
    {
        return iLpiValue.toString();
    }

    /**
     * Formats any value the same way as toNodeString(), with Double.toString and regardless of
     * locale.
     */
    public String toNodeString(double value) 
    {
        return Double.toString(value);
    }
}
