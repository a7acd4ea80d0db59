/*
 * Turns the standard output of a command line preflight run into task progress and summary counts.
 * Lines starting with "Progress\t" carry a percentage and optional stage text, which go straight
 * to the task and are not logged. Lines starting with "Summary\t" update the error, warning and
 * info counts and are then logged, like every other line, through the base class. Standard error
 * is only logged.
 */
package com.ralletor.bg.print.preflight.server.callas;

import com.ralletor.bg.print.preflight.server.PreflightTask;
import com.ralletor.bg.print.preflight.server.commandLine.DefaultOutputProcessor;

public class ProgressOutputProcessor3 extends DefaultOutputProcessor {


  private static final String PATTERN_PROGRESS   = "Progress\t";
  private static final String PATTERN_ANALYZING   = "Analyzing page";
  private static final String    PATTERN_REPORT   = "Report ";

  /**
   * Ends the percentage on a progress line; whatever follows it becomes the stage text.
   */
  private static final String    PATTERN_END      = "\t%";

  /**
   * A summary line names each count before its own tab-led marker, for example
   * "Summary\t3\tErrors".
   */
  private static final String PATTERN_SUMMARY     = "Summary\t";
  private static final String PATTERN_SUMMARY_ERR = "\tErrors";
  private static final String PATTERN_SUMMARY_WARN = "\tWarnings";
  private static final String PATTERN_SUMMARY_INFO = "\tInfos";
  
  
  private int finalPercent;
  private int startPercent;
  
  private int currentPercent;
  
  /**
   * Latest counts read from summary lines; they start at zero and keep their old value when a
   * count does not parse.
   */
  int nrInfos;
  int nrErrors;
  int nrWarnings;
      
  public ProgressOutputProcessor3(PreflightTask t)
  {
    this(t, 20, 90);
  }


  private ProgressOutputProcessor3(PreflightTask t, int initialPercent, int finalPercent)
  {
    super(t);
    this.finalPercent = finalPercent;
    this.startPercent = initialPercent;
    this.currentPercent = initialPercent; 
    nrInfos = 0;
    nrErrors = 0;
    nrWarnings = 0;
  }

  public void processStandardError(String line) {
    super.processStandardError(line);
  }

  public void processStandardOutput(String line) {
    if (line.startsWith(PATTERN_PROGRESS)) {
      int i = line.indexOf(PATTERN_END);
      if (i>0) {
        // For "Progress\t45\t%Analyzing page 3" the marker sits at index 11, so the text from
        // index 9 gives 45 as the progress and "Analyzing page 3" as the stage.
        String perc = line.substring(PATTERN_PROGRESS.length(), i).trim();
        try {
          int iPerc = Integer.parseInt(perc);
          int newPercent = iPerc;
            this.getTask().SetProgress(newPercent);
            // The stage is only replaced when text follows the marker.
            if (i+PATTERN_END.length()<line.length()) {
              this.getTask().SetStage(line.substring(i+PATTERN_END.length()));
            }
        }
        catch (java.lang.NumberFormatException ne) {
        	// ignore percentage values that are not a number
        }
        catch (Exception pe) {
        	// ignore
        }		
      }
    }
    else {
      if (line.startsWith(PATTERN_SUMMARY)) {
        int i = line.indexOf(PATTERN_SUMMARY_ERR);
        if (i>0) {
          String perc = line.substring(PATTERN_SUMMARY.length(), i).trim();
          try {
        	nrErrors = Integer.parseInt(perc);
          }
          catch (java.lang.NumberFormatException ne) {
          }
          catch (Exception pe) {
          }		
        }
        i = line.indexOf(PATTERN_SUMMARY_WARN);
        if (i>0) {
            String perc = line.substring(PATTERN_SUMMARY.length(), i).trim();
            try {
          	nrWarnings = Integer.parseInt(perc);
            }
            catch (java.lang.NumberFormatException ne) {
            }
            catch (Exception pe) {
            }		
        }
        i = line.indexOf(PATTERN_SUMMARY_INFO);
        if (i>0) {
            String perc = line.substring(PATTERN_SUMMARY.length(), i).trim();
            try {
          	nrInfos = Integer.parseInt(perc);
            }
            catch (java.lang.NumberFormatException ne) {
            }
            catch (Exception pe) {
            }		
        }
      }
      super.processStandardOutput(line);	
    }
  }

}
