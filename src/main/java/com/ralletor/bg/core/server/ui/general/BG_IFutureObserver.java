package com.ralletor.bg.core.server.ui.general;

import java.util.concurrent.Future;

/**
 * This interface is used to add the possibility to observe a future.
 * It can be used to implement the method {@link java.util.concurrent.FutureTask#done()} which is called after a future's completion.
 *
 * @param <T>
 *	The type of the calculation of the future.
 */
public interface BG_IFutureObserver<T> {

	/**
	 * This method is called upon this future's completion.
	 * The completion here means either after normal termination, an exception or a cancellation -- in all of these cases,
	 * this method will be called.
	 *
	 * @param	future
	 *		The completed future.
	 */
	void done(Future<T> future);
}
