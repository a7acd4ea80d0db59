/*
 * Receives a variable-data job as a sequence of calls, with options keyed by the IOptionNames
 * strings. The PPML handler calls StartJob first, then DefineReusableObject and, for each page,
 * StartPage, its Marks and EndPage, and finally EndJob.
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

import java.util.Hashtable;

public interface IVarDataConsumer {

	public abstract void Options(Hashtable initOptions) throws Exception;

	public abstract void StartJob(Hashtable jobOptions) throws Exception;

	public abstract void EndJob() throws Exception;

	public abstract void StartPage() throws Exception;

	public abstract void EndPage() throws Exception;

	public abstract int DefineReusableObject(Hashtable objOptions) throws Exception;

	public abstract void Mark(double posX, double posY, int objID) throws Exception;

	public abstract void Mark(double posX, double posY, Hashtable objOptions) throws Exception;

}
