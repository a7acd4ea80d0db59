package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public class EXP_TUtl {

	/**
	 * Returns 1 when the ticket may go on (sizes written, or an empty "Conf") and 0 after adding
	 * an ERROR message to the task. A missing "Conf" entry throws at the toString call.
	 */
	static int setDeviceSizeInTicket(TW_TTask aTask, AT_TTicket aTicket, String aDeviceName) throws Exception {
		//Retrieve the configuration to get the image size
		Hashtable ticketParameters = aTicket.Parameters();
		String config = ticketParameters.get("Conf").toString();
		double imagesizevert;
		double imagesizehor;
		if (config.equals("")) {
			// no configuration: leave the ticket sizes untouched
			return 1;
		}
		CFS_TProxy cfs = new CFS_TProxy(aTask.BGServerHost());
		String ImagesizeURL = new String("Devices/Instances/" + aDeviceName + "/Rip/Config/Config/" + config);
		try {
			// Each stored size may be a Double or an Integer, so it is read as a Number. A failed
			// read falls through to the Integer attempt below.
			imagesizevert = ((Number)cfs.Get(ImagesizeURL + "/VSize")).doubleValue() + 0.5; // Image size can be specified with .5 value
			imagesizehor = ((Number)cfs.Get(ImagesizeURL + "/HSize")).doubleValue() + 0.5;  // Image size can be specified with .5 value
		} catch (Exception fe) {
			try {
				imagesizevert = ((Integer)cfs.Get(ImagesizeURL + "/VSize")).doubleValue() + 0.5;
				imagesizehor = ((Integer)cfs.Get(ImagesizeURL + "/HSize")).doubleValue() + 0.5;
			} catch (Exception ge) {
				try {
					// A missing path is told apart from other config server errors. The device
					// entry is then looked up to say whether the device or only the configuration
					// is gone.
					if (ge.getMessage().lastIndexOf("CFS_EIllegalPath") >= 0) {
						Object device = null;
						device = cfs.Get("Devices/Instances/" + aDeviceName);
	
						if (device == null) {
							aTask.AddMessage("ERROR", "The device, " + aDeviceName + " does not exist anymore");
							return 0;
						 } else {
								// Here we have located that requested configuration is not in the configserver
								aTask.AddMessage("ERROR", "The asked configuration, " + config + ", does not exist");
								return 0;
						 }
					} else {
						aTask.AddMessage("ERROR", "Serious error while consulting the configserver, could not retrieve the sizes of the configuration: " + config);
						return 0;
					}
				}
				catch(Exception he) {
					aTask.AddMessage("ERROR","The asked configuration, " + config + ", does not exist");
					return 0;
				}
			}
		}
		
		// The (long) cast truncates, so with the 0.5 added above a non-negative size rounds half
		// up: 210.5 -> 211.0 -> 211, and 210.4 -> 210.9 -> 210.
		BG_TUInt32 HeightM = new BG_TUInt32((long)imagesizevert);
		BG_TUInt32 WidthM = new BG_TUInt32((long)imagesizehor);
		ticketParameters.put("HeightM", HeightM);
		ticketParameters.put("WidthM", WidthM);
		return 1;
	}
}
