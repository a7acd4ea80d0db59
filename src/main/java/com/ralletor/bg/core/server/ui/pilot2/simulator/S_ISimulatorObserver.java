package com.ralletor.bg.core.server.ui.pilot2.simulator;

/**
 * Told by a S_TSimulator how far its script has come and when it has ended.
 */
public interface S_ISimulatorObserver {

	/**
	 * The simulator has started the iteration inIndex of its script.
	 */
	void simulationIndexChanged(S_TSimulator inSimulator, int inIndex);

	/**
	 * The simulator's state changed; "done" when its script has ended.
	 */
	void stateChanged(S_TSimulator inSimulator, String inState);
}
