/*
 * Marker subtype of DFE_IPressEvent with no members of its own; listeners can tell it apart with
 * instanceof.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressSubstrateEvent extends DFE_IPressEvent
{
}
