package com.ralletor.bg.print.preflight.server.enfocus;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.print.preflight.server.PreflightTask;

import org.junit.Test;

/**
 * The PitStop Server 4 launcher's progress lines: a line that ends right after its percent
 * marker still sets the progress (the stage text is empty).
 */
public class PitStopSrv4OutputProcessorTest
{
	private static class RecordingTask extends PreflightTask
	{
		int iProgress = -1;
		String iStage;

		@Override
		public TW_TTask SetProgress(int progress)
		{
			iProgress = progress;
			return this;
		}

		@Override
		public TW_TTask SetStage(String stage)
		{
			iStage = stage;
			return this;
		}
	}

	@Test
	public void progressLineWithoutStageText()
	{
		RecordingTask task = new RecordingTask();
		new PitStopSrv4OutputProcessor(task).processStandardOutput("INFO: Progress 42 %");
		assertEquals(42, task.iProgress);
		assertEquals("", task.iStage);
	}
}
