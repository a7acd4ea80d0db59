/*
 * Validates the "finishingMarks" parameter against the marks a device capabilities provider
 * reports for the current step-and-repeat flag, fetched fresh on each getAllowedValues call. The
 * boolean the constructors take as aIsLegacy is the same flag isStepAndRepeat returns. The
 * no-argument constructor sets it true with no provider, so a provider must be set before any
 * non-empty value is validated.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;

import java.util.Collection;

/** Validates finishing mark names; an empty string is always accepted. */
public class FinishingMarksValidator extends CollectionValidator<String> {
  // === Attributes ===
	private boolean iStepAndRepeat;

	private DFE_IDevCapsProvider iProvider;

	// === Constructors and accessors ===

	public FinishingMarksValidator() {
		this(true, (DFE_IDevCapsProvider) null);
	}

	public FinishingMarksValidator(boolean aIsLegacy) {
		this(aIsLegacy, (DFE_IDevCapsProvider) null);
	}

	public FinishingMarksValidator(boolean aIsLegacy, DFE_IDevCapsProvider aProvider) {
		super("finishingMarks");
		this.iStepAndRepeat = aIsLegacy;
		this.iProvider = aProvider;
	}

	public boolean isStepAndRepeat() {
		return iStepAndRepeat;
	}

	public void setStepAndRepeat(boolean legacy) {
		this.iStepAndRepeat = legacy;
	}

	public DFE_IDevCapsProvider getProvider() {
		return iProvider;
	}

	public void setProvider(DFE_IDevCapsProvider provider) {
		this.iProvider = provider;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.dpc.bstask.validation.ParameterValidator#validate(java.lang.Object)
	 */
	@Override
	public String validate(Object aValue) throws ValidationException.InvalidParameterException {
		// The empty string returns before the inherited check, so it needs no provider and is
		// never compared with the marks list.
		if ("".equals(aValue)) {
			return (String) aValue;
		}
		
		return super.validate(aValue);
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.dpc.bstask.validation.CollectionValidator#getAllowedValues()
	 */
	@Override
	protected Collection<String> getAllowedValues() {
		// The flag is read at call time, so toggling setStepAndRepeat switches which mark list
		// later values are checked against.
		return this.iProvider.getFinishingMarks(isStepAndRepeat());
	}
}
