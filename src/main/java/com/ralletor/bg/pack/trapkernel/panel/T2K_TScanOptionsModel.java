package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * This is the model that corresponds to the trap kernel GUI panel.
 * Only the common options are handled here.
 *
 */
public class T2K_TScanOptionsModel extends TGF_TAbstractOptionsModel
{

	// hashtable with <String,Object> mappings
	private Hashtable iOptions=null;

	// specifies if property change events should be fired for a particular property
	private Hashtable iFireEvent=null;

	// set to true if property change events should be fired
	private boolean iFireEventEnabled=true;
	
	private SN_TModel iSNModel;
	
	private boolean iInitialized=false;
	
	
	/**
	 * Always true for this model.
	 */
	public boolean IsOutputSectionDisabled()
	{
		return true;
	}
	

	
	/**
	 * Default constructor for the T2K_TScanOptionsModel class.
	 */
	public T2K_TScanOptionsModel()
	{
		super();
		try
		{
			// Only the names put in by setFireEvents() are ever present in this table.
			iFireEvent=new Hashtable(15);
			setFireEvents();
			iSNModel = new SN_TModel();
		}
		catch(Exception e)
		{ System.out.println("T2K_TScanOptionsModel: Exception"); e.printStackTrace();}
	}
	
	SN_TModel getSNModel()
	{
		return iSNModel;
	}
	
	/**
	 * Called when the model has been associated with a view.
	 */
	public void launch()
	{
	}

	/**
	 * Called when the model should update its state
	 */
	public void update()
	{
		// Template names are handed to the smart-name model on the first update only.
		if (!iInitialized)
		{
			iSNModel.SetTName(getTemplateNames());
			iInitialized=true;
		}
		
		try
		{
			// The table is replaced on every update. If it comes back null, getOption returns null
			// and setOption stores nothing until a later update succeeds.
			iOptions = getOptions();
			if(iOptions==null)
			{
				System.out.println("T2K_TScanOptionsModel: Error loading ticket");
				return;
			}
			// Events are switched off while defaults are merged into the freshly read table.
			setFireEventsEnabled(false); // all model changes are done at this point, not by user interaction
			registerOptions(iOptions);
			setFireEventsEnabled(true); // model changes are over now
		}
		catch(Exception e)
		{ e.printStackTrace(); }
	}

	/**
	 * Returns an option. This is called by the default implementation of
	 * the scan options panel.
	 *
	 * @param aUniqueName the option to return
	 */
	public Object getOption(String aUniqueName)
	{
		if(iOptions==null)
			return null;
		return iOptions.get(aUniqueName);
	}

	/**
	 * private version of setOption(), helping out the external setOption().
	 *
	 * @param aName name of option
	 * @param aValue value to be set
	 * @param aFireEvent set to true to fire property change events
	 */
	private Object setOption(Hashtable aHashtable, String aName, Object aValue, boolean aFireEvent)
	{
		// Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance. The event
		// still reports the raw null.
		if(aHashtable==null || aName==null) { return null; }
		Object previousValue;
		if(aValue==null) { previousValue=aHashtable.put(aName,BG_TAnyNull.sInstance); }
		else { previousValue=aHashtable.put(aName,aValue); }
		if(aFireEvent)
			firePropertyChange(aName, previousValue, aValue); // fire event with old and new value as parameters
		return previousValue;
	}

	/**
	 * This method is called by the default implementation of the scan
	 * options. It is used to set an option.
	 *
	 * @param aName the option to set
	 * @param aValue the value to set
	 */
	public Object setOption(String aName, Object aValue)
	{
		// Only names registered in setFireEvents() fire, and only while events are enabled. For
		// example, "gapDistance" fires but "trapWeight" never does.
		Boolean fireEvents = (Boolean)iFireEvent.get(aName);
		boolean fireEvent=fireEvents==null ? false : isFireEventsEnabled()&&fireEvents.booleanValue();
		return setOption(iOptions,aName,aValue,fireEvent);
	}

	/**
	 * Should be called after the model has (re)retrieved the options from the
	 * ticket, all ticket options should be retrieved.
	 *
	 */
	protected void registerOptions(Hashtable aOptions)
	{
		// Each call keeps an existing ticket value, converted to the default's type, and adds the
		// default when the name is missing. The bare literals box by type: 0.2 becomes Double and
		// -1 becomes Integer.
		registerOption(aOptions,"minInkDiff",new BG_TUInt32(10)); // 10 = smallest difference in ink that is treated (0 = all)
		registerOption(aOptions,"inkOpacityMode",Boolean.FALSE); // true=opacity, false=luminance
		registerOption(aOptions,"reverseTrapDirection",new BG_TUInt32(0)); // 0 = dark into light (normal/reverse)
		registerOption(aOptions,"CTDirection",new BG_TUInt32(0)); // 0 = dark into light, 1 = light into dark (CT dir)
		registerOption(aOptions,"CTTrapType",new BG_TUInt32(1)); // 0 = trap to top, 1 = trap to bottom (CT type)
		registerOption(aOptions,"CTToLWIntensityDelta",new BG_TUInt32(6)); // 0..12 - not presently used, should turn CT decision into a line weight
		registerOption(aOptions,"scanFunctorName",new String("trp_tlightnessfunctor")); // scan functorname
		registerOption(aOptions,"selectionMode",new String("auto")); // selectionmode
		registerOption(aOptions,"gapDistance",0.0); // 0.0 = no gap phase
		registerOption(aOptions,"minTextSize",new BG_TUInt32(0)); // in 1/10 points, zero means do not scan text
		registerOption(aOptions,"ignorePatterns",Boolean.FALSE); // true means dont scan pattern
		registerOption(aOptions,"ignoreBitmaps",Boolean.FALSE); // true means dont scan bitmap
		registerOption(aOptions,"ignoreOverprintingBlends",Boolean.FALSE);
		registerOption(aOptions,"ignoreExternalObjects",Boolean.TRUE);
		registerOption(aOptions,"ignoreTrapLayers",Boolean.FALSE);
		registerOption(aOptions,"trapAction",new BG_TUInt32(1)); // 0=nothing, 1=trap, 2=figf
		registerOption(aOptions,"pullbackAction",new BG_TUInt32(1)); // 0=nothing, 1=re-order
		registerOption(aOptions,"reverseAction",new BG_TUInt32(1)); // 0=nothing, 1=reverse fill order
		registerOption(aOptions,"allowCTPullback",Boolean.FALSE); // if true, then allow pull backs with dark-to-light direction too (bright to dark always allowed)
		registerOption(aOptions,"trapDistance",0.2); // maximum trap distance in points (used for the CT behaviour)
		registerOption(aOptions,"pullbackDistance",0.2); // maximum pull back distance in points  (used for CT and pullback behaviours)
		registerOption(aOptions,"trapWeight",new BG_TUInt32(100)); // in %
		registerOption(aOptions,"truncationMode",new BG_TUInt32(0)); // 0 = absolute, 1 = relative
		registerOption(aOptions,"caps",new BG_TUInt32(1)); // 0 = square caps, 1 = round caps
		registerOption(aOptions,"corners",new BG_TUInt32(0)); // 0 = miter corners, 1 = round corners
		registerOption(aOptions,"miterLimit",new BG_TUInt32(4));
		registerOption(aOptions,"ComplexTrapType",new BG_TUInt32(3));
		registerOption(aOptions,"globalizePerFillPair",Boolean.FALSE);
		registerOption(aOptions,"globalizePerFillPairLevel",-1);
		registerOption(aOptions,"maxSizeForGlobalDecision",-1.0);
		registerOption(aOptions,"suggestCTPullback",Boolean.FALSE);
		registerOption(aOptions,"ignoreLuminanceForPullback",Boolean.FALSE);
		// this method will make the standard hashtable entries; if the option already exists with
		// a different type, then the type is converted to that of the specified default
	}

	protected void registerOption(Hashtable aOptions, String aUniqueName, Object aDefaultValue)
	{ if(aUniqueName==null) return; setDefaultOption(aOptions,aUniqueName,aDefaultValue); }

	/**
	 * Returns the value held before the call, or null when the name was absent.
	 */
	private Object setDefaultOption(Hashtable aHashtable, String aName, Object aDefaultValue)
	{
		if(aHashtable==null || aName==null) { return null; }
		if(aHashtable.containsKey(aName))
		{
			Object currentValue = aHashtable.get(aName);
			// check type
			Class valueClass;
			if(aDefaultValue==null)
				valueClass=BG_TAnyNull.class;
			else
				valueClass=aDefaultValue.getClass();
			// isInstance also accepts subclasses of the default's class, which are kept unchanged.
			if(!valueClass.isInstance(currentValue))
			{ // type differs - convert it
				return aHashtable.put(aName,convertOptionType(currentValue,valueClass));
			}
			else
				return currentValue;
		}
		else
		{
			if(aDefaultValue==null) { return aHashtable.put(aName,BG_TAnyNull.sInstance); }
			else { return aHashtable.put(aName,aDefaultValue); }
		}
	}

	/**
	 * Converts an option value to the specified type
	 */
	private Object convertOptionType(Object aOldProperty, Class aNewClass)
	{
		Object result;

		// Booleans and null values are mapped to the integers 1 and 0 first

		if(aOldProperty instanceof Boolean)
		{
			if(((Boolean)aOldProperty).booleanValue())
				result=1;
			else
				result=0;
		}
		else if(aOldProperty.equals(BG_TAnyNull.sInstance))
			result=0;
		else
			result=aOldProperty;

		// String targets use the original value, so Boolean.TRUE becomes "true", not "1".
		if(aNewClass==String.class)
		{ return new String(aOldProperty.toString()); }
		if(result instanceof Number)
		{
			if(aNewClass==Integer.class)
			{ return Integer.valueOf(((Number)result).intValue()); }
			if(aNewClass==Short.class)
			{ return Short.valueOf(((Number)result).shortValue()); }
			// Narrowing wraps: 300 becomes the Byte 44.
			if(aNewClass==Byte.class)
			{ return Byte.valueOf(((Number)result).byteValue()); }
			if(aNewClass==Double.class)
			{ return Double.valueOf(((Number)result).doubleValue()); }
			if(aNewClass==Float.class)
			{ return Float.valueOf(((Number)result).floatValue()); }
			if(aNewClass==BG_TUInt32.class)
			{ return new BG_TUInt32(((Number)result).longValue()); }
			if(aNewClass==BG_TUInt16.class)
			{ return new BG_TUInt16(((Number)result).intValue()); }
			if(aNewClass==BG_TUInt8.class)
			{ return new BG_TUInt8(((Number)result).intValue()); }
			// Nonzero becomes true, but the test uses intValue(), so 0.5 truncates to 0 and gives
			// false.
			if(aNewClass==Boolean.class)
			{ boolean b; if(((Number)result).intValue()==0) { b=false; } else { b=true; } return Boolean.valueOf(b);  }
		}
		// unknown
		System.out.println("convertOptionType(): Unable to convert to "+aNewClass.toString());
		// A value that is neither a Number nor convertible, such as a String asked to become an
		// Integer, is returned unchanged.
		return result;
	}

	/**
	 * These four options are the only ones that notify listeners when changed through setOption.
	 */
	private void setFireEvents()
	{ // set fire event property for indicated properties
		// these properties fire property change events when set
		setFireEvent("scanFunctorName",true);
		setFireEvent("gapDistance",true);
		setFireEvent("CTTrapType",true);
		setFireEvent("reverseTrapDirection",true);
	}

	private void setFireEventsEnabled(boolean aFlag)
	{ iFireEventEnabled=aFlag; }

	private boolean isFireEventsEnabled()
	{ return iFireEventEnabled; }

	private void setFireEvent(String aName, boolean aFlag)
	{
		Boolean flag = aFlag ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(aName,flag);
	}
}
