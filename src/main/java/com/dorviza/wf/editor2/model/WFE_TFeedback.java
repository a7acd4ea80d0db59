package com.dorviza.wf.editor2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * What a channel or node shows while a workflow runs: the tokens that arrived, the operations
 * running there and the todos waiting there.
 */
public class WFE_TFeedback
{
	private List<WFE_TToken> iTokens = new ArrayList<WFE_TToken>();
	private List<WFE_TOperation> iOperations = new ArrayList<WFE_TOperation>();
	private ArrayList<WFE_TTodo> iTodos = new ArrayList<WFE_TTodo>();
	private List<ChangeListener> iListeners = new ArrayList<ChangeListener>();

	/**
	 * The listener is told of every change of the tokens, operations or todos.
	 */
	public void addChangeListener(ChangeListener aListener)
	{
		iListeners.add(aListener);
	}

	public void removeChangeListener(ChangeListener aListener)
	{
		iListeners.remove(aListener);
	}

	protected void fireChanged()
	{
		ChangeEvent event = new ChangeEvent(this);
		// Listeners are iterated over a copy, so one may add or remove listeners while being
		// notified without breaking the loop.
		for (ChangeListener listener : new ArrayList<ChangeListener>(iListeners))
			listener.stateChanged(event);
	}

	public WFE_TToken[] getTokens()
	{
		return iTokens.toArray(new WFE_TToken[iTokens.size()]);
	}

	public void addTokens(WFE_TToken[] aTokens)
	{
		for (WFE_TToken token : aTokens)
		{
			if (!iTokens.contains(token))
				iTokens.add(token);
		}
		// One event per call, fired even when every token was already present or the array is
		// empty.
		fireChanged();
	}

	public void removeToken(WFE_TToken aToken)
	{
		iTokens.remove(aToken);
		fireChanged();
	}

	public Collection<WFE_TOperation> getOperations()
	{
		return Collections.unmodifiableList(new ArrayList<WFE_TOperation>(iOperations));
	}

	public void addOperation(WFE_TOperation aOperation)
	{
		if (!iOperations.contains(aOperation))
			iOperations.add(aOperation);
		fireChanged();
	}

	public void removeOperation(WFE_TOperation aOperation)
	{
		iOperations.remove(aOperation);
		fireChanged();
	}

	/**
	 * @return the todos, live
	 */
	public ArrayList<WFE_TTodo> getTodos()
	{
		return iTodos;
	}

	public void addTodo(WFE_TTodo aTodo)
	{
		iTodos.add(aTodo);
		fireChanged();
	}

	public void removeTodo(WFE_TTodo aTodo)
	{
		iTodos.remove(aTodo);
		fireChanged();
	}

	public boolean isEmpty()
	{
		return iTokens.isEmpty() && iOperations.isEmpty() && iTodos.isEmpty();
	}
}
