package com.dorviza.wf.editor2.model;

/**
 * A file or result that a token or an operation carries.
 */
public class WFE_TOutput implements WFE_IOutput
{
	private String iName = "";
	private boolean iRejected = false;

	/**
	 * @return true when the next task refused the output; it is shown struck through
	 */
	public boolean isRejected()
	{
		return iRejected;
	}

	public void setRejected(boolean aRejected)
	{
		iRejected = aRejected;
	}

	public String getName()
	{
		return iName;
	}

	public void setName(String aName)
	{
		iName = aName;
	}

	public String toString()
	{
		return getName();
	}
}
