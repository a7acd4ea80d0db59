package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class used to adapt static and dynamic select data providers to the special requirements for text field
 * select providers.
 */
public abstract class TGC_TAbstractSelectProviderAdapter implements TGC_TTemplateTextField.SelectProvider<Object>
{
	//--------------------------------------------------------------------------

	/** The delegate for this adapter. */
	private TGC_TSmartCombo.TAbstractDataProvider mDelegate;

	/** The item values. */
	private Object[] mItemValues;

	/** The item names. */
	private String[] mItemNames;

	/** The attribute formatters. */
	private BG_IFormatter<Object>[] mAttributeFormatters;

	//--------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param delegate The data provider delegate.
	 */
	public TGC_TAbstractSelectProviderAdapter(TGC_TSmartCombo.TAbstractDataProvider delegate) {
		mDelegate = delegate;
	}

	//--------------------------------------------------------------------------

	@Override
	public Object[] getValues() {
		// Values are loaded from the delegate on first access and then cached until refresh().
		initialize();

		return mItemValues;
	}

	//--------------------------------------------------------------------------

	@Override
	public BG_IFormatter<Object>[] getAttributeFormatters() {
		initialize();

		return mAttributeFormatters;
	}

	//--------------------------------------------------------------------------

	@Override
	public String getOptionValue(Object value) {
		// The value must be non-null, because toString is called on it directly.
		return value.toString();
	}

	//--------------------------------------------------------------------------

	@Override
	public boolean isRPC() {
		return mDelegate.isRPC();
	}

	//--------------------------------------------------------------------------

	@Override
	public String getRPCServer() {
		return mDelegate.getRPCServer();
	}

	//--------------------------------------------------------------------------

	@Override
	public String getRPCMethod() {
		return mDelegate.getRPCMethod();
	}

	//--------------------------------------------------------------------------

	@Override
	public Hashtable<String, Object> getRPCParameters() {
		return mDelegate.getRPCParameters();
	}

	//--------------------------------------------------------------------------

	@Override
	public boolean isAddRestrictedValues() {
		return mDelegate.isAddRestrictedValues();
	}

	//--------------------------------------------------------------------------

	@Override
	public boolean isAddNone() {
		return mDelegate.isAddNone();
	}

	//--------------------------------------------------------------------------

	@Override
	public boolean isLocalized() {
		return mDelegate.isLocalized();
	}

	//--------------------------------------------------------------------------

	public TGC_TSmartCombo.TAbstractDataProvider getDataProvider() {
		return mDelegate;
	}

	//--------------------------------------------------------------------------

	/**
	 * Refresh the cached values so that they are reloaded on next access.
	 */
	public void refresh() {
		// A null mItemValues is what makes the next access reload all three caches.
		mItemValues = null;
		mItemNames = null;
		mAttributeFormatters = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Initialize the adapter.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void initialize() {
		// Check if initialize is needed
		if (mItemValues == null) {
			// Get values and names
			Vector<?> values = mDelegate.getChoices(true);
			Object[] values2 = new Object[values.size()];
			values.toArray(values2);

			// Get localized values or values if localized values doesn't exist
			String[] localizedValues2 = mDelegate.getLocalizedChoices(true);

			// Without localized names, the raw values serve as names. toArray into a String[] then
			// requires every value to be a String, or it throws ArrayStoreException.
			if (localizedValues2 == null) {
				localizedValues2 = new String[values.size()];
				values.toArray(localizedValues2);
			}

			// Set cache
			mItemValues = values2;
			// Names are looked up by the same index as values, so the localized array must be at
			// least as long as the values.
			mItemNames = localizedValues2;

			mAttributeFormatters = new BG_IFormatter[] {
								new AttributeFormatter()
			};
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Formatter used to format the type attribute with the name assigned to the type.
	 */
	private class AttributeFormatter implements BG_IFormatter<Object>
	{
		public String getString(Object input) {
			// The lookup uses equals and scans linearly. A value not in the cache is shown with
			// String.valueOf, so null shows as "null".
			int index = Arrays.asList(mItemValues).indexOf(input);

			if (index >= 0)
				return mItemNames[index];
			else
				return String.valueOf(input);
		}
	}

	//--------------------------------------------------------------------------
}
