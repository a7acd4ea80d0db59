package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;

import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.Observable;
import java.util.Observer;

/**
* This class takes a SocketChannel and reads data from it.
* Result data is returned to all the observers in form: {@link com.ralletor.bg.core.server.bgmware.BGM_TBuf}
*/

final class BGM_TSocketInputProducer extends Observable implements Runnable, Observer {
	/**
	 * The reader thread starts at once and waits until a channel is set.
	 */
	BGM_TSocketInputProducer() {
		iSockCh = null;
		iThread = new Thread(this, "BGM_TSocketReader");
		iThread.setDaemon(true);
		iThread.start();
	}

	void StopIt() {
		iCont = false;
		SetSocketChannel(null);
	}

	synchronized void SetSocketChannel(SocketChannel pCh) {
		if (iSockCh != null) {
			// Interrupting the reader and closing the old socket ends a read that is blocked on
			// it. notifyAll wakes a reader that is waiting for a channel.
			iThread.interrupt();
			try {
				iSockCh.socket().close();
			}
			catch (Throwable pIgn) {
				pIgn.printStackTrace();
			}
		}
		iSockCh = pCh;
		notifyAll();
	}

	public void update(Observable pObs, Object pArg) {
		// null drops the connection and a SocketChannel replaces it. Other arguments are ignored.
		if (pArg == null) SetSocketChannel(null);
		else if (pArg instanceof SocketChannel) {
			SetSocketChannel( (SocketChannel) pArg);
		}
	}

	public void run() {
		// The same buffer object is passed to observers for every block.
		BGM_TBuf lRes = new BGM_TBuf();
		while (iCont) {
			SocketChannel lCh;
			synchronized (this) {
				// An interrupt left over from an earlier channel change is cleared before the
				// channel to read is taken.
				Thread.interrupted();
				lCh = iSockCh;
			}
			try {
				if (lCh == null) {
					synchronized (this) {
						// Checked again under the lock, so a channel set between the first check
						// and wait is not missed.
						if (iSockCh == null)
							wait();
					}
				}
				else {
					BGM_TSupport.ReadBlock(lCh.socket(), lRes);

					setChanged();
					try {
					notifyObservers(lRes);
					}
					catch (Throwable pI) { pI.printStackTrace(); }


				}
			}
			catch (InterruptedException pInt) {}
			catch (ClosedByInterruptException pIgn) {}
			catch (Throwable pIgn) {
				synchronized (this) {
					if (iSockCh == lCh) {
						try {
							if (iSockCh != null) iSockCh.socket().close();
						}
						catch (Throwable pIgn2) {}
						// Any other failure closes the socket and drops the channel that was read,
						// and the reader then waits for a new one.
						iSockCh = null;
					}
				}
				pIgn.printStackTrace();
			}
		}
	}

	private boolean iCont = true;
	private SocketChannel iSockCh; //Set using SetSocketChannel; the reader waits while this is null

	private Thread iThread;

}
