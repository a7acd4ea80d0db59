/*
 * Declares a job-side service. It offers job and customer lookups by id, folder and containment
 * queries on a job URL, a byte-array setting read by two ids, and add, get and delete operations
 * on lists of job parameters, each of which may throw a checked exception.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;

import java.util.List;
import java.util.Vector;

public interface JobManager {

	Vector InsideJob2(BG_TURL url, boolean directParentOnly) throws Exception;

	Vector ContainsFolderOfJob(BG_TURL url) throws Exception;
	
	J_TJobWrapper GetJob(String id) throws Exception;

	J_TCustomerWrapper GetCustomer(String id) throws Exception;
	
	byte[] RetrieveMiscSetting(String id, String id2) throws Exception;
	
    void AddJobParameters(List<J_TJobParamWrapper> parameters)
    		throws Exception;

    List<J_TJobParamWrapper> GetJobParameters(String aJid)
    		throws Exception;

    void DelJobParameters(List<J_TJobParamWrapper> parameters) 
    		throws Exception;
}
