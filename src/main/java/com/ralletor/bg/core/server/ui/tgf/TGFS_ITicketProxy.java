package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Allows the implementor to access a Ticket as a stub
 */
public interface TGFS_ITicketProxy extends Serializable {
	 /**
	  * Implementations are passed around as stubs; because the interface extends Serializable,
	  * their state must stay serializable.
	  */
	 public String getID(); 
	 public String getName();
	 public String getDescription();
	 public String[] getTags();
	 public Date getModificationDate();
	 public BG_TUserInfo getUser();
	 public BG_TUserInfo getLockedBy();
	 public boolean isGlobal();
	 public boolean isDefault();
	 public boolean isLocked();
	 /**
	  * When true, getChain supplies the tasks and getTask is null; otherwise the reverse.
	  */
	 public boolean isChain();
	 public boolean isPublic();
	 /**
	  * Size of the ticket in bytes; -1 when unknown.
	  */
	 public long getSize();
	 
	/**
	 * Allows the implementor to make a logical association between the proxy and the items it
	 * represents in the TGFx database.
	 */
	public String getNodeId();
	
	/**
	 * Retrieves the location of the elected master for synchronization, i.e. ipaddr:port.
	 */
	public String getMasterLocation();

	/**
	 * Retrieves the name of the cloudserver user, i.e. the TGFx user's email.
	 */
	public String getCloudUser(); 
	
	/**
	 * Retrieves the last date at which the synchronization took place.
	 */
	public Date getSynchronizationDate();
	
	/**
	 * Retrieves the creation date on the cloud server side.
	 */
	public Date getCloudCreationDate();
	
	/**
	 * Retrieves the last modification date on the cloud server side.
	 */
	public Date getCloudModificationDate();
	
	/**
	 * Retrieves the status of the object on the cloud side.
	 */
	public String getCloudStatus();
	
	 /*
	  * Returns the task for a non chain ticket else null
	  */
   public TGFS_ITaskProxy getTask();
   /*
    * Returns the set of tasks for a chain else null
    */
   public TGFS_ITaskProxy[] getChain();

}
