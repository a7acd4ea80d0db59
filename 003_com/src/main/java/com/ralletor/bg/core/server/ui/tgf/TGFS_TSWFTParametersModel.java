/*
 * Keeps an ordered, mutable list of TGFS_TSWFTParameter objects. It supports adding, replacing and
 * removing entries, and looking them up by index, by equals() or by exact name.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.ArrayList;
import java.util.List;

public class TGFS_TSWFTParametersModel {

	/**
	 * Insertion order is kept and duplicates are allowed. Each lookup below scans this list from
	 * the front.
	 */
	private List<TGFS_TSWFTParameter> iParameters = new ArrayList<TGFS_TSWFTParameter>();

	public void addParameter( TGFS_TSWFTParameter param ) {
		iParameters.add( param );		
	} 
	
	public void addParameters( List<TGFS_TSWFTParameter> params ) {
		iParameters.addAll( params );		
	}
	
	public void replaceParameter( TGFS_TSWFTParameter oldParam,  TGFS_TSWFTParameter newParam ) {
		// If oldParam is not in the list, indexOf returns -1 and set throws
		// IndexOutOfBoundsException. Only the first entry equal to oldParam is replaced.
		iParameters.set( iParameters.indexOf( oldParam ), newParam );
	}
	
	public void removeParameter( TGFS_TSWFTParameter param ) {
		iParameters.remove( param );		
	}
	
	public TGFS_TSWFTParameter getParameter( int index ) {
		return iParameters.get( index );
	}
	
	/**
	 * Returns the stored element that equals() matches, which can be a different instance from the
	 * argument. Returns null when nothing matches.
	 */
	public TGFS_TSWFTParameter getCorrespondingParameter( TGFS_TSWFTParameter param ) {
		TGFS_TSWFTParameter paramToReturn = null;
		
		for( TGFS_TSWFTParameter tmpParam : iParameters ) {
			if( tmpParam.equals( param ) ) {
				paramToReturn = tmpParam;
				break;
			}
		}
		
		return paramToReturn;
	}

	public List<TGFS_TSWFTParameter> getParametersByName( String name ) {
		List<TGFS_TSWFTParameter> params = new ArrayList<TGFS_TSWFTParameter>();
		
		for( TGFS_TSWFTParameter tmpParam : iParameters ) {
			// The match is an exact, case-sensitive String.equals. Every matching entry is
			// collected, so an unmatched name gives an empty list, never null.
			if( tmpParam.getName().equals( name ) ) {
				params.add( tmpParam );
			}
		}
		
		return params;
	}
	
	public List<TGFS_TSWFTParameter> getParameters() {
		// Returns the backing list itself, so changes made through it change this model directly.
		return iParameters;
	}
	
}
