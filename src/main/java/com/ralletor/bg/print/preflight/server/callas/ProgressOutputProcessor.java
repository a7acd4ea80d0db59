/*
 * Turns progress lines on standard error into task progress and stage text; standard-error lines
 * not starting with "Progress:", and all standard output, are passed to DefaultOutputProcessor
 * unchanged.
 */
package com.ralletor.bg.print.preflight.server.callas;

import com.ralletor.bg.print.preflight.server.PreflightTask;
import com.ralletor.bg.print.preflight.server.commandLine.DefaultOutputProcessor;

public class ProgressOutputProcessor extends DefaultOutputProcessor {

    private final static String PATTERN_PROGRESS = "Progress:";
    private final static String PATTERN_ANALYZING = "Analyzing page";
    private final static String PATTERN_REPORT = "Creating report";
    private final static String PATTERN_END = "%:";
    private final int startPercent;
    private final int finalPercent;

    private int currentPercent;

    public ProgressOutputProcessor(PreflightTask aTask) {
        this(aTask, 20, 90);
    }

    private ProgressOutputProcessor(PreflightTask aTask, int aStartPercent, int aFinalPercent) {
        super(aTask);
        finalPercent = aFinalPercent;
        startPercent = aStartPercent;
        currentPercent = aStartPercent;
    }

    public void processStandardError(String aStr) {
        // process progress info ("Progress: <n>%: <stage>"), use as task progress
        if (aStr.startsWith(PATTERN_PROGRESS)) {
            // The text between the prefix and the first "%:" is parsed as the percentage, e.g.
            // "Progress: 45%: Analyzing page 3" gives 45 and the stage " Analyzing page 3" with
            // its leading space; a "Progress:" line without "%:" is dropped, not passed on.
            int endIndx = aStr.indexOf(PATTERN_END);
            if (endIndx > 0) {
                String percent = aStr.substring(PATTERN_PROGRESS.length(), endIndx);
                percent = percent.trim();
                try {
                    int currPerc = Integer.parseInt(percent);
                    // send to task
                    getTask().SetProgress(currPerc);
                    // set comment
                    if ((endIndx + PATTERN_END.length()) < aStr.length()) {
                        // The stage changes only when text follows "%:", so "Progress: 100%:" sets
                        // progress alone.
                        getTask().SetStage(aStr.substring(endIndx + PATTERN_END.length()));
                    }
                } catch (NumberFormatException e) {
                    // ignore lines without a numeric percentage
                } catch (Exception e) {
                    // nothing to do here
                }
            }
        } else {
            super.processStandardError(aStr);
        }
    }

    public void processStandardOutput(String aStr) {
        super.processStandardOutput(aStr);
    }
}
