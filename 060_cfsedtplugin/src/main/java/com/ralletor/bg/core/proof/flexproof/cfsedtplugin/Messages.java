/*
 * Three single-slot handoffs between threads, each a flag plus value guarded by this object's
 * monitor: putMessage/getMessage carry a message and error pair,
 * setConfsAvailable/getConfsAvailable one string, setMayUpdate/getMayUpdate a bare signal. Each
 * setter waits while its slot is full, each getter waits while it is empty and then empties it;
 * interrupts are swallowed and the wait continues.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import java.util.Vector;

public class Messages {
	private String iMessage;
	private String iErrorMessage;
	private String iConfsError;
	private boolean iAvailable;
	private boolean iConfsAvailable;
	private boolean iMayUpdate;
	public Messages() {
		iMessage=null;
		iErrorMessage=null;
		iAvailable=false;
		iConfsAvailable=false;
		iConfsError=null;
		iMayUpdate=false;
	}

	
	public synchronized void putMessage(String message, String errorMessage){
		while(iAvailable==true){
	    try{
	    	wait();
	    	}catch(InterruptedException e){}
	  }
		iAvailable=true;
		iMessage=message;
		iErrorMessage=errorMessage;
		notifyAll();
	}
	
	public synchronized Vector getMessage(){
		while(iAvailable==false){
			try {
				wait();
			} catch (InterruptedException e) {}
		}
		
		iAvailable=false;
		notifyAll();
		// Element 0 holds the message, element 1 the error; either may be null.
		Vector ret=new Vector();
		ret.addElement(iMessage);
		ret.addElement(iErrorMessage);
		return ret;
	}
	
	public synchronized void setConfsAvailable(String value){
		while(iConfsAvailable==true){
	    try{
	    	wait();
	    	}catch(InterruptedException e){}
	  }
		iConfsAvailable=true;
		iConfsError=value;
		notifyAll();
	}
	
	public synchronized  String getConfsAvailable(){
		while(iConfsAvailable==false){
		    try{
		    	wait();
		    	}catch(InterruptedException e){}
		  }
	iConfsAvailable=false;
	this.notifyAll();
	return iConfsError;	
		
	}
	
	public synchronized void setMayUpdate(){
		while(iMayUpdate==true){
		    	try{wait();}catch(InterruptedException e){}
		  }
		iMayUpdate=true;
		notifyAll();
	}
		
	public synchronized void getMayUpdate(){
		while(iMayUpdate==false){
			try{wait();}catch(InterruptedException e){}
		  }
		iMayUpdate=false;
		notifyAll();
	}
		
}
