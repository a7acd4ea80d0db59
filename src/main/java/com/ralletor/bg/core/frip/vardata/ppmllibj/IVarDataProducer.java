/*
 * Reads variable-data input, configured through Options, and pushes it to a consumer as a series
 * of calls.
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

import java.util.Hashtable;

public interface IVarDataProducer {

	public abstract void Options(Hashtable options) throws Exception;

	public abstract void Process(IVarDataConsumer consumer) throws Exception;

}
