/*
 * Wires a data capturer, a summary and a recording handler together so that load data can be
 * recorded into a folder. The summary is registered as a listener on the capturer and is also
 * handed to the recording handler, so both work on one shared instance. Start begins capturing,
 * startRecording and stopRecording switch recording on and off, and Stop ends recording, then
 * sampling, then capture.
 */
package com.dorviza.server.load.srv;

import com.dorviza.server.load.utl.LD_ISummaryListener;
import com.dorviza.server.load.utl.LD_TDataCapturer;
import com.dorviza.server.load.utl.LD_TRecordingHandler;
import com.dorviza.server.load.utl.LD_TSummary;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Class to Record load data.
 */

@SuppressWarnings("nls")
class LD_TRecorder {
	private static Logger sLogger = Logger.getLogger(LD_TRecorder.class);
	private LD_TDataCapturer iDataCapturer;
	private LD_TRecordingHandler iRecordingHandler;
	private LD_TSummary iSummary;

	/**
	 * Builds the summary first because the recording handler and the capturer's listener list both
	 * need this same instance.
	 */
	LD_TRecorder(String aMaster, File aRecordingFolder) {
		this.iSummary = new LD_TSummary();
		this.iDataCapturer = new LD_TDataCapturer(aMaster,null);
		this.iRecordingHandler = new LD_TRecordingHandler(aMaster);
		this.iRecordingHandler.setFolder(aRecordingFolder);
		this.iRecordingHandler.setSummary(this.iSummary);
		this.iDataCapturer.addEventListener(this.iSummary);
		this.iSummary.setListener(new TSummaryListener());
		sLogger.info("Recording enabled, folder: " + aRecordingFolder);
	}

	void Start() {
		this.iDataCapturer.Start();
	}

	void Stop() {
		// Passes true, whereas stopRecording() below passes false to the same handler call.
		this.iRecordingHandler.stopRecording(true);
		this.iSummary.stopSampling();
		this.iDataCapturer.Stop();
	}

	void startRecording() {
		this.iRecordingHandler.startRecording();
	}

	void stopRecording() {
		this.iRecordingHandler.stopRecording(false);
	}

	/**
	 * All five callbacks are empty, so summary change notifications trigger no action here.
	 */
	private class TSummaryListener implements LD_ISummaryListener {
		@Override
		public void whenNodesChanged(LD_TSummary aSummary) {
		}

		@Override
		public void whenQueuesChanged(LD_TSummary aSummary) {
		}

		@Override
		public void whenUsersChanged(LD_TSummary aSummary) {
		}

		@Override
		public void whenRunningTasksChanged(LD_TSummary aSummary) {
		}

		@Override
		public void whenConcurrentTasksChanged(LD_TSummary aSummary) {
		}
	}
}
