package com.dorviza.wf.editor2.model;

/**
 * The state of an operation: waiting, running (with progress and phase) or on hold.
 */
public class WFE_TStatus
{
	public enum State
	{
		WAITING, RUNNING, ON_HOLD, ON_HOLD_UNTIL
	}

	private State iState = State.WAITING;
	private int iProgress = -1;
	private String iPhase;

	public State getState()
	{
		return iState;
	}

	public void setState(State aState)
	{
		iState = aState;
	}

	/**
	 * @return the progress in percent, or -1 when unknown
	 */
	public int getProgress()
	{
		return iProgress;
	}

	public void setProgress(int aProgress)
	{
		iProgress = aProgress;
	}

	public String getPhase()
	{
		return iPhase;
	}

	public void setPhase(String aPhase)
	{
		iPhase = aPhase;
	}
}
