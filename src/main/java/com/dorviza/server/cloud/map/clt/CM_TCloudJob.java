/*
 * Extends the base job wrapper with cloud-side data: descriptive name, customer, parameters, inks,
 * product ids, job type, score and MIS. Public getters read these fields, while package-private
 * setters and adders let code in the same package fill them; node id and path delegate to the
 * inherited cloud id and path. The lists are created on the first add, so the parameter and ink
 * getters return null until then, while getProductIds returns a new empty list instead.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.elm.job.J_TBarcodeWrapper;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;

import java.util.ArrayList;
import java.util.List;

public class CM_TCloudJob extends J_TJobWrapper {
    private String iECDescriptiveName;
    private String iECCustomerNodeId;
    private String iECCustomerName;
    private List<J_TJobParamWrapper> iECParams;
    private List<J_TInkWrapper> iECInks;
    private List<String> iECProductNodeIds;
    /**
     * Read by isSharing, isNearlined and isS2 as "S", "N" and "J"; null or any other value makes
     * all three false.
     */
    private String iJobType;
    private Double iECScore;
    private String iMIS;

    public String getNodeId() {
        return this.getCloudId();
    }


    public String getPath() {
        return this.getCloudPath();
    }

    public double getScore() {
        // A score that was never set, or was set to null, reads as 0.
        return iECScore != null ? iECScore : 0;
    }

    public String getDescriptiveName() {
        return iECDescriptiveName;
    }

    public String getCustomerName() {
        return iECCustomerName;
    }

    public String getCustomerNodeId() {
        return iECCustomerNodeId;
    }

    public List<J_TJobParamWrapper> getJobParameters() {
        return iECParams;
    }

    public List<J_TInkWrapper> getJobInks() {
        return iECInks;
    }

    public String getMIS() {
        return iMIS;
    }

    public String getJobType() {
        return iJobType;
    }

    public List<String> getProductIds() {
        // The empty list returned here is not stored, so adding to it does not change the job.
        return iECProductNodeIds == null ? new ArrayList<>() : iECProductNodeIds;
    }

    public boolean isSharing() {
        return "S".equals(iJobType);
    }

    public boolean isNearlined() {
        return "N".equals(iJobType);
    }

    public boolean isS2() {
        return "J".equals(iJobType);
    }


    /* package-private setters */
    void setScore(Double aScore) {
        iECScore = aScore;
    }


    void setPath(String aPath) {
        setCloudPath(aPath);
    }


    void setDescriptiveName(String aDescriptiveName) {
        this.iECDescriptiveName = aDescriptiveName;
    }


    void setCustomerName(String aCustomerName) {
        iECCustomerName = aCustomerName;
    }


    void setCustomerNodeId(String aCustomerNodeId) {
        iECCustomerNodeId = aCustomerNodeId;
    }


    void setJobType(String aJobType) {
        iJobType = aJobType;
    }


    void setMIS(String aMIS) {
        iMIS = aMIS;
    }


    void addJobParameter(J_TJobParamWrapper aParam) {
        // Created on the first add; duplicates are kept and order follows the calls.
        if (iECParams == null) {
            iECParams = new ArrayList<>(50);
        }
        iECParams.add(aParam);
    }

    void addJobInk(J_TInkWrapper aJobInk) {
        if (iECInks == null) {
            iECInks = new ArrayList<>(10);
        }
        iECInks.add(aJobInk);
    }

    void addBarcodeAsJobParameter(J_TBarcodeWrapper aBarcode) {
        // Add a job parameter for the already parsed JSON-barcode
        J_TJobParamWrapper jp = aBarcode.convert2JobParameter();
        // Copies this job's JID as it is at call time, so the JID must be set before barcodes are
        // added.
        jp.setJID(this.getJID());
        this.addJobParameter(jp);
    }

    void addProductId(String aPID) {
        if (iECProductNodeIds == null) {
            iECProductNodeIds = new ArrayList<>(2);
        }
        iECProductNodeIds.add(aPID);
    }
}
