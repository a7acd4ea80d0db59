/*
 * Reads an external tool's standard output, pulls the percentage out of progress lines and passes
 * it to the task's progress setter. All other standard output, and all standard error, goes to the
 * default processor.
 */
package com.ralletor.bg.print.preflight.server.enfocus;

import com.ralletor.bg.print.preflight.server.PreflightTask;
import com.ralletor.bg.print.preflight.server.commandLine.DefaultOutputProcessor;

public class ProgressOutputProcessor  extends DefaultOutputProcessor  {
	
	private static final String PATTERN_PROGRESS = "INFO: Progress";
	private static final String PATTERN_END = " %";
	private int currentPercent;
	private int finalPercent;
	private int startPercent;
	
	public ProgressOutputProcessor(PreflightTask task) {
		this(task, 20, 90);
	}
	
	private ProgressOutputProcessor(PreflightTask task, int startPercent, int endPercent) {
		super(task);
		finalPercent = endPercent;
		this.startPercent = startPercent;
		currentPercent = startPercent;
	}

	@Override
	public void processStandardError(String line) {
		super.processStandardError(line);
	}
	
	@Override
	public void processStandardOutput(String line) {
		if (line.startsWith(PATTERN_PROGRESS)){
			// For "INFO: Progress 45 %", the text between the prefix and " %" trims to "45", which
			// is set as the task progress.
			int endProgressIndex = line.indexOf(PATTERN_END);
			
			// A progress line without " %" is dropped and is not passed to the default processor
			// either.
			if (endProgressIndex > 0){
				String progressStr = line.substring(PATTERN_PROGRESS.length(), endProgressIndex).trim();
				
				// Text that does not parse as an integer is ignored, leaving the task's progress
				// unchanged.
				try {
					int progress = Integer.parseInt(progressStr); 
					getTask().SetProgress(progress);
					
				} catch (Exception ignore){}
			}
		
		}else{
			super.processStandardOutput(line);
		}
	}
}
