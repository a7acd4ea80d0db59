package com.dorviza.server.load.utl;

/**
 * Receives each sample LD_TSummary takes of the load (addSampleListener).
 */
public interface LD_ISummarySampleListener
{
	void whenNewSample(LD_TSummary.TSample aSample);
}
