/*
 * Builds the set of accepted color strategy names for the "colorStrategy" parameter from a device
 * capabilities provider, optionally narrowed to one ink set. getAllowedValues queries the provider
 * anew on each call, so a provider must be set, by constructor or setProvider, before that call,
 * and setInkSet affects every later call.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;

import java.util.ArrayList;
import java.util.Collection;

public class ColorStrategyValidator extends CollectionValidator<String> {

	// === Attributes ===

	private DFE_IDevCapsProvider iProvider;

	/**
	 * Null means no ink set filter, so every color strategy the provider lists is used.
	 */
	private String iInkSet = null;


	// === Constructors and accessors ===
	
	public ColorStrategyValidator() {
		this((DFE_IDevCapsProvider) null);
	}

	public ColorStrategyValidator(DFE_IDevCapsProvider aProvider) {
		super("colorStrategy");
		this.iProvider = aProvider;
	}

	public DFE_IDevCapsProvider getProvider() {
		return iProvider;
	}

	public void setProvider(DFE_IDevCapsProvider iProvider) {
		this.iProvider = iProvider;
	}

	public String getInkSet() {
		return iInkSet;
	}

	public void setInkSet(String aInkSet) {
		this.iInkSet = aInkSet;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.dpc.bstask.validation.CollectionValidator#getAllowedValues()
	 */
	@Override
	protected Collection<String> getAllowedValues(){
		Collection<DFE_IColorStrategy> colorStrategies = null;
		if (iInkSet == null){
			colorStrategies = iProvider.getAllColorStrategies();
		}
		else{
			colorStrategies = iProvider.getColorStrategies(iInkSet);
		}
		
		// A null provider result is handed back as null, not turned into an empty list.
		if (colorStrategies == null){
			return null;
		}

		// Only each strategy's name is kept, in the provider's iteration order, so values are
		// matched by name.
		Collection<String> result = new ArrayList<String>(colorStrategies.size());
		
		for (DFE_IColorStrategy cs : colorStrategies){
			result.add(cs.getName());
		}
		return result;
	}
}
