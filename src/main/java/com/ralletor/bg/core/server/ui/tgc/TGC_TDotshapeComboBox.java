/*
 * Offers the dot shapes reported by a frip info object as sorted, possibly disabled combo items,
 * and stores the chosen one as a string option. getFripInfoObjects builds the shape table that
 * GetValue, the renderer and the lookup helpers read, so it must run before selectItem,
 * containsObject or returnLongName, which use the table unchecked. For the "job" entry, checkDots
 * asks the ink plug-ins for the dot shapes of the chain inputs. A shape missing from the table
 * disables "job" and raises a warning, while inputs naming no shape at all mark "job" orange. An
 * action listener replaces disabled selections and rechecks "job".
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.DisabledComboItem;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class TGC_TDotshapeComboBox extends TGC_TAbstractFripInfoComboBox
{
	/**
	 * Ink plug-ins consulted by checkDotsForInfo, matched to an input by its file type;
	 * publishable editors share this same list.
	 */
	private Vector iPlugInList = new Vector(3);

    protected TGC_TDotshapeCellRenderer iDotShapeCellRenderer;
    /**
     * Shape table from the frip info, keyed by the names shown as combo items; iListG2M holds the
     * same pairs reversed.
     */
    protected Hashtable iListM2G;
    protected Hashtable iListG2M;
    /**
     * Set by checkDotsForInfo for the input just scanned: true when none of its inks named a dot
     * shape other than "none".
     */
    private boolean iEmpty;
    /**
     * Unsupported shape names collected across checks without duplicates; nothing here removes
     * them, so later warnings list every one seen by this instance.
     */
    protected Vector iNotSupportedDotshapes;

    public static String CaptionForLabel()
    {
        return Loc.translate("tgc.caption.DOTSHAPE");
    }

    public TGC_TDotshapeComboBox( TGC_IDotshapeModel aOptionsModel )
    {
        this( "Dotshape", aOptionsModel );
    }

    TGC_TDotshapeComboBox( String aOptionsKey, TGC_IDotshapeModel aOptionsModel )
    {
        super( aOptionsKey, aOptionsModel );

        addActionListener( new ComboListener( iModel ) );

        // The renderer receives whatever iListG2M holds now; getFripInfoObjects later replaces it
        // with iListM2G, so rendering follows the latest table.
        iDotShapeCellRenderer = new TGC_TDotshapeCellRenderer( iListG2M );

        setRenderer( iDotShapeCellRenderer );

        forceUpdate = true;
        
        iNotSupportedDotshapes = new Vector();
        iEmpty = true;

    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException
    {
        boolean notSupported = false;
    	DisabledComboItem empty = new DisabledComboItem("");
        SortVector sv = new SortVector(empty);
        iListM2G = aFripInfo.getDotshapes();
        iListG2M = new Hashtable(iListM2G.size());
        DisabledComboItem[] items = new DisabledComboItem[iListM2G.size()];

        Enumeration longElements = iListM2G.keys();
        while (longElements.hasMoreElements())
        {
            Object longElement = longElements.nextElement();
            Object shortElement = iListM2G.get(longElement);
            // Reversed pair; if two keys share one value, the key enumerated later wins.
            iListG2M.put(shortElement, longElement);
            DisabledComboItem item = new DisabledComboItem(longElement);

                 // Only the "job" entry, matched case-insensitively, depends on the inputs' inks;
                 // every other shape stays enabled here.
                 if(longElement.toString().equalsIgnoreCase("job"))
                 {
                     if(!checkDots())
                     {
                    	 String dotshapeList = "";
                    	 // Joins the non-empty names with ", "; e.g. ["ellipse", "", "round"]
                    	 // gives "ellipse, round, " and the trim below leaves "ellipse, round". A
                    	 // false checkDots means at least one non-empty name was added, so a
                    	 // trailing separator is always there to strip.
                    	 for(int d = 0; d < iNotSupportedDotshapes.size(); d++)
                    	 {
                    		 String dot = (String)iNotSupportedDotshapes.elementAt(d);
                    	 	if(!dot.equals(""))
                    	 		dotshapeList = dotshapeList + dot + ", ";
                    	 }
                         // Remove the last ", " 
                    	 dotshapeList= dotshapeList.substring(0, dotshapeList.length()-2);
                         Msg.warning( this, "tgc.warning.DotshapeWarning", new Object[] { dotshapeList } );
                         notSupported = true;
                         item.setEnabled(false);
                     }
                 }
          
            sv.addElement(item);
        }

        sv.Sort();
        sv.copyInto(items);
        iDotShapeCellRenderer.setHashtable( iListM2G );

        // check if the preselected Dotshape is ok:
        Object value = iOptionsModel.getOption("Dotshape");
        if (value != null) 
        {
        	if( notSupported || value.toString().equalsIgnoreCase("job"))
        	{
        		return items;
        	}
        	
            boolean exist = false;
            for( int m = 0; m < items.length; m++ )
            {
                // Case-sensitive exact match on the item text; e.g. a stored "Round" does not
                // match an item "round" and triggers the warning.
                if( items[m].toString().equals(value) )
                {
                    exist = true;
                    break;
                }
            }

            if( !exist )
            {
                // The warning names the stored value and the first sorted item, both uppercased,
                // or an empty string when there are no items.
                Msg.warning( this, "tgc.warning.DotshapeWarning2", 
                    new Object[]{value.toString().toUpperCase(), items.length > 0 ? items[0].toString().toUpperCase() : ""} );
            	
            }
        }
        
        return items;

    }

    public Object GetValue()
    {
        // Without a table or a stored value, the raw option, possibly null, is returned wrapped as
        // it is.
        Object value = iOptionsModel.getOption( iOptionsKey );
        DisabledComboItem item = new DisabledComboItem(value);

        if(iListM2G != null && value != null)
        {
            // The returned item carries the lowercased name; e.g. "Round" becomes "round".
            String gzShapeName = value.toString().toLowerCase();
            item = new DisabledComboItem(gzShapeName);
            if( gzShapeName.equalsIgnoreCase( "job" ) )
            {
                // For the two HighlineXM screening types, in any case, "job" stays enabled without
                // inspecting the inks; otherwise checkDots decides, and also updates the orange
                // marking as a side effect.
                String cScrenName = TGC_TScreeningComboBox.getType((String)iOptionsModel.getOption("ScreeningClass"));
                if(cScrenName != null && (cScrenName.equalsIgnoreCase("HighlineXM") || cScrenName.equalsIgnoreCase("DynaCell HighlineXM")))
                {
                    item.setEnabled(true);
                }
                else if(!checkDots())
                {
                    item.setEnabled(false);
                }
            }

            // if the item holds no dotshape, fall back to the first known one
            if(item.obj == null)
            {
                // Hashtable enumeration order is unspecified, so this fallback need not be the
                // first sorted item.
                Enumeration enumeration = iListM2G.keys();
                if( enumeration.hasMoreElements() )
                {
                    Object key = enumeration.nextElement();
                    item = new DisabledComboItem(key);
                }
            }
            
        }
        return item;
    }

    public void SetValue(Object value)
    {
        // A null value throws here; the option is always stored as text.
        String stringValue = value.toString();
        iOptionsModel.setOption(iOptionsKey, stringValue);
    }

    public void addPlugIn(TGC_IInkPlugIn aPlugIn)
    {
        iPlugInList.addElement(aPlugIn);
    }

    private TGC_IInkPlugIn getPlugIn(String aPlugInName)
    {
        // The first plug-in that knows the name wins; null when none does, which the catch in
        // checkDotsForInfo then treats as supported.
        for( Enumeration enumerator = iPlugInList.elements(); enumerator.hasMoreElements(); )
        {
            TGC_IInkPlugIn plugIn = (TGC_IInkPlugIn)enumerator.nextElement();
            if( plugIn.knows( aPlugInName ) )
            {
                return plugIn;
            }
        }
        return null;
    }

    protected boolean checkDots()
    {
        boolean result;
        // Scans the chain inputs in order and returns false at the first one with an unsupported
        // shape, leaving the empty marking as checkDotsForInfo set it. With no inputs, or none
        // naming a shape, the job counts as empty.
        BG_TFileInfo[] inputs = ((TGC_IDotshapeModel)iOptionsModel).getChainInputs();
        boolean isempty = true;
        for (int i = 0; i < inputs.length; i++)
        {
        	result = checkDotsForInfo( inputs[i] );
        	if(!iEmpty)
        		isempty = false;
        	if( result == false )
        	{
                return false;
            }
        }
        // Empty job: both the combo's accessible component and the renderer's "job" cell turn
        // orange; resetBlack undoes the former.
        if(isempty == true)
        {
        	((JComponent.AccessibleJComponent) this.
            		getAccessibleContext().getAccessibleComponent() )
            		.setForeground(new Color(255, 130, 0));
        	iDotShapeCellRenderer.setJobDotshapeIsEmpty(true);
        }
        else
        {
        	iDotShapeCellRenderer.setJobDotshapeIsEmpty(false);
        }
        return true;
    }

    private boolean checkDotsForInfo( BG_TFileInfo aFileInfo )
    {
    	// iEmpty is reset for each input, which is why checkDots reads it right after every call.
    	iEmpty = true;
    	boolean result = true;
        // Any exception, e.g. no plug-in for the file type or an ink without a "Dotshape" entry,
        // ends the scan with true, even when an earlier ink was already found unsupported.
        try
        {
            TGC_IInkPlugIn plugIn = getPlugIn( aFileInfo.GetFileType() );
            Hashtable aInfo;
            Enumeration enumeration = plugIn.getInks(aFileInfo.GetURL()).elements();
            while(enumeration.hasMoreElements())
            {
            	aInfo = (Hashtable)enumeration.nextElement();
                String value = (String)aInfo.get( "Dotshape" );
            	String lowValue = value.toLowerCase();
                // An ink shape of "none" counts as no shape at all.
                if(lowValue.equals( "none" ))
                	lowValue = "";
                if(!(lowValue.equals("")))
                {
                	iEmpty = false;
                    }
	                // A shape is unsupported when neither its lowercased nor its original name is
	                // a table key; e.g. "Ellipse" passes when the table holds "ellipse".
	                if(!( lowValue.equals( "" )) && !(iListM2G.containsKey( lowValue ))
	                		&& !(iListM2G.containsKey( value )) )
	                {
	                	if( iNotSupportedDotshapes.contains(value) == false)
	                	{
	                		iNotSupportedDotshapes.addElement(value);
	                	}
	                	iDotShapeCellRenderer.setJobDotshapeIsEmpty(false);
	                	result = false;
	                }
                
            }
        }
        catch( Throwable aThrowable )
        {
            aThrowable.printStackTrace();
            result = true; // if error: assume dotshape is ok..
        }
        return result;
    }

    /**
     * Clears the orange set by checkDots; the listener calls it before each recheck.
     */
    private void resetBlack()
    {
    	((JComponent.AccessibleJComponent) 
	    		this.getAccessibleContext().
	    		getAccessibleComponent() ).
	    		setForeground(new Color(0, 0, 0));	
    }
    
	/**
	 * Returns the first model item whose text equals the name ignoring case, or the first model
	 * item when none does.
	 */
	private Object setDotshape(String aDotshape)
	{
		Object 	comboItem		= iModel.getElementAt( 0 ),
				currentVal 		= iModel.getElementAt( 0 );
		int 	size 			= iModel.getSize();
		
		for (int s = 0; s < size; s++) 
		{
			currentVal = iModel.getElementAt( s );
			if( ((DisabledComboItem)currentVal).toString().equalsIgnoreCase(aDotshape) )
			{
				comboItem = iModel.getElementAt( s );
				break;
			}
		}
		return comboItem;
	}
	

	/**
	 * Runs checkDots only for its colouring side effects; the result is ignored.
	 */
	private void setColoredIfEmpty()
	{
		checkDots();
	}
    
    private class ComboListener implements ActionListener
	{
		TGC_TFripInfoComboBoxModel model;
        Object item;

        public ComboListener( TGC_TFripInfoComboBoxModel model )
		{
			this.model = model;
		}

		public void actionPerformed(ActionEvent e)
		{
        	resetBlack();
        	DisabledComboItem selectedItem = (DisabledComboItem)model.getSelectedItem();
        	
			if(selectedItem == null) 
			{
                return;
            }
            
			// A disabled selection is replaced by the item named "r", or by the first item when
			// that lookup yields nothing.
			if (!selectedItem.isEnabled())
			{			   
                item = setDotshape("r");
                if (item == null)
                {
                    item = setDotshape((String)model.getElementAt( 0 ));
                }
                model.setSelectedItem(item);
            }
            // Selecting "job" repeats the empty check so the orange marking reflects the current
            // inputs.
            if( selectedItem.toString().equalsIgnoreCase( "job".toString() ) )
			{
            	setColoredIfEmpty();
            	
			}
		}
	}
	
	 /**
	  * Selects an item wrapping the table value for the given key; an absent key yields an item
	  * wrapping null.
	  */
	 public void selectItem( String aItem )
	    {
	        Object item = iListM2G.get( aItem );
	        DisabledComboItem comboItem = new DisabledComboItem(item);
	        iModel.setSelectedItem( comboItem );
	    }
	 
	 public boolean containsObject( Object element )
	 {
		if(iListM2G.containsKey ( element.toString() ))
		{
			 return true;
		}
		return false;
		 
		 
	 }
	 /**
	  * Returns the table value for the given key, or the argument unchanged when it is not a key.
	  */
	 public String returnLongName(String shortname)
	 {
		 String longName = shortname;
		 if(iListM2G.containsKey(shortname))
		 {
			 longName = (String)iListM2G.get(shortname);
		 }
		 return longName;
	 }

	
    /**
     * Detached options model for editors: getInputs and getChainInputs both return the first
     * array, so checkDots in an editor scans those inputs.
     */
    private static class DotshapeOptionsModel extends TGF_TSimpleOptionsModel implements TGC_IDotshapeModel 
    {
		private BG_TFileInfo[] iInputs;
		private boolean iIsBigJobBag;

		public DotshapeOptionsModel(BG_TFileInfo[] aInputs, BG_TFileInfo[] aHyperlinkedInputs, boolean aIsBigJobBag)
		{
			iInputs = aInputs;
			iIsBigJobBag = aIsBigJobBag;
		}
		
		public BG_TFileInfo[] getInputs()
		{
			return iInputs;
		}

		public BG_TFileInfo[] getChainInputs()
		{
			return iInputs;
		}

		public boolean isBigJobBag()
		{
			return iIsBigJobBag;
		}
	}

    private static class DotshapePublishable extends TGC_TAbstractFripInfoComboBox.Publishable
	{
    	public DotshapePublishable(TGC_TDotshapeComboBox aPrototype)
        {
        	super(aPrototype);
            setDisplayName(CaptionForLabel());
        }

		/**
		 * Builds an editor on a fresh model carrying only the shape option and "ScreeningClass",
		 * which GetValue needs for the HighlineXM case. The plug-in list is shared by reference;
		 * with an empty list every ink check would throw in checkDotsForInfo and pass as
		 * supported.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TDotshapeComboBox prototype = (TGC_TDotshapeComboBox)getComponent();

            TGC_IDotshapeModel shapeModel = (TGC_IDotshapeModel)prototype.getOptionsModel();
            TGC_IDotshapeModel dzModel = new DotshapeOptionsModel(shapeModel.getInputs(), shapeModel.getChainInputs(), shapeModel.isBigJobBag());
            // Copy the relevant options piecewise into the new model
            dzModel.setOption(prototype.getOptionName(), prototype.getOptionsModel().getOption(prototype.getOptionName()));
            dzModel.setOption("ScreeningClass", prototype.getOptionsModel().getOption("ScreeningClass"));
            TGC_TDotshapeComboBox dzComponent = (TGC_TDotshapeComboBox)prototype.createEditorComponent(prototype.getOptionName(), dzModel);
            dzComponent.iPlugInList = prototype.iPlugInList;
            return createEditor(dzComponent, prototype.iDevice);
		}
	}

	
	protected Publishable createPublishable(TGC_TAbstractFripInfoComboBox aPrototype)
	{
		return new DotshapePublishable( (TGC_TDotshapeComboBox)aPrototype );
	}
	
	/**
	 * Only the exact class can build its editor; a subclass must override this, or the call
	 * throws.
	 */
	protected TGC_TAbstractFripInfoComboBox createEditorComponent(String aOptionName, TGF_IOptions aOptionsModel)
	{
		if (getClass().equals(TGC_TDotshapeComboBox.class))
		{
			return new TGC_TDotshapeComboBox(aOptionName, (TGC_IDotshapeModel)aOptionsModel);
		}
		throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
	}
}
