package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

/**
 * 
 * Interface for option names for the Checker.
 * <P>
 */
public interface JPChecker_IOptionNames
{

    /**
     * Action to take when check fails.
     */
    public String sAction = "Action";

}
