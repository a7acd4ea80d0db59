package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;

import java.util.Collection;
import java.util.Iterator;

/**
 * This validator checks if a parameter is a empty string or a valid name/ID of a
 * substrate in the current printing device.
 * <b>Note</b> that the provider needs time to read the substrates from the DFE
 * 
 */
public class SubstrateValidator extends ParameterValidator<String>
{
    /**
     * Selects which substrate field the parameter is compared with. Whatever matches, validate
     * returns the substrate ID.
     */
    public enum SubstrateIdentificator
    {
        Name, ID, IDOrName
    }
    private final SubstrateIdentificator iIdentificator;
    private DFE_IDevCapsProvider iProvider;

    /**
     * Default constructor check optional parameter ID against the ID of existing substrates
     * @see #SubstrateValidator(SubstrateIdentificator)
     */
    public SubstrateValidator()
    {
        this(SubstrateIdentificator.ID);
    }

    /**
     * Compares the parameter to the ID of existing substrates.
     * Note that it needs time to read the substrates from the DFE!
     */
    public SubstrateValidator(SubstrateIdentificator identificator)
    {
        this(identificator, (DFE_IDevCapsProvider)null);
    }

    /**
     * @param identificator how the substrate is identified
     * @param devCapsProvider the provider for substrates, or null to set it later with {@link #setProvider(DFE_IDevCapsProvider)}
     * @see ParameterValidator#ParameterValidator(String)
     */
    public SubstrateValidator(SubstrateIdentificator identificator, DFE_IDevCapsProvider devCapsProvider)
    {
        // Every constructor fixes the parameter name to "substrate".
        super("substrate");
        iIdentificator = identificator;
        iProvider = devCapsProvider;
    }

    /**
     * get the provider for the substrates
     *
     * @return the provider
     */
    public DFE_IDevCapsProvider getProvider()
    {
        return iProvider;
    }

    /**
     * set the provider for the substrates
     *
     * @param provider
     */
    public void setProvider(DFE_IDevCapsProvider provider)
    {
        iProvider = provider;
    }

    /**
     * @throws ValidationException.InvalidParameterException if the parameter (case sensitive) is
     *         neither an empty string, or a valid substrate
     */
    public String validate(Object parameter) throws ValidationException.InvalidParameterException
    {
    	// An empty string is accepted before the provider is used, so it passes even while no
    	// provider is set.
    	if ("".equals(parameter))
    		return (String)parameter;
		Collection substrates = iProvider.getSubstrates();
        // A null collection rejects every non-empty value rather than accepting it.
        if (substrates == null)
        {
            throw new ValidationException.InvalidParameterException(parameter, getParameterName());
        }
        for (Iterator i=substrates.iterator(); i.hasNext();)
        {
            DFE_ISubstrate substrate = (DFE_ISubstrate)i.next();
            // The first matching substrate in collection order wins. With IDOrName, a name match
            // can win over a later substrate whose ID equals the parameter. A name is always
            // returned as that substrate's ID.
            switch (iIdentificator)
            {
                case IDOrName:
                    if (substrate.getID().equals(parameter) || substrate.getName().equals(parameter)) return substrate.getID();
                    break;
                case ID:
                    if (substrate.getID().equals(parameter)) return substrate.getID();
                    break;
                case Name:
                    if (substrate.getName().equals(parameter)) return substrate.getID();
                    break;
                default:
                    break;
            }
        }
        throw new ValidationException.InvalidParameterException(parameter, getParameterName());
    }

}
