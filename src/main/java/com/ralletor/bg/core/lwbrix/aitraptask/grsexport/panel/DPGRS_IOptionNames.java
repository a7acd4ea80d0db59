/*
 * Declares a single string constant used as an option name key.
 */
package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

public interface DPGRS_IOptionNames
{
    static final String sTestOption = "ticketOptionName";

}
