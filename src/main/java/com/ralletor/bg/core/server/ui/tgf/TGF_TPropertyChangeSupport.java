package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeSupport;

/**
 * Property change support of an options model (TGF_TAbstractOptionsModel): the model creates it
 * when its first listener arrives and fires every option change through it, with the model as
 * the source of the events.
 */
public class TGF_TPropertyChangeSupport extends PropertyChangeSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param aSource -- The model that fires the events
	 */
	public TGF_TPropertyChangeSupport(Object aSource)
	{
		super(aSource);
	}
}
