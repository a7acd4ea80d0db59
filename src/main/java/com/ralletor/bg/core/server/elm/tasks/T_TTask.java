/*
 * Base for tasks run by the task wrapper. The factory injects shared handlers and the resource
 * pool through package-private setters right after construction, and subclasses use the protected
 * fields in their Execute. Three helpers wrap the pool so a subclass can check out a host resource
 * and either return it or discard it.
 */
package com.ralletor.bg.core.server.elm.tasks;

import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.job.J_TJobHandler;
import com.ralletor.bg.core.server.elm.job.J_TJobInkHandler;
import com.ralletor.bg.core.server.elm.job.J_TJobParamHandler;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoHandler;

 public abstract class T_TTask extends TW_TTask
{
	protected MS_THandler iMSHandler;
	protected TD_TTodoHandler iTodoHandler; 
	protected ELM_IPlugIn iElmPlugIn; 
	protected J_TJobHandler iJobHandler;
	protected J_TJobParamHandler iJobParamHandler;
	protected J_TJobInkHandler   iJobInkHandler;
	
	/**
	 * This field is private, so subclasses reach the pool only through the three helpers below.
	 */
	private DB_TResourcePool iLAPool;
	
	protected T_TTask( AT_TTicket aTkt )
	{
		super( aTkt );
	} // T_TTask
	
	void SetMSHandler( MS_THandler aMSHandler )
	{
		iMSHandler = aMSHandler;
	} // SetMSHandler

	void SetTodoHandler( TD_TTodoHandler aTDHandler )
	{
		iTodoHandler = aTDHandler;
	} // SetTodoHandler

	void SetJobHandler( J_TJobHandler aJobHandler )
	{
		iJobHandler = aJobHandler;
	} // SetJobHandler

	void SetJobParamHandler( J_TJobParamHandler aJobParamHandler )
	{
		iJobParamHandler = aJobParamHandler;
	} // SetJobParamHandler

	void SetJobInkHandler( J_TJobInkHandler aJobInkHandler )
	{
		iJobInkHandler = aJobInkHandler;
	} // SetJobInkHandler

	void SetElmPlugIn( ELM_IPlugIn aIPlugIn )
	{
		iElmPlugIn = aIPlugIn;
	} // SetElmPlugIn
	
	void SetLAPool( DB_TResourcePool aLAPool )
	{
		iLAPool = aLAPool;
	} // SetLAPool
	
	/**
	 * SetLAPool must have run first; CreateTask does this for every task it creates.
	 */
	protected T_TLAResource BorrowLAResource()
	{
		return (T_TLAResource)iLAPool.CheckOut();
	} // BorrowLAResource

	protected void ReturnLAResource( T_TLAResource aRes )
	{
		if ( aRes != null )
			iLAPool.CheckIn( aRes );
	} // ReturnLAResource

	/**
	 * A non-null resource goes to ThrowOut, and then to the pool's ExpireResource, which for the
	 * plugin's pool frees the resource's clients.
	 */
	protected void GiveUpLAResource( T_TLAResource    aRes )
	{
		if ( aRes != null )
			iLAPool.ThrowOut( aRes );
			
		iLAPool.ExpireResource( aRes );
	} // GiveUpLAResource
	
	/**
	 * Returns false, so output is not captured for these tasks unless a subclass overrides this.
	 */
	public boolean IsCaptureOutput() { return false; }
	
	/**
	 * Does nothing by default; configured subclasses can override it to receive each generic
	 * injectable from the factory.
	 */
	protected void SetCrossInjectable( Object aObj ) {}
	
} // T_TTask
