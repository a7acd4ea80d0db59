/*
 * Variant of the submit task that takes its device name from the ticket's task info and adds the
 * JDF "JobInfo" values to the task parameters. Each JDF read failure is reported under its own
 * message key, logged, and rethrown as FatalUnitException.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.bstask.validation.InvalidJDFException;
import com.ralletor.bg.core.dpc.bstask.validation.JDFSupport;
import com.ralletor.bg.core.dpc.bstask.validation.NoLicenseException;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.FileNotFoundException;
import java.util.Map;

public class JDFDFETask extends DFE_TSubmitTask {

	JDFDFETask(AT_TTicket pTicket) {
		super(pTicket);
	}

	public JDFDFETask(String pTicketName) {
		super(pTicketName);
	}

	protected void doExecute(AT_TTicket pTicket) throws TW_ETaskCanceled {
		// Specific printer/server
		String lDeviceName = (String) pTicket.TaskInfo().get("DFE.DeviceName");
		// A missing "DFE.DeviceName" becomes an empty string, so the ticket never gets a null
		// device name before super.doExecute runs.
		pTicket.SetDeviceName(lDeviceName == null ? "" : lDeviceName);
		super.doExecute(pTicket);
	}

	protected void addAdminInfo(AT_TTicket pTicket, JDFSupport pJDFSupport, Map<String, Object> pTaskParameters) {

		try {
			// putAll overwrites any task parameter whose key also appears in JobInfo, and the cast
			// expects the retrieved value to be a map.
			pTaskParameters.putAll((Map<String, Object>) pJDFSupport.retrieveValue("JobInfo"));
		} catch (FileNotFoundException e) {
			error("dfetask.error.FailedToReadJDF", e.getMessage());
			log(e);
			throw new FatalUnitException(e.getMessage(), e);
		} catch (InvalidJDFException e) {
			error("dfetask.error.InvalidJDF", e.getJDFFile(), e.getMessage());
			log(e);
			throw new FatalUnitException(e.getMessage(), e);
		} catch (NoLicenseException e) {
			error("dfetask.error.NoLicense", e.getFeature());
			log(e);
			throw new FatalUnitException(e.getMessage(), e);
		}
	}

}
