/*
 * Writes each received event to an output stream as one UTF-8 line of JSON, optionally prefixed by
 * an "HH:mm:ss " time of day.
 */
package com.dorviza.server.load.utl;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class LD_TEventStreamer implements LD_IEventListener {

	private boolean iAsJson = true;
	private boolean iReadableTime = false;
	private StringBuilder iBuf = new StringBuilder(120);
	private SimpleDateFormat iSimpleDateFormat;
	private OutputStream iOut;

	LD_TEventStreamer(OutputStream pOut){
		iOut = pOut;
	}

	/**
	 * Also creates the formatter that handleEvent uses when readable time is on.
	 */
	void setReadableTime(boolean pReadableTime){
		iReadableTime = pReadableTime;
		iSimpleDateFormat = new SimpleDateFormat("HH:mm:ss ");
	}

	@Override
	public void handleEvent(LD_TEvent pEvent) {
		if (iAsJson){
			// Any failure while formatting or writing is caught, so that event produces no line
			// and the caller is not told.
			try {
				iBuf.setLength(0);
				if (iReadableTime) {
					iBuf.append(iSimpleDateFormat.format(new Date(pEvent.iTime)));
				}
				pEvent.toJson(iBuf);
				iBuf.append("\n");
				iOut.write(iBuf.toString().getBytes("UTF-8"));
			} catch (Throwable x){
			}
		}
	}

}
