package com.ralletor.bg.print.preflight.server.commandLine;

/**
 * Handler for processing the output of a (command line) process.
 */
public interface OutputProcessor {

	void processStandardOutput(String str);
	
	void processStandardError(String str);

}
