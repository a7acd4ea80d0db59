/*
 * Reads PitStop output lines: progress lines set the task's progress and stage, warning lines
 * become task warning messages, and only the remaining lines are logged through the base class.
 * Standard error is logged unchanged.
 */
package com.ralletor.bg.print.preflight.server.enfocus;

import com.ralletor.bg.print.preflight.server.PreflightTask;
import com.ralletor.bg.print.preflight.server.commandLine.DefaultOutputProcessor;

public class PitStopSrv4OutputProcessor extends DefaultOutputProcessor {

  private static final String PATTERN_PROGRESS = "INFO: Progress";
  private static final String PATTERN_END      = " %";
  private static final String PATTERN_WARNING = "WARNING: ";
  
  private int finalPercent;
  private int startPercent;
  
  private int currentPercent;
  
  public PitStopSrv4OutputProcessor(PreflightTask t)
  {
    this(t, 20, 90);
  }


  private PitStopSrv4OutputProcessor(PreflightTask t, int initialPercent, int finalPercent)
  {
    super(t);
    this.finalPercent = finalPercent;
    this.startPercent = initialPercent;
    this.currentPercent = initialPercent; 
  }


 public void processStandardError(String line) {
 	super.processStandardError(line);
 }

 public void processStandardOutput(String line) {
 	if (line.startsWith(PATTERN_PROGRESS)) {
    int i = line.indexOf(PATTERN_END);
    if (i>0) {
      // For "INFO: Progress 37 % - Checking fonts" the marker is at index 17, giving 37 as the
      // percent and "Checking fonts" as the stage.
      String perc = line.substring(PATTERN_PROGRESS.length(), i).trim();
      // the stage text starts four characters after the percent marker
      String message = line.substring(Math.min(i+4, line.length())).trim();
      // Progress and stage are set together, so a percent that does not parse skips both; Math.min
      // keeps a line that ends at the marker from throwing and gives it an empty stage.
      try {
        int iPerc = Integer.parseInt(perc);
        int newPercent = iPerc;
        	getTask().SetProgress(newPercent);
          getTask().SetStage(message);
      } 
      catch (Exception pe) {
        	// ignore
      }
    }
  }
  else if (line.startsWith(PATTERN_WARNING)) {
	  String message = line.substring(PATTERN_WARNING.length()).trim();	
	  try {
		  getTask().AddMessage("WARNING","preflight.message.taskWarnings",message);
	  }
	  catch (Exception e) {
		  // do nothing
	  }
  }
  else {
  	super.processStandardOutput(line);	
  }
 }
}
