/*
 * Lets the user pick a compression option, keeping two lookup tables between the keys and the
 * values of the table returned by the frip info's getCompressions. getFripInfoObjects fills both
 * tables and returns the values as list items. GetValue and SetValue translate through these
 * tables when reading or writing iOptionsKey in the options model. Until getFripInfoObjects runs,
 * both tables are null and values pass through unchanged.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TCompressionComboBox extends TGC_TAbstractFripInfoComboBox {

	/**
	 * Maps each key from getCompressions to its value; replaced on every getFripInfoObjects call.
	 */
	private Hashtable iListM2G;
	/**
	 * Inverse of iListM2G; if two keys share a value, the key enumerated last wins.
	 */
	private Hashtable iListG2M;

	/**
	 * Constructor for TGC_TCompressionComboBox.
	 * @param pName
	 * @param pModel
	 */
	public TGC_TCompressionComboBox( String pName, TGF_IOptions pModel ) {
		super( pName, pModel );
	}

	/**
	 * Constructor for TGC_TCompressionComboBox.
	 * @param pModel
	 */
	public TGC_TCompressionComboBox( TGF_IOptions pModel ) {
		this( "Compression", pModel ); //$NON-NLS-1$
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfoComboBox#getFripInfoObjects(com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo)
	 */
	public Object[] getFripInfoObjects( TGC_IFripInfo pFripInfo ) throws TGC_EFripInfoException {
		iListM2G = pFripInfo.getCompressions();
		iListG2M = new Hashtable( iListM2G.size() );

		String[] lStringArray = new String[iListM2G.size()];
		int i = 0;
		for ( Enumeration lEnum = iListM2G.keys(); lEnum.hasMoreElements(); ) {
			Object lKey = lEnum.nextElement();
			Object lSerialValue = iListM2G.get( lKey );
			iListG2M.put( lSerialValue, lKey );
			// Every value must be a String or this cast throws; item order follows Hashtable
			// enumeration, so it is unsorted.
			lStringArray[i++] = (String) lSerialValue;
		}
		return lStringArray;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfoComboBox#GetValue()
	 */
	public Object GetValue() {
		Object lGuiValue = iOptionsModel.getOption( iOptionsKey );
		Object lModelValue = lGuiValue;

		// With no tables yet or no stored option, the stored option is returned as is.
		if ( (iListM2G != null) && (lGuiValue != null) ) {
			// Reverse table check is to know if the value is already a serial name	
			lModelValue = iListM2G.get( lGuiValue );
			if ( lModelValue == null ) {
				lModelValue = lGuiValue;
			}
		}
		return lModelValue;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfoComboBox#SetValue(java.lang.Object)
	 */
	public void SetValue( Object pModelValue ) {
		Object lGuiValue = pModelValue;
		Object lTmpValue = null;
		if ( iListG2M != null ) {
			lTmpValue = iListG2M.get( pModelValue );
		}
		// Values absent from the inverse table are stored unchanged.
		if ( lTmpValue != null ) {
			lGuiValue = lTmpValue;
		}
		iOptionsModel.setOption( iOptionsKey, lGuiValue );
	}

	/**
	 * @return static label
	 */
	public static String CaptionForLabel() {
		return Loc.translate( "tgc.caption.COMPRESSION" );
	}

	/**
	 * method to set the selected compression
	 * @param pCompressionName compression name
	 */
	public void selectCompression( String pCompressionName ) {
		setSelectedItem( pCompressionName );
	}

	protected TGC_TAbstractFripInfoComboBox createEditorComponent( String pName, TGF_IOptions pModel ) {
		// A subclass that does not override this would get a base-class editor, so it fails fast
		// instead.
		if ( !this.getClass().equals( TGC_TCompressionComboBox.class ) ) {
			throw new RuntimeException( "Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for "
					+ this.getClass().getSimpleName() );
		}
		return new TGC_TCompressionComboBox( pName, pModel );
	}
}
