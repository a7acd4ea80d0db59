/*
 * Represents a null any value with one shared instance that prints as ILLEGAL. readResolve maps
 * deserialized copies back to sInstance, so identity checks against it keep working.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

/**
 * Singleton standing for a null BG_TAny value.
 */
public final class BG_TAnyNull implements Serializable
{
	private static final long serialVersionUID = 183151687953278390L;
	public static final BG_TAnyNull sInstance= new BG_TAnyNull();
  public static final String sIllegal = "ILLEGAL";

  protected  BG_TAnyNull() { }
  public String toString() { return(sIllegal); }
  public Object readResolve ()
  {
  	return(sInstance);
  }
}
