package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Between beginTransaction and commit or rollback, parameter writes are buffered. Outside a
 * transaction, every call goes straight to the model.
 */
public class TGFS_TTransactionalPublicParametersModelAdapter extends TGFS_TPublicParametersModelAdapter
{
	//
	// members
	private HashMap<String,AT_TPublicParameter> mParameters;
	
	public TGFS_TTransactionalPublicParametersModelAdapter(
			TGFS_TPublicParametersModel aParametersModel, String aProfile)
	{
		super(aParametersModel, aProfile);
	}

	/**
	 * Calling this again while a transaction is pending discards the buffered changes.
	 */
	public void beginTransaction()
	{
		//
		// begins a transaction.
		mParameters = new HashMap<String,AT_TPublicParameter>();
	}
	
	public void commit()
	{
		if(mParameters == null)
		{
			throw new IllegalStateException("Commit should only be called when a transaction is pending.");
		}
		//
		// commit your parameters, so go over all parameters and set them in the
		// original model.
		Iterator 					iterator   = mParameters.entrySet().iterator();
		Map.Entry<String,AT_TPublicParameter>  	entry;
		while(iterator.hasNext())
		{
			//
			// set the transaction parameter
			entry = (Map.Entry<String,AT_TPublicParameter>)iterator.next();
			super.setPublicParameter(entry.getKey(),entry.getValue());
		}
		
		//
		// finished, so end the transaction
		mParameters = null;
	}
	
	public void rollback()
	{
		if(mParameters == null)
		{
			throw new IllegalStateException("Rollback should only be called when a transaction is pending.");			
		}
		//
		// forget what has been done and clear the reference
		mParameters = null;
	}

	@Override
	public AT_TPublicParameter setPublicParameter(String aName, AT_TPublicParameter aPublicParameter)
	{
		if(mParameters != null)
		{
			// Returns the previously buffered value, not the model's value.
			return mParameters.put(aName, aPublicParameter);	
		}
		else
		{
			return super.setPublicParameter(aName,aPublicParameter);
		}
	}

	@Override
	public AT_TPublicParameter getPublicParameter(String aName)
	{
		if(mParameters != null)
		{
			if(mParameters.containsKey(aName))
			{
				return mParameters.get(aName);
			}
			else
			{
				//
				// we need to create a copy in order to change it, if not we will
				// mess up the original object, which will change the original model
				// also within the transaction.
				AT_TPublicParameter tSourceParameter = super.getPublicParameter(aName);
				if(tSourceParameter == null)
				{
					// A missing parameter is not buffered, so every read asks the model again.
					return null;
				}
				else
				{
					// The copy is stored in the buffer, so a parameter that was only read is also
					// written back on commit.
					AT_TPublicParameter tDestinationParameter = new AT_TPublicParameter(tSourceParameter);
					mParameters.put(aName,tDestinationParameter);
					return tDestinationParameter;
				}
			}
		}
		else
		{
			return super.getPublicParameter(aName);
		}
	}

}
