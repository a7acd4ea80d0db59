/*
 * Checks a substrate parameter against the substrates that a DFE_IDevCapsProvider lists and turns
 * a match into that substrate's ID. Which property is compared (name, ID or either) is fixed when
 * the validator is built, while the provider can be replaced through setProvider. A provider has
 * to be set before validate is given any non-empty value.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;

import java.util.Collection;
import java.util.Iterator;

/**
 * Is able to validate and return the id of the media specified.
 * <p/>
 */
public class SubstrateValidator extends ParameterValidator<String> {

    /**
     * Chooses which substrate property validate compares with the input. In every mode the value
     * returned is the substrate's ID, so Name mode translates a name into an ID.
     */
    public enum SubstrateIdentificator {Name, ID, IDOrName;};

    private final SubstrateIdentificator iIdentificator;
    private DFE_IDevCapsProvider iProvider;

    /**
     * Create a validator that validates substrate by the ID.
     */
    public SubstrateValidator() {
        // Leaves the provider null, so setProvider must be called before a non-empty value is
        // validated.
        this(SubstrateIdentificator.ID);
    }

    public SubstrateValidator(SubstrateIdentificator identificator) {
        this(identificator, null);
    }

    public SubstrateValidator(SubstrateIdentificator identificator, DFE_IDevCapsProvider provider) {
        // "substrate" is used in rejection messages, giving for example "Matte is not a valid
        // substrate".
        super("substrate");
        iIdentificator = identificator;
        iProvider = provider;
    }

    public DFE_IDevCapsProvider getProvider() {
        return iProvider;
    }

    public void setProvider(DFE_IDevCapsProvider iProvider) {
        this.iProvider = iProvider;
    }

    /**
     * Accepts String
     */
    @Override
    public String validate(Object value) throws ValidationException.InvalidParameterException {
        // An empty string is accepted unchanged without asking the provider for its substrates.
        if("".equals(value)) {
            return (String)value;
        }
        
        Collection values = iProvider.getSubstrates();
        // A null substrate list is rejected with the same exception as a value that matches
        // nothing.
        if(values == null) {
            throw new ValidationException.InvalidParameterException(value, getParameterName());
        }
        Iterator it = values.iterator();
        while (it.hasNext()) {
            DFE_ISubstrate sub = (DFE_ISubstrate) it.next();
            // Example: for a substrate with ID "S1" and name "Gloss", Name mode turns "Gloss" into
            // "S1", while ID mode rejects "Gloss" and accepts only "S1".
            switch (iIdentificator) {
                case Name:
                    if (sub.getName().equals(value))
                        return sub.getID();
                    break;
                case ID:
                    if (sub.getID().equals(value))
                        return sub.getID();
                    break;
                // The ID is compared before the name for each substrate. The first substrate in
                // iteration order that matches either one wins.
                case IDOrName:
                    if (sub.getID().equals(value))
                        return sub.getID();
                    if (sub.getName().equals(value))
                        return sub.getID();
            }
        }
        // Reached when no substrate matched. A null value always ends here, because equals against
        // null is false.
        throw new ValidationException.InvalidParameterException(value, getParameterName());
    }

}
