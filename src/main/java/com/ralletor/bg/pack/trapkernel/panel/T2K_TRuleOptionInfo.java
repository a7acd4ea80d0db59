package com.ralletor.bg.pack.trapkernel.panel;

/**
 * One caption line of a rule description. iIsDefault tells whether the value shown equals the
 * default rule's; separators pass true.
 */
public class T2K_TRuleOptionInfo
{
    /**
     *
     * @uml.property   name="iInfoString"
     */
    private String iInfoString;
    /**
     *
     * @uml.property   name="iIsDefault"
     */
    private boolean iIsDefault;

    public T2K_TRuleOptionInfo(String aInfoString, boolean aIsDefault)
    {
        iInfoString = aInfoString;
        iIsDefault = aIsDefault;
    }

    /**
     * Getter of the property <tt>InfoString</tt>
     * @return  Returns the iInfoString.
     * @uml.property  name="iInfoString"
     */
    public String getInfoString()
    {
        return iInfoString;
    }

    /**
     * Getter of the property <tt>IsDefault</tt>
     * @return  Returns the iIsDefault.
     * @uml.property  name="iIsDefault"
     */
    public boolean isDefaultOption()
    {
        return iIsDefault;
    }
}
