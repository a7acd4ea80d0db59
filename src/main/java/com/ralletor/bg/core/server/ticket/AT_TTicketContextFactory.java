/*
 * Keeps one process-wide registry that maps task names to ticket context class names and builds a
 * new context object on each request. A class name is found once, by reading the resource
 * META-INF/services/ticket/ctx/<task>, and is then cached. A task with no such resource is cached
 * as Boolean.FALSE, so later requests for it return null at once.
 */
package com.ralletor.bg.core.server.ticket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class AT_TTicketContextFactory
{
	/**
	 * Volatile so that the double-checked locking in GetInstance publishes a fully built instance.
	 */
	private static volatile AT_TTicketContextFactory sInstance = null;
	
	private Hashtable iContexts;
	
	private AT_TTicketContextFactory()
	{
		iContexts = new Hashtable(20);
	}
	
	public static AT_TTicketContextFactory GetInstance()
	{
		if (sInstance == null)
		{
			synchronized (AT_TTicketContextFactory.class)
			{
				if (sInstance == null)
				{
					sInstance = new AT_TTicketContextFactory();
				}
			}
		}
		
		return sInstance;
	}
	
	public AT_ITicketContext NewInstance(String pTaskName)
	{
		AT_ITicketContext pCtx = null;
		String pContextClass = null;
		
		Object pOld = iContexts.get(pTaskName);		
		if (pOld == null)
		{
			pContextClass = FindRegisteredClass(pTaskName);
			if (pContextClass != null)
			{
				AddBinding(pTaskName, pContextClass);
			}
			else
			{
				// Remember that no context class is registered for this task.
				iContexts.put(pTaskName, Boolean.FALSE);
			}
		}
		else if (pOld instanceof String)
		{
			pContextClass = (String)pOld;
		}
		
		if (pContextClass != null)
		{
			try
			{
				ClassLoader pCL = getClass().getClassLoader();
				Class pClass;
				if (pCL == null)
					pClass = Class.forName(pContextClass);
				else
					pClass = pCL.loadClass(pContextClass);


				// Needs an accessible no-argument constructor. Any load, construction or cast
				// failure removes the cached entry, so the next call looks the class up again, and
				// null is returned.
				pCtx = (AT_ITicketContext) pClass.getDeclaredConstructor().newInstance();
			}
			catch (Exception pE)
			{
				iContexts.remove(pTaskName);
				pE.printStackTrace();
			}
		}
		
		return pCtx;
	}

	/**
	 * Replaces any cached entry, including the FALSE marker.
	 */
	public void AddBinding(String pTaskName, String pContextName)
	{
		iContexts.put(pTaskName, pContextName);
	}
	
	private String FindRegisteredClass(String pTaskName)
	{
		String pContextClass = null;
		String pResource = "META-INF/services/ticket/ctx/" + pTaskName;
		
		try
		{
			ClassLoader pCL = getClass().getClassLoader();
			InputStream pInput;
			
			if (pCL == null)
			{
				pInput = ClassLoader.getSystemResourceAsStream(pResource);
			}
			else
			{
				pInput = pCL.getResourceAsStream(pResource);
			}
			
			if (pInput != null)
			{
				BufferedReader pReader = new BufferedReader(new InputStreamReader(pInput));
				// Only the first line is used, without trimming.
				pContextClass = pReader.readLine();
				pReader.close();
			}
		}
		catch (Exception pE)
		{
			pE.printStackTrace();
		}
		
		return pContextClass;
	}
}
