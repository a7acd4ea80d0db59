/*
 * Passes check results between threads through three independent one-item slots on one monitor:
 * the type and error pair, the confs error text, and a may-update signal. Each setter waits while
 * its slot is full; each getter waits until it is filled, then empties it and wakes all waiters.
 * Interrupts are ignored and the wait repeats.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import java.util.Vector;

public class Messages {
	
	private String iMessage = null;
	
	private String iErrorMessage = null;
	
	private String iConfsError;
	
	private boolean iAvailable = false;
	
	private boolean iConfsAvailable = false;
	
	private boolean iMayUpdate;
	
	
	
	public Messages() {
		this.iConfsError = null;
		this.iMayUpdate = false;
	}
	
	public synchronized void putMessage( String aChecker, String aError ) {
		while( this.iAvailable ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		this.iAvailable = true;
		this.iMessage = aChecker;
		this.iErrorMessage = aError;
		notifyAll();
	}
	
	/**
	 * Returns a new two-element Vector, message first and error second; either may be null.
	 */
	public synchronized Vector<String> getMessage() {
		while ( !this.iAvailable ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		
		this.iAvailable = false;
		notifyAll();
		Vector<String> aMsg = new Vector<String>();
		aMsg.addElement( this.iMessage );
		aMsg.addElement( this.iErrorMessage );
		return aMsg;
	}
	
	
	public synchronized void setConfsAvailable( String iConfsError ) {
		while ( this.iConfsAvailable ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		
		this.iConfsAvailable = true;
		this.iConfsError = iConfsError;
		notifyAll();
	}
	
	public synchronized String getConfsAvailable() {
		while ( !this.iConfsAvailable ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		
		this.iConfsAvailable = false;
		notifyAll();
		return this.iConfsError;
	}


	public synchronized void setMayUpdate() {
		while ( this.iMayUpdate ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		
		this.iMayUpdate = true;
		notifyAll();
	}
	
	/**
	 * Consumes the signal without returning a value, blocking until setMayUpdate has run.
	 */
	public synchronized void getMayUpdate() { 
		while ( !this.iMayUpdate ) {
			try {
				wait();
			} catch( InterruptedException e ) { }
		}
		
			this.iMayUpdate = false;
			notifyAll();
	}
}
