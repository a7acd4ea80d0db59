package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSpecValidator extends ParameterValidator<String>
{
    /**
     * When true, a null or empty path yields "" instead of an error.
     */
    private final boolean iAllowEmpty;

    public FileSpecValidator(String pParameterName)
    {
        // Empty values are rejected by default.
        this(pParameterName, false);
    }

    public FileSpecValidator(String pParameterName, boolean pAllowEmpty)
    {
        super(pParameterName);
        iAllowEmpty = pAllowEmpty;
    }

    @Override
    public String validate(Object pParameter) throws ValidationException, Resolver.ResolveException
    {
        String nReturn = null;
        try
        {
            File fRet = null;
            if (pParameter instanceof String)
            {
                String sParameter = (String) pParameter;
                if (sParameter.startsWith("file://"))
                {
                    BG_TURL turl = BG_TURL.FromString2(sParameter);
                    fRet = new File(turl.LocalName(true));
                }
                else
                {
                    fRet = new File(sParameter);
                }
            }
            else
            {
                // A null parameter casts to null and is then handled as empty.
                fRet = (File) pParameter;
            }
            
            if (fRet == null || fRet.toString().isEmpty())
            {
                if (!iAllowEmpty)
                {
                    // A plain Exception, which the last handler wraps as an invalid parameter.
                    throw new Exception(getParameterName() + " is empty");
                }
                nReturn = "";
            }
            else if (!fRet.exists())
            {
                // Only existence is checked, so a directory passes as well.
                throw new FileNotFoundException(String.valueOf(fRet));
            }
            else
            {
                nReturn = fRet.toString();
            }
        }
        catch (ClassCastException e)
        {
            throw new ValidationException.InvalidParameterException(pParameter, getParameterName(), e);
        }
        catch (BG_EHRSyntaxError e)
        {
            throw new ValidationException.InvalidParameterException(pParameter, getParameterName(), e);
        }
        catch (FileNotFoundException e)
        {
            // This handler comes before the general one, so a missing file keeps its own exception
            // type.
            throw new ValidationException.FileSpecNotFound(pParameter, getParameterName(), e);
        }
        catch (Exception e)
        {
            throw new ValidationException.InvalidParameterException(pParameter, getParameterName(), e);
        }
        return nReturn;
    }
}
