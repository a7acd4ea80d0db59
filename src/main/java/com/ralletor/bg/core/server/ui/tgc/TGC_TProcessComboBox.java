/*
 * Shows a Swing combo box of colour-management profile names fetched from a CMS proxy, and keeps
 * its selection in step with one option, stored under a key in an options model. update() rebuilds
 * the list through Recall and GetContents, using the process type and proxy mode to choose the
 * query. It then chooses the selection (the stored option or a fallback) and writes it back to the
 * options model. An optional empty entry and custom value/name entries are merged into the list,
 * and the renderer shows the names for them. The nested Publishable exposes the option as a public
 * parameter; its Editor uses a copy of the combo that lists all print profiles.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TGC_TProcessComboBox extends JComboBox implements BG_IFreeable , BG_IInsetable
{
	/**
	 * The list last built by GetContents or passed to setProcesses; it also backs the combo model,
	 * since DefaultComboBoxModel(Vector) keeps the given vector as its storage. ClearContents sets
	 * it to null.
	 */
	private Vector  		iProcesses  		= null;
	/**
	 * Created on the first addCustomEntry. Each value is merged into the list by GetContents, and
	 * its name is shown by RendererAdapter.
	 */
	private Vector<CustomEntry>  iCustomEntries = null;
	private String  		iOptionsKey;
	private TGF_IOptions 	iOptionsModel;
	/**
	 * Chooses the query in GetContents: 1 one-channel black print, 2 monitor, 3 CMYK, 4 CMY, 5
	 * keep the current list, 6 all print profiles. Any other value, including the initial 0, gets
	 * the CMYK query.
	 */
	private int 			iProcessType;
	/**
	 * When 1, GetContents builds lists through GetListOfDestinationProfiles queries; any other
	 * value uses the proxy's PrintProcesses or MonitorProcesses. Type 6 ignores this flag.
	 */
	private int 			iFullProxy 			= 1;
	private CMS_TProxy      cmsProxy;
	/**
	 * When true, GetContents puts an empty string at the front of the list, and update matches the
	 * stored option case-insensitively.
	 */
	private boolean			iNoneItemInList = false;
        
        /**
         * BGFree sets this to null, and the public-parameter getters and setters call it directly,
         * so they need BGFree not to have been called yet.
         */
        private Publishable	iPublishable;
	
	public TGC_TProcessComboBox(TGF_IOptions aOptionsModel, String aOptionsName)
	{
		this(aOptionsModel, aOptionsName, false);

	}
	
	/**
	 * The parameters shadow the fields, so the assignments use this. No list is loaded here; the
	 * combo stays empty until update() runs.
	 */
	public TGC_TProcessComboBox(TGF_IOptions iOptionsModel, String iOptionsKey, boolean addNone)
	{
	    super();
		cmsProxy = Finder.getCMSServer();
	    this.iOptionsKey   = iOptionsKey;
		this.iOptionsModel = iOptionsModel;
		this.iProcessType  = 0;
		// Wraps the look-and-feel renderer, so custom names and the none text go through the
		// platform's normal cell painting.
		setRenderer(new RendererAdapter(getRenderer()));
		this.iNoneItemInList = addNone;
                
                iPublishable = new Publishable(this);
	}

	/**
	 * Both arguments are required. Duplicates are not rejected here, and the entry only shows up
	 * once GetContents rebuilds the list.
	 */
	public void addCustomEntry(String aValue, String aName)
	{
		if (aValue == null)
		{
			throw new IllegalArgumentException();
		}
		if (aName == null)
		{
			throw new IllegalArgumentException();
		}
		if (iCustomEntries == null)
		{
			iCustomEntries = new Vector<CustomEntry>();
		}
		iCustomEntries.add(new CustomEntry(aValue, aName));		
	}
	
	/**
         * Free resources.
         * 
         */
        public void BGFree()
	{
            // Deactivate publishable.
            if (iPublishable != null)
            {
                iPublishable.deactivate(false);
                iPublishable = null;
            }
	}
	
	/**
	 * A subclass that does not override this would otherwise get a plain base-class copy as its
	 * editor. Any class other than the base class therefore fails loudly here.
	 */
	protected TGC_TProcessComboBox createEditorComponent(TGF_IOptions aOptionsModel, String aOptionsName)
        {
            if (!getClass().equals(TGC_TProcessComboBox.class))
            {
                throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName()
                        + ". Please override createEditorComponent() for " + getClass().getSimpleName());
            }
            return new TGC_TProcessComboBox(aOptionsModel, aOptionsName, getAddNone());
        }
	
	public int getProcessType()
	{
		return iProcessType;
	}

	/**
	 * Unlike setProcList, this does not reload anything, so the caller must call update()
	 * afterwards, as getPublishableEditor does.
	 */
	void setProcessType(int aProcessType)
	{
		iProcessType = aProcessType;
	}
	public int getFullProxy()
	{
		return iFullProxy;
	}
	
	/**
	 * Takes effect on the next GetContents; it does not trigger a reload.
	 */
	void setFullProxy(int aFullProxy)
	{
		iFullProxy = aFullProxy;
	}
	
	public boolean getAllowPublicParameterSupport()
	{ 
            return iPublishable.getAllowPublicParameterSupport();            
	}

	public String getDisplayName()
	{
            return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean allow)
	{
            iPublishable.setAllowPublicParameterSupport(allow);
	}

	public void setDisplayName(String name)
	{
            iPublishable.setDisplayName(name);
	}
	
	public String CaptionForLabel()
	{
		return Loc.translate("tgc.caption.PROFILE");
	}
	
	public String getOptionName()
	{
		return iOptionsKey;
	}
	
	public TGF_IOptions getOptionsModel()
	{
		return iOptionsModel;
	}
	
	public boolean getAddNone()
	{
		return iNoneItemInList;
	}
	
	/**
	 * Installs a new model around the vector GetContents returns. That constructor also preselects
	 * the first element when the list is not empty.
	 */
	void Recall()
	{
        setModel(new DefaultComboBoxModel( GetContents(iProcessType) ));   
	}
	
	/**
	 * Sets the model externally from the given process list.
	 * @param aProcesses
	 */
	public void setProcesses(Vector aProcesses)
	{
	    // A null list becomes an empty one, so later size checks in update cannot fail. The
	    // options model is not touched until update or a selection change.
	    if (aProcesses == null)
	    {
	        aProcesses = new Vector(0);
	    }
	    
	    setModel(new DefaultComboBoxModel( aProcesses));
	    
	    iProcesses = aProcesses;
	}
	
	public void setProcList(int aProccesType)
	{
		// Reloads only when the type really changes, so calling this again with the same type
		// makes no CMS query.
		if (this.iProcessType != aProccesType)
		{
			this.iProcessType = aProccesType;
			update();
		}
	}
	
	public Vector getProcList()
	{
		return iProcesses;
	}

	/**
	 * Reloads the list first, so that the matching below runs against the current contents. Then
	 * it chooses a selection and stores it through selectedItemChanged.
	 */
	public void update()
	{
	    // A missing option is treated as the empty string, so with the none entry it matches the
	    // "" element.
	    String  value = "";
	    Recall();
	    Object  option = iOptionsModel.getOption(iOptionsKey);
	    
	    if (option != null)
	    {
	    	value = option.toString();
	    }

	    if (iNoneItemInList)
		{
			int foundItemIndex = -1;
			DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
			for (int i = 0; i < model.getSize(); i++)
			{
				// Casts every element to String, so this branch needs a list of strings only.
				if (((String) model.getElementAt(i)).compareToIgnoreCase(value) == 0)
				{
					foundItemIndex = i;
					// Takes the list's own spelling of the match. For example, a stored "ABC"
					// matching the element "abc" selects and stores "abc", which is an exact model
					// element.
					option = model.getElementAt(i);
					break;
				}
			}
			
			// Not found and not editable: reset to the empty entry.
			if (foundItemIndex == -1 && !isEditable())
			{
				option = "";
				iOptionsModel.setOption(iOptionsKey, option);
			}		    
	    }
	    else if (!SmartName.ContainsTemplates(value) && ((DefaultComboBoxModel) getModel()).getIndexOf(option) < 0 && iProcesses.size() > 0)
	    {
	    	// Worked case: type 3, stored "Foo", not in the list. The default name for other types
	    	// is tried, and if that name is also absent, the first element of the sorted list is
	    	// selected and written back.
	    	if (iProcessType == 1) 
	      	{
		  		option = "crom_offs_k";
	      	} 
	      	else if (iProcessType == 2) 
	      	{
		    	option = "calibrator";
	      	} 
	      	else 
	      	{
		    	option = "crom_offs";
	      	}
	    	
		    if(((DefaultComboBoxModel) getModel()).getIndexOf(option) < 0) 
		    {
		    	option = iProcesses.elementAt(0); 
		    }

		    iOptionsModel.setOption(iOptionsKey, option);	      
	  	}
	    
	    // DefaultComboBoxModel fires a change only when the selection actually changes, so the
	    // explicit call below stores the option even when it does not.
	    getModel().setSelectedItem(option);
	    selectedItemChanged();
	}
	
	/**
	 * Method selectedItemChanged.
	 */
	protected void selectedItemChanged()
	{
		// A null selection is not written, so clearing the list never erases the stored option.
		// The super call keeps the usual item and action events.
		if (getModel().getSelectedItem() != null)
		{
			iOptionsModel.setOption(iOptionsKey, getModel().getSelectedItem());
		}
		super.selectedItemChanged();
	}
	
        /**
         * Maps a profile flavour to the CMS profile constant.
         * @param aFlavour
         * @return
         */
        private String getCMSProfileConstant(String aFlavour)
        {
        	// Only these exact spellings are matched; for example "Icc" or "" maps to all
        	// profiles. A null flavour would fail on equals, and every caller here passes a
        	// literal.
        	if (aFlavour.equals("icc") || aFlavour.equals("ICC"))
        	{
        			return "TCMS_ICC_PROFILES";
        	}
        	else if (aFlavour.equals("esko") || aFlavour.equals("ESKO") || aFlavour.equals("BG"))
        	{
        			return "TCMS_BG_PROFILES";
        	}
        	else 	return "TCMS_ALL_PROFILES";
        }

	public Vector getRGBProcs(String aSearchString)
	{
		return get_selected_RGBProcs(aSearchString, "");
	}
	
	/**
	 * @param aSearchString
	 * @return Vector with ICC Profiles only
	 */
	public Vector get_ICC_RGBProcs(String aSearchString)
	{
		return get_selected_RGBProcs(aSearchString, "icc");
	}
	
	/**
	 * @param aSearchString
	 * @return Vector with ESKO Profiles only
	 */
	public Vector get_Esko_RGBProcs(String aSearchString)
	{
		return get_selected_RGBProcs(aSearchString, "esko");
	}
	
	/**
	 * @param aSearchString, aFlavour
	 * @return Vector with the monitor profiles of the given flavour, or null on failure
	 */
	private Vector get_selected_RGBProcs(String aSearchString, String aFlavour)
	{
		// The monitor query expects three channels, so both vectors hold three empty placeholders.
		Vector printProcTypes, printQualityValues;
		Vector desc	 = null;
        
        printProcTypes = new Vector(3);
        for (int i=0; i<3; ++i) printProcTypes.add("");
        
		printQualityValues = new Vector(3);
		for (int i=0; i<3; ++i) printQualityValues.add("");

		try
		{
			desc = cmsProxy.GetListOfDestinationProfiles("mon", new BG_TUInt32(3), new BG_TUInt32(1), new BG_TUInt32(1), printProcTypes, printQualityValues, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
		}
		catch (Throwable e)
		{
			// Any failure, including Errors, is printed and turned into a null result. GetContents
			// then treats null as an empty list.
			e.printStackTrace();
		}

        return desc;
	}
	
        public Vector getRGBProcs()
        {
            return getRGBProcs("");
        }

	public Vector getCMYProcs(String aSearchString)
	{
		return get_selected_CMYProcs(aSearchString, "");
	}

	public Vector get_ICC_CMYProcs(String aSearchString)
	{
		return get_selected_CMYProcs(aSearchString, "icc");
	}
	
	public Vector get_Esko_CMYProcs(String aSearchString)
	{
		return get_selected_CMYProcs(aSearchString, "esko");
	}
	
	
	/**
	 * Three process inks give the three-channel print query, with the flavour mapped as for the
	 * other queries.
	 */
	private Vector get_selected_CMYProcs(String aSearchString, String aFlavour)
	{
		Vector desc, printInkNames, printInkTypes;
        	desc = null;
		printInkNames = new Vector(4);
		printInkNames.addElement("cyan");
		printInkNames.addElement("magenta");
		printInkNames.addElement("yellow");
		printInkTypes = new Vector(4);
		printInkTypes.addElement("process");
		printInkTypes.addElement("process");
		printInkTypes.addElement("process");
		try
		{
			desc= cmsProxy.GetListOfDestinationProfiles("print",new BG_TUInt32(3), new BG_TUInt32(1),new BG_TUInt32(1),printInkNames, printInkTypes,new BG_TUInt32(1),getCMSProfileConstant(aFlavour), "", aSearchString); 
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return desc;
	}
	
	public Vector getCMYProcs()
	{
		return getCMYProcs("");
	}

	public Vector getCMYKProcs(String aSearchString)
	{
		return get_selected_CMYKProcs(aSearchString, "");
	}

	// Returns the print profiles matching the given number of device channels.
	public Vector getCMYKOGVProcs(String aSearchString, int aNumOfDeviceChannels)
	{
		return get_selected_CMYKOGVProcs(aSearchString, "", aNumOfDeviceChannels);
	}
	/**
	 * The channel count chooses the query. Below 5 it uses the named CMYK inks; 5, 6 and 7 use
	 * that many empty names and types; any higher count makes no call and returns null.
	 */
	private Vector get_selected_CMYKOGVProcs(String aSearchString, String aFlavour, int aNumOfDeviceChannels)
	{
		Vector desc, printInkNames, printInkTypes, aInkNames, aInkTypes;
        desc = null;
		printInkNames = new Vector(4);
		printInkNames.addElement("cyan");
		printInkNames.addElement("magenta");
		printInkNames.addElement("yellow");
		printInkNames.addElement("black");
		printInkTypes = new Vector(4);
		printInkTypes.setSize(4);
		Collections.fill(printInkTypes, "process");

		aInkNames = new Vector(5);
		aInkNames.setSize(5);
        Collections.fill(aInkNames,"");

		aInkTypes = new Vector(5);
		aInkTypes.setSize(5);
        Collections.fill(aInkTypes,"");

		try
		{
			if (aNumOfDeviceChannels < 5)
			{
				desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(4), new BG_TUInt32(1), new BG_TUInt32(1), printInkNames, printInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
			}
			else if (aNumOfDeviceChannels == 5)
			{
				desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(5), new BG_TUInt32(1), new BG_TUInt32(1), aInkNames, aInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
			}
			else if (aNumOfDeviceChannels == 6)
			{
				// For 6 or 7 channels the empty vectors are rebuilt at that size, replacing the
				// five-element ones made above.
				aInkNames = new Vector(6);
				aInkNames.setSize(6);
				Collections.fill(aInkNames,"");

				aInkTypes = new Vector(6);
				aInkTypes.setSize(6);
				Collections.fill(aInkTypes,"");

				desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(6), new BG_TUInt32(1), new BG_TUInt32(1), aInkNames, aInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
			}
			else if (aNumOfDeviceChannels == 7)
			{
				aInkNames = new Vector(7);
				aInkNames.setSize(7);
				Collections.fill(aInkNames,"");            
				
				aInkTypes = new Vector(7);
				aInkTypes.setSize(7);
				Collections.fill(aInkTypes,"");

				desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(7), new BG_TUInt32(1), new BG_TUInt32(1), aInkNames, aInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
        return desc;
	}

	public Vector get_ICC_CMYKProcs(String aSearchString)
	{
		return get_selected_CMYKProcs(aSearchString, "icc");
	}
	
	public Vector get_Esko_CMYKProcs(String aSearchString)
	{
		return get_selected_CMYKProcs(aSearchString, "esko");
	}
	
	
	/**
	 * The same four-ink process query as the below-5 case of the multi-channel search.
	 */
	private Vector get_selected_CMYKProcs(String aSearchString, String aFlavour)
	{
		Vector desc, printInkNames, printInkTypes;
		desc = null;
		printInkNames = new Vector(4);
		printInkNames.addElement("cyan");
		printInkNames.addElement("magenta");
		printInkNames.addElement("yellow");
		printInkNames.addElement("black");
		printInkTypes = new Vector(4);
		printInkTypes.addElement("process");
		printInkTypes.addElement("process");
		printInkTypes.addElement("process");
		printInkTypes.addElement("process");
		try
		{
			desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(4), new BG_TUInt32(1), new BG_TUInt32(1), printInkNames, printInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);

		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return desc;
		
	}
	
	public Vector getCMYKProcs()
	{
		return getCMYKProcs("");
	}
	
	public Vector getGrayProcs(String aSearchString)
	{
		return get_selected_GrayProcs(aSearchString, "");
	}

	public Vector get_ICC_GrayProcs(String aSearchString)
	{
		return get_selected_GrayProcs(aSearchString, "icc");
	}

	public Vector get_Esko_GrayProcs(String aSearchString)
	{
		return get_selected_GrayProcs(aSearchString, "esko");
	}

	
	/**
	 * A single black process channel makes this a one-channel print query.
	 */
	private Vector get_selected_GrayProcs(String aSearchString, String aFlavour)
	{
		Vector desc, printInkNames, printInkTypes;
		desc = null;
		printInkNames = new Vector(1);
		printInkNames.addElement("black");
		printInkTypes = new Vector(1);
		printInkTypes.addElement("process");
		
		try
		{
			desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(1), new BG_TUInt32(1), new BG_TUInt32(1), printInkNames, printInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", aSearchString);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return desc;
	}
	
	public Vector getGrayProcs()
	{
		return getGrayProcs("");
	}
	
	public Vector getAllProcs()
	{
		return get_selected_AllProcs("");			
	}

	public Vector get_ICC_AllProcs()
	{
		return get_selected_AllProcs("icc");			
	}

	public Vector get_Esko_Procs()
	{
		return get_selected_AllProcs("esko");
	}
    	
	/**
	 * Zero channel counts and empty ink vectors with an empty search make the widest print query.
	 * This catches only Exception, not Throwable as the other queries do, and returns an empty
	 * Vector instead of null.
	 */
	private Vector get_selected_AllProcs(String aFlavour)
	{
	    try
		{
	    	Vector printInkNames = new Vector(0);
		    Vector printInkTypes = new Vector(0);
	    	
			Vector desc = cmsProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(0), new BG_TUInt32(0), new BG_TUInt32(1), printInkNames, printInkTypes, new BG_TUInt32(1), getCMSProfileConstant(aFlavour), "", "");
			return desc;		
		}
	    catch (Exception ex) { }
	    return new Vector();		
	}
	
	public Vector getAllProoferProcs()
	{
		try
		{
			// Proofer profiles come from their own proxy call. On an Exception an empty Vector is
			// returned rather than null.
			Vector vProoferProcs = cmsProxy.GetListOfAllProoferProfiles();				
			
			return vProoferProcs;
		}
		catch (Exception ex)
		{
		}
		return new Vector();	
	}
	
	/**
	 * Synchronized on the instance, like GetContents, which calls it.
	 */
	public synchronized void ClearContents()
	{
		iProcesses = null;
	}
	
	/**
	 * @param aType
	 * @return
	 */
	private synchronized Vector GetContents(int aType)
	{
		// The instance lock from the synchronized method and the class lock below together mean
		// only one combo in the program fetches from the CMS at a time. Type 5 skips clearing, so
		// it keeps the current list.
		if (aType != 5)
		{
			ClearContents();
		}
		synchronized (TGC_TProcessComboBox.class)
		{
			try
			{
				if (aType == 1)
				{
					if (iFullProxy == 1)
					{
						iProcesses = getGrayProcs();			
					}
					else
					{
						// Without the full proxy, the gray, CMYK, CMY and default types all share
						// the proxy's PrintProcesses list.
						iProcesses = cmsProxy.PrintProcesses();
					}
				}
				else
				{
					if (aType == 2)
					{
						if (iFullProxy == 1)
						{
							iProcesses = getRGBProcs();
						}
						else
						{
							iProcesses = cmsProxy.MonitorProcesses();
						}
					}
					else
					{
					    if (aType == 3)
						{
							if (iFullProxy == 1)
							{
								iProcesses = getCMYKProcs();			
							}
							else
							{
								iProcesses = cmsProxy.PrintProcesses();
							}
						}
						else
						{
						    if (aType == 4)
							{
								if (iFullProxy == 1)
								{
									iProcesses = getCMYProcs();			
								}
								else
								{
									iProcesses = cmsProxy.PrintProcesses();
								}
							}
							else if (aType == 5)
							{
								// Type 5 keeps the current list.
							}
							else if(aType == 6)
							{
								iProcesses =getAllProcs();
							}
							else
							{
								if (iFullProxy == 1)
								{
									iProcesses = getCMYKProcs();
								}
								else
								{
									iProcesses = cmsProxy.PrintProcesses();
								}
							}
						}
					}
				}
				// Copies the result into a case-insensitive SortVector, so a list passed to
				// setProcesses is replaced by a sorted copy even for type 5.
				if (iProcesses != null && !iProcesses.isEmpty())
				{
					SortVector sorted = new SortVector(new StringCompareCaseInsensitive(), iProcesses.size());
					for (int i = 0; i < iProcesses.size(); i++)
					{
						sorted.addElement(iProcesses.elementAt(i));
					}
					sorted.Sort();
							
					iProcesses = sorted;							
				}
				else
				{
					iProcesses = new Vector(0);							
				}			
			}
			catch (Throwable err)
			{
				// A failed fetch or sort is printed and reported to the user with the error text.
				// iProcesses may then still be null, and the code below handles that.
				err.printStackTrace();
				Msg.error(this, "tgc.message.CMS_EXCEPTION", new Object[] { err.toString() });
			}
		}
		// The insertion point for custom entries, so that they go after a newly added empty entry.
		int index = 0;
		if (iNoneItemInList)
		{
			if (iProcesses == null)
			{
				iProcesses = new Vector();
			}
			// Only add if not already part of the list:
			if (iProcesses.size() == 0 || !iProcesses.elementAt(0).toString().equals(""))
			{
				iProcesses.insertElementAt("", 0);
				index++;
			}
		}
		if (iCustomEntries != null)
		{
			if (iProcesses == null)
			{
				iProcesses = new Vector();
			}
			// Every entry is inserted at the same index, so the entries end up in reverse order.
			// For example, none enabled, [A, B] and customs X then Y give ["", Y, X, A, B].
			for (CustomEntry entry : iCustomEntries)
			{
				// Only add if not already part of the process list:
				if (!iProcesses.contains(entry.getValue()))
				{
					iProcesses.insertElementAt(entry.getValue(), index);
				}
			}
		}
		// Reached as null only when the fetch failed and neither the none entry nor custom entries
		// ran, so callers always get a non-null vector.
		if (iProcesses == null)
		{
			iProcesses = new Vector(0);
		}
		return iProcesses;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.general.BG_IInsetable#getInsetableMarginInsets()
	 */
	public Insets getInsetableMarginInsets()
	{
		// Margins are returned only on macOS, with different spacing for editable and non-editable
		// combos; on other platforms this returns null.
		if (BG_TSystem.MAC_OS_X)
		{
			if (isEditable())
			{
				return new Insets(0, 3, 0, 2);
			}
			else
			{
				return new Insets(0, 4, 0, 0);
			}
		}
		return null;
	}
	
	/**
	 * Renderer delegating to a fallback (delegate) renderer. Values that
	 * are not strings are shown as a translated "none" text from the
	 * resources. Strings matching a custom entry are shown with the
	 * entry's name; other strings are shown as they are.
	 * 
	 */
	public class RendererAdapter implements ListCellRenderer
	{
		private ListCellRenderer  iDelegate;
		/**
		 * Built and translated once, when the renderer is constructed.
		 */
		private String            iEmptyListText = "<" + Loc.translate("applications.none") + ">";
		
		public RendererAdapter(ListCellRenderer aRenderer)
		{
			iDelegate = aRenderer;
		}
	
		/* (non-Javadoc)
		* @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		*/
		public Component getListCellRendererComponent(JList aList,
													  Object aValue,
													  int aIndex,
													  boolean aIsSelected,
													  boolean aCellHasFocus)
		{
			// Any non-String value, including null when nothing is selected, is shown as the
			// bracketed none text.
			Object value = iEmptyListText;
			
			if (aValue instanceof String)
			{
				value = aValue;
				
				if (iCustomEntries != null)
				{
					// Linear search where the first match wins, so if a value was added twice, the
					// name added first is shown.
					for (final CustomEntry entry : iCustomEntries)
					{
						if (entry.getValue().equals(aValue))
						{
							value = entry.getName();
							break;
						}
					}
				}
			}
			
			return iDelegate.getListCellRendererComponent(aList, value, aIndex, aIsSelected, aCellHasFocus);
		}
	
	}

	/**
	 * An immutable pair: the value is what the list and the option hold, and the name is used only
	 * for display.
	 */
	public static class CustomEntry
	{
		private String mValue;
		private String mName;

		public CustomEntry(String aValue, String aName)
		{
			mValue = aValue;
			mName = aName;
		}
		
		public String getValue()
		{
			return mValue;
		}
		
		public String getName()
		{
			return mName;
		}
	}

        /**
         * Implementation of the Publishable standard for process combobox.
         * 
         */
        private static class Publishable extends TGFS_TAbstractPublishable
        {
            public Publishable(TGC_TProcessComboBox component)
            {
                super(component);
            }
            
            @Override
            protected AT_ITypeInfo createTypeInfo()
            {
            	// Queries all print profiles each time a type description is needed, so it always
            	// uses the all-profiles flavour.
            	Vector allDisplayItems = new Vector();
            	Vector allValues = new Vector();
                Vector allProcs  = ((TGC_TProcessComboBox) getComponent()).getAllProcs();
                for(Iterator it = allProcs.iterator(); it.hasNext();)
                {
                	// Needs every element to be a String. Null or empty names are shown as the
                	// translated none text.
                	String aProfile = (String)it.next();
                	if (aProfile != null && aProfile.length() > 0)
                	{
                		allDisplayItems.add(aProfile);
                		allValues.add(aProfile);
                	}
                	else 
                	{
                		allDisplayItems.add("<" + Loc.translate("applications.none") + ">");
                		allValues.add("");
                	}
                }
                return new AT_TPopupType(allDisplayItems, allDisplayItems);
            }
            
            @Override
            public String getOptionName()
            {
                return ((TGC_TProcessComboBox) getComponent()).getOptionName();
            }
            
            @Override
            public TGFS_TPublicParametersModel getPublicParametersModel()
            {
                TGC_TProcessComboBox component = (TGC_TProcessComboBox) getComponent();
                // Returns null instead of failing when the combo has no options model.
                return (component.getOptionsModel() == null) ? null : component.getOptionsModel().getPublicParametersModel();
            }
            
            @Override
            protected void addPublicParameterMouseListener(MouseListener aMouseListener)
            {
                // Mouse events on the arrow button and other children go to those children, not to
                // the combo, so the listener is added to each current child too. Children created
                // later do not get it.
                super.addPublicParameterMouseListener(aMouseListener);
                // Also add listener to all components of combo box (in 
                // particular to the arrow button):
                for (Component child : getComponent().getComponents())
                {
                    child.addMouseListener(aMouseListener);
                }
            }
            
            @Override
            protected void removePublicParameterMouseListener(MouseListener aMouseListener)
            {
                // Also remove listener from all components of combo box (in 
                // particular from the arrow button):
                for (Component child : getComponent().getComponents())
                {
                    // Removes from the children first and then from the combo, in the reverse
                    // order of the add.
                    child.removeMouseListener(aMouseListener);
                }
                super.removePublicParameterMouseListener(aMouseListener);
            }
                        
            @Override
            protected TGFS_TAbstractPublishableEditor getPublishableEditor()
            {
                // Copies the current value into a separate simple model, so the editor's combo
                // reads and writes that model rather than the component's own. Unlike
                // getPublicParametersModel, this needs a non-null options model.
                TGC_TProcessComboBox component = (TGC_TProcessComboBox) getComponent(); 
                TGF_TSimpleOptionsModel model = new TGF_TSimpleOptionsModel();
                model.setOption(getOptionName(), component.getOptionsModel().getOption(getOptionName()));
                TGC_TProcessComboBox copy = component.createEditorComponent(model, getOptionName());
                // Special settings for dialog component: list all profiles
                // and use the same proxy mode as the original.
                copy.setProcessType(6);
                copy.setFullProxy(component.getFullProxy());
                copy.update();
                return new Editor(copy);
            }
        }

        /**
         * Editor for process combo box (using a combobox as well).
         * 
         */
        private static class Editor extends TGFS_TAbstractPublishableEditor
        {
            public Editor(TGC_TProcessComboBox component)
            {
                super(component);
            }
            
            @Override
            protected Object launch()
            {
                TGC_TProcessComboBox combo = (TGC_TProcessComboBox) getEditorComponent();
                // The result is whatever the editor combo's model holds for the option, which
                // update() has already reconciled with the list.
                return combo.getOptionsModel().getOption(combo.getOptionName());
            }
            
            @Override
            protected void update(Object value)
            {
                TGC_TProcessComboBox combo = (TGC_TProcessComboBox) getEditorComponent();
                // Stores the value, then update() reloads and reselects. A value that is not
                // listed may be replaced by the fallback rules and stored again.
                combo.getOptionsModel().setOption(combo.getOptionName(), value);
                combo.update();
            }
        }

}
