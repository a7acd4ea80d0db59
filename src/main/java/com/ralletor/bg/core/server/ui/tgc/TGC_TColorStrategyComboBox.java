package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class TGC_TColorStrategyComboBox extends javax.swing.JComboBox implements BG_IFreeable {
/**
 * Contents of this combobox.
 */
	protected Vector iColorStrategies = null;
/**
 * Options key associated with the color strategy. Default is "ColorStrategy".
 */
	protected String iOptionsKey = "ColorStrategy";
/**
 * Options key associated with the destination. Default is "DestinationProfile".
 */
	protected String iDestinationKey = "DestinationProfile";
/**
 * Default color strategy.
 */
	protected String sDefaultStrategy = "linear";

/**
 * The output inks that are allowed to be used. 
 */
	protected BG_TUInt32 iNrOutputInks;

/**
 * The highest allowed strategy version.
 */
	protected BG_TUInt32 iHighestAllowedVersion;


    /**
     * Model for the options.
     */
	protected TGF_IOptions iOptionsModel;
	
	protected int iSelectable;
    private Publishable iPublishable;
	
	
	
/**
 * TGC_TColorStrategyComboBox constructor comment.
 */
public TGC_TColorStrategyComboBox(TGF_IOptions inOptionsModel) {
	this("ColorStrategy", inOptionsModel);
}

/**
 * TGC_TColorStrategyComboBox constructor comment.
 */
public TGC_TColorStrategyComboBox(final String inOptionsKey, TGF_IOptions inOptionsModel) {
	super();

	iOptionsKey = inOptionsKey;
	iOptionsModel = inOptionsModel;
	// An ink count of 0 or less means the ink count is not passed to the strategy query.
	iNrOutputInks = new BG_TUInt32(0);
	iHighestAllowedVersion = new BG_TUInt32(1202);
	iSelectable = 0;
    iPublishable = createPublishable (this);
} // TGC_TColorStrategyComboBox

	/*************************************************************************************/
    public void BGFree() {
    	if (iPublishable!= null) {
    		iPublishable.deactivate(false);
    		iPublishable = null;
    	}
    }
    
    /**
     * Subclasses have to override this, so we return a correct GUI.
     * If the subclass did not override, a RuntimeException is thrown.
     **/
    protected TGC_TColorStrategyComboBox createEditorComponent(TGF_IOptions inOptionsModel,
			final String inOptionName) {
		if (! getClass().equals(TGC_TColorStrategyComboBox.class)){
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()+
					". Please override createEditorComponent() for "+getClass().getSimpleName());
		}
		// The copy carries only the option key. Ink count and highest version start at their
		// constructor values.
		final TGC_TColorStrategyComboBox c = new TGC_TColorStrategyComboBox(getOptionName(), inOptionsModel);
		return c;
	}
    

    public boolean getAllowPublicParameterSupport(){
    	return iPublishable.getAllowPublicParameterSupport();
    }
    
    public String getDisplayName() {
    	return iPublishable.getDisplayName();
	}

    
    public void setAllowPublicParameterSupport(boolean allow){
    	iPublishable.setAllowPublicParameterSupport(allow);
    }
    
    public void setDisplayName(String name) {
    	iPublishable.setDisplayName(name);
	}

    public static String CaptionForLabel()
    {
        return Loc.translate("tgc.caption.COLOR_STRATEGY");
    }
    
/**
 * Select the default color strategy.
 */
public void selecteDefaultStrategy()
{
	setSelectedItem(sDefaultStrategy);
	selectedItemChanged();
	return;
} // selecteDefaultStrategy

/**
 * Recall the contents of the CMS.
 */
	void Recall()
	{
		// After "preview" has been seen once, it stays the default for this instance. Nothing
		// shown resets it to "linear".
		setModel(new DefaultComboBoxModel<Object>(GetContents()));
		// Set DefaultStrategy to 'preview' if available
		if(((DefaultComboBoxModel) getModel()).getIndexOf("preview") >=0)
			sDefaultStrategy = new String("preview");
	}
	
    /**
     * Get the option name
     */
    public String getOptionName() {
        return iOptionsKey;
    }
    
    public TGF_IOptions getOptionsModel() {
    	return iOptionsModel;
   }
   

/**
 * Update the current GUI
 */
public void update() {
	Recall();
	Object strategy = iOptionsModel.getOption(iOptionsKey);
	// A missing or "none" (any case) option is overwritten with the default in the model. A "none"
	// value then fails the list lookup without a warning.
	if(strategy == null || strategy.toString().toLowerCase().equals("none")) {
		iOptionsModel.setOption(iOptionsKey, sDefaultStrategy);
		if (strategy == null)
			strategy = sDefaultStrategy;
	}

	// An option string containing an element ("<" ... "/>") is kept as it is,
	// without checking it against the available strategies.
	String strSt = strategy.toString();
	// An element string is detected when a "<" exists and the first "<" comes no later than "/>".
	// For example, "<a/>" gives 0 <= 2. A string without "/>" gets -1 and is checked against the
	// list.
	if (0 <= strSt.indexOf("<")
			&& strSt.indexOf("<") <= strSt.indexOf("/>")) 
	{
		
	} else if( ((DefaultComboBoxModel) getModel()).getIndexOf(strategy) < 0 ) {
		strategy = sDefaultStrategy;
		if( ((DefaultComboBoxModel) getModel()).getIndexOf(strategy) < 0 ) {
			// This is used when the default is also absent. The freshly built DefaultComboBoxModel
			// has its first element selected.
			strategy = getModel().getSelectedItem();
		}
		if (strSt.toString().toLowerCase().equals("none")) {			
		} else if (iSelectable == 0) {
			Msg.warning(this, "tgc.message.CMS_EXCEPTION_STRATEGY_NOT_FOUND", new String[] { strSt });
		} else {
			Msg.warning(this, "tgc.message.CMS_EXCEPTION_STRATEGY_NOT_SELECTABLE", new String[] { strSt });
		}
	}
	getModel().setSelectedItem(strategy);
	selectedItemChanged();
	return;
} // update

    /**
     * Set the number of output inks on the combo box.
     */
	public void setNumberOfOutputInks(int inNrOutputInks) {
		iNrOutputInks = new BG_TUInt32(inNrOutputInks);
		setModel(new DefaultComboBoxModel<Object>(GetContents()));
	} // setNumberOfOutputInks
	
	/**
     * Set the highest allowed strategy version.
     */
	public void setHighestAllowedVersion(int inVersionOutputInks) {
		iHighestAllowedVersion = new BG_TUInt32(inVersionOutputInks);
		setModel(new DefaultComboBoxModel<Object>(GetContents()));
		// The flag is raised only around this update() so that its warning names a version limit
		// as the cause.
		iSelectable = 1;
		update();
		iSelectable = 0;
	} // setHighestAllowedVersion
	
	protected void selectedItemChanged() {
		if (getModel().getSelectedItem() != null) {
			// The selection is written to the options model before listeners are notified. A null
			// selection is not stored.
			iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
		}
		super.selectedItemChanged();
	}

/**
 * Return a list of color strategies based on the number of output inks and
 * a destination profile. 
 */
	protected synchronized Vector GetContents() {
		ClearContents();

		// Locking on the class as well serializes CMS strategy queries across all combo box
		// instances.
		synchronized (TGC_TColorStrategyComboBox.class) 
		{
			try {
				CMS_TProxy CMSProxy = Finder.getCMSServer();
				
				String currDestination;
				if (iOptionsModel.getOption(iDestinationKey) != null) {

					currDestination = (String) iOptionsModel.getOption(iDestinationKey);

					if(iNrOutputInks.intValue() <= 0){
						iColorStrategies = CMSProxy.ColorStrategiesExt("",
								new BG_TUInt32(0), iHighestAllowedVersion);
						// The empty-list check exists only in the queries that use neither
						// destination nor ink count. If the query throws, an empty list is
						// returned after the error message. If the list is empty, the empty list is
						// returned after the error message.
						if (iColorStrategies.isEmpty())
							throw new Throwable(
									"No Color Strategy named \"linear\" found!");   
					}
					else {
						// A non-empty destination is queried with an ink count of 0. The ink count
						// is used only when the destination is empty.
						if(currDestination.equals("" ) && iNrOutputInks.intValue() > 0)
							iColorStrategies = CMSProxy.ColorStrategiesExt("",
									iNrOutputInks, iHighestAllowedVersion);
						else
							iColorStrategies = CMSProxy.ColorStrategiesExt(
									currDestination, new BG_TUInt32(0), iHighestAllowedVersion);
					}
				}
				else{
					iColorStrategies = CMSProxy.ColorStrategiesExt("",
							new BG_TUInt32(0), iHighestAllowedVersion);
					if (iColorStrategies.isEmpty())
						throw new Throwable(
								"No Color Strategy named \"linear\" found!");
				}


				// The empty entry goes first, then the default strategy, when present, is moved
				// ahead of it. For example, [a, linear, b] becomes [, a, linear, b] and then
				// [linear, , a, b].
				iColorStrategies.insertElementAt("", 0);
				int idxDefaultStrategy = iColorStrategies.indexOf(sDefaultStrategy);
				if (idxDefaultStrategy >= 0) {
					iColorStrategies.removeElementAt(idxDefaultStrategy);
					iColorStrategies.insertElementAt(sDefaultStrategy, 0);
				}

			} catch (Throwable inErr) {
				inErr.printStackTrace();
				Msg.error(this, "tgc.message.CMS_EXCEPTION", new String[] { inErr.toString() } );
				if (iColorStrategies == null)
					iColorStrategies = new Vector();
			}
		}
		return iColorStrategies;
	} // GetContents

/**
	 * Clear the contents of the combobox.
	 */
		protected synchronized void ClearContents() {
			iColorStrategies = null;
		} // ClearContents

    protected Publishable createPublishable(TGC_TColorStrategyComboBox inOwnerComponent) {
        return new Publishable(inOwnerComponent);
    }

	/*************************************************************************************/
    /* This is our own public parameters editor for a color strategy
     */
    protected static class Publishable extends TGFS_TAbstractPublishable {
        public Publishable(TGC_TColorStrategyComboBox inOwnerComponent) {
            super(inOwnerComponent);
        }
        protected AT_ITypeInfo createTypeInfo() { 
        	// Strategies, including element strings, are published as plain strings.
        	return new AT_TSimpleType (AT_TSimpleType.Type.String); }
        

        public String getOptionName() {
            return getCombo().getOptionName();
        }

        protected void addPublicParameterMouseListener(MouseListener listener) {
            super.addPublicParameterMouseListener(listener);

            /*
             * Also add the listener to the child components of the combo box.
             */
            java.awt.Component[] children = getComponent().getComponents();
            // Child components of the combo box, such as its button, receive the listener too, so
            // clicks on them also reach it.
            for (java.awt.Component child : children) {
                child.addMouseListener(listener);
            }
        }

        
        protected void removePublicParameterMouseListener(MouseListener listener) {
            // Removal mirrors addPublicParameterMouseListener: the listener is taken off the
            // children, then off the combo box.
            java.awt.Component[] comp = getComponent().getComponents();
            for (java.awt.Component c : comp) {
                c.removeMouseListener(listener);
            }
            super.removePublicParameterMouseListener(listener);
            
            
        }

        private TGC_TColorStrategyComboBox getCombo() {
            return (TGC_TColorStrategyComboBox) getComponent();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
        	return getCombo().getOptionsModel() == null ? null : getCombo().getOptionsModel().getPublicParametersModel();
        }

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGF_IOptions opts = new TGF_TSimpleOptionsModel();
			
			TGC_TColorStrategyComboBox b = getCombo();
			// The snapshot model holds only the strategy key, with no DestinationProfile, so the
			// editor's list comes from the query without destination.
			opts.setOption(getOptionName(), b.getOptionsModel().getOption(getOptionName()));
			TGC_TColorStrategyComboBox editorComponent = b.createEditorComponent(opts, getOptionName());
			editorComponent.update();
			return new Editor (editorComponent);
		}
    }
    
    /*************************************************************************************/
    protected static class Editor extends TGFS_TAbstractPublishableEditor {
        public Editor(TGC_TColorStrategyComboBox inColorStrategyEnumComboBox) {
            super(inColorStrategyEnumComboBox);
        }

        protected Object launch() {
        	TGC_TColorStrategyComboBox combo = (TGC_TColorStrategyComboBox) getEditorComponent();
            return  combo.getOptionsModel().getOption(combo.getOptionName());
        }

        protected void update(final Object inToNewValue) {
        	TGC_TColorStrategyComboBox combo = (TGC_TColorStrategyComboBox) getEditorComponent();
        	combo.getOptionsModel().setOption(combo.getOptionName(), inToNewValue);
        	// update() rebuilds the list and may replace a value that is not in the list with the
        	// default.
        	combo.update();
        }
    }

}
