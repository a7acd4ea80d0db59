package com.ralletor.bg.core.server.ui.tgc;

/**
 * Simple {@link TGC_TAbstractSelectProviderAdapter} that always only returns a single
 * value of a single attribute.
 */
public class TGC_TDefaultSelectProviderAdapter
extends TGC_TAbstractSelectProviderAdapter {

	private String mMessage;

	private String mColumnName;

	/**
	 * Constructs the instance.
	 *
	 * @param data The data provider.
	 * @param msg The message that identifies the instance. Will directly
	 * be returned by {@link #getMessage()}.
	 * @param name The name of the attribute where the single String is stored
	 * that identifies the one and only selected entry.
	 */
	public TGC_TDefaultSelectProviderAdapter(TGC_TSmartCombo.TAbstractDataProvider data, String msg, String name) {
		super (data);
		// The message is returned unchanged by getMessage.
		mMessage = msg;

		mColumnName = name;
	}

	// inherit javadoc
	@Override
	public String getMessage() {
		return mMessage;
	}

	// inherit javadoc
	@Override
	public String[] getAttributeNames() {
		// A new one-element array is returned on each call, so callers may modify it freely.
		return new String[] { mColumnName };
	}
}
