/*
 * Callback for a change to the target curve at an index, flagging whether the user made it.
 */
package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

interface PS_TargetCurveListener
extends EventListener
{
   public void targetCurveChanged(int iIndex, boolean bHasUserChanged);
}
