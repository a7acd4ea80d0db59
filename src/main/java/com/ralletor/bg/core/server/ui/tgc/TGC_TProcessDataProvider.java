/*
 * Supplies a smart combo box with the names of destination color profiles from a CMS proxy,
 * filtered by process type (CMYK, CMY, gray or RGB) and by profile creator. The first getChoices
 * call fetches the list, sorts it case-insensitively and caches it. Every later call returns that
 * same cached vector whatever the refresh flag says, so setProfileCreatorType only has an effect
 * if it is called before the first getChoices. Each type-specific lookup passes parallel colorant
 * name and type vectors to GetListOfDestinationProfiles, and any failure yields an empty list.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Collections;
import java.util.Vector;

public class TGC_TProcessDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {
    
    public static enum ProcessType {
        CMYK,
        CMY,
        GRAY,
        RGB
    }
    
    
    
    // ==========================================
    // ATTRIBUTES
    // ==========================================   
    private CMS_TProxy mCMSProxy;
    
    /**
     * Fixed at construction and never changed here; it selects which lookup getChoices runs.
     */
    private ProcessType mProcessType;    
    
    /**
     * Stays empty in this class and is passed as the last argument of every profile query.
     */
    private String mProfileType;
    
    /**
     * Starts empty, and getCMSProfileConstant maps the empty string to TCMS_ALL_PROFILES.
     */
    private String mProfileCreatorType;
    
    /**
     * Null until the first getChoices call, then holds the sorted result and is never reset.
     */
    private Vector<String> mProcesses;
    
    
    
    // ==========================================
    // CONSTRUCTOR
    // ==========================================    
    public TGC_TProcessDataProvider(CMS_TProxy inCMSProxy) {
        this(inCMSProxy, ProcessType.CMYK);
    }
    
    // ==========================================
    public TGC_TProcessDataProvider(CMS_TProxy inCMSProxy, ProcessType inProcessType) {
        mCMSProxy = inCMSProxy;
        
        mProcessType = inProcessType;
        
        mProfileType = "";
        mProfileCreatorType = "";
    }
    
    
    
    // ==========================================
    // METHODS
    // ==========================================
    /** set the creator type of the profile object */
    public void setProfileCreatorType(String inProfileCreatorType) {
        mProfileCreatorType = inProfileCreatorType;
    }
    

    // ==========================================
    @Override
    public Vector<?> getChoices(boolean bRefresh) {
        // bRefresh is not consulted, so a cached list, even an empty one left by a failed query,
        // is never fetched again.
        if (mProcesses == null) {
            mProcesses = retrieveProcesses();
        }
        
        return mProcesses;
    }
    
    // ==========================================
    private Vector<String> retrieveProcesses() {
        Vector<String> vProcesses =  retrieveProcesses(mProcessType);
        
        // Sorts the vector returned by the proxy in place, so the cached list and that vector are
        // the same object.
        Collections.sort(vProcesses, String.CASE_INSENSITIVE_ORDER);
        
        return vProcesses;
    }
    
    // ==========================================
    private Vector<String> retrieveProcesses(ProcessType inProcessType) {
        switch(inProcessType) {
        case CMYK:
            return retrieveCMYKProcesses(mProfileType, mProfileCreatorType);
            
        case CMY:
            return retrieveCMYProcesses(mProfileType, mProfileCreatorType);
            
        case GRAY:
            return retrieveGrayProcesses(mProfileType, mProfileCreatorType);
            
        case RGB:
            return retrieveRGBProcesses(mProfileType, mProfileCreatorType);
            
        // Reached only if ProcessType gains a constant without a case here; a null type fails with
        // NullPointerException at the switch instead.
        default:
            throw new IllegalStateException("unknown process type: " + inProcessType);
        }
    }

    // ==========================================
    private Vector<String> retrieveCMYKProcesses(String inProfileType, String inProfileCreator) {
        try {
            // vColorant and vColorantType are parallel: element i of one pairs with element i of
            // the other.
            Vector<String> vColorant = new Vector<String>(4);
            vColorant.addElement("cyan");
            vColorant.addElement("magenta");
            vColorant.addElement("yellow");
            vColorant.addElement("black");

            Vector<String> vColorantType = new Vector<String>(4);
            vColorantType.addElement("process");
            vColorantType.addElement("process");
            vColorantType.addElement("process");
            vColorantType.addElement("process");
            // The second argument equals the number of colorants passed: 4 here, 3 for CMY and
            // RGB, 1 for gray.
            return mCMSProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(4L), new BG_TUInt32(1L),
                                                          new BG_TUInt32(1L), vColorant, vColorantType,
                                                          new BG_TUInt32(1L),
                                                          getCMSProfileConstant(inProfileCreator), "",
                                                          inProfileType);
        }

        catch (Throwable inThrowable) {
            // Any Throwable, including Errors, is printed and turned into an empty list so the
            // combo shows no choices instead of failing; that empty list is then cached.
            inThrowable.printStackTrace();
            return new Vector<String>(0);
        }
    }

    // ==========================================
    private Vector<String> retrieveCMYProcesses(String inProfileType, String inProfileCreator) {
        try {
            Vector<String> vColorant = new Vector<String>(4);
            vColorant.addElement("cyan");
            vColorant.addElement("magenta");
            vColorant.addElement("yellow");

            Vector<String> vColorantType = new Vector<String>(4);
            vColorantType.addElement("process");
            vColorantType.addElement("process");
            vColorantType.addElement("process");
            // Same query as CMYK but without black, so the colorant count drops to 3.
            return mCMSProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(3L), new BG_TUInt32(1L),
                                                          new BG_TUInt32(1L), vColorant, vColorantType,
                                                          new BG_TUInt32(1L),
                                                          getCMSProfileConstant(inProfileCreator), "",
                                                          inProfileType);
        }

        catch (Throwable inThrowable) {
            inThrowable.printStackTrace();
            return new Vector<String>(0);
        }
    }

    // ==========================================
    private Vector<String> retrieveGrayProcesses(String inProfileType, String inProfileCreator) {
        try {
            Vector<String> vColorant = new Vector<String>(1);
            vColorant.addElement("black");

            Vector<String> vColorantType = new Vector<String>(1);
            vColorantType.addElement("process");
            // A single black process colorant, with the count argument of 1 matching it.
            return mCMSProxy.GetListOfDestinationProfiles("print", new BG_TUInt32(1L), new BG_TUInt32(1L),
                                                          new BG_TUInt32(1L), vColorant, vColorantType,
                                                          new BG_TUInt32(1L),
                                                          getCMSProfileConstant(inProfileCreator), "",
                                                          inProfileType);
        }

        catch (Throwable inThrowable) {
            inThrowable.printStackTrace();
            return new Vector<String>(0);
        }
    }

    // ==========================================
    private Vector<String> retrieveRGBProcesses(String inProfileType, String inProfileCreator) {
        // RGB passes three blank colorant names and types and asks for the "mon" class instead of
        // "print". These vectors are built outside the try because filling them cannot fail.
        Vector<String> vColorant = new Vector<String>(3);
        for (int i = 0; i < 3; i++) {
            vColorant.add("");
        }
        Vector<String> vColorantType = new Vector<String>(3);
        for (int i = 0; i < 3; i++) {
            vColorantType.add("");
        }

        try {
            return mCMSProxy.GetListOfDestinationProfiles("mon", new BG_TUInt32(3L), new BG_TUInt32(1L),
                                                          new BG_TUInt32(1L), vColorant, vColorantType,
                                                          new BG_TUInt32(1L),
                                                          getCMSProfileConstant(inProfileCreator), "",
                                                          inProfileType);
        }

        catch (Throwable inThrowable) {
            inThrowable.printStackTrace();
            return new Vector<String>(0);
        }
    }
    
    // ==========================================
    private String getCMSProfileConstant(String inProfileCreatorType) {
        // equalsIgnoreCase returns false for null, so null, the initial empty string and any
        // unknown value all fall through to TCMS_ALL_PROFILES. "ESKO" matches in any case, but
        // "BG" must match exactly.
        if ("ICC".equalsIgnoreCase(inProfileCreatorType)) {
            return "TCMS_ICC_PROFILES";
        }
        else if ("ESKO".equalsIgnoreCase(inProfileCreatorType) || "BG".equals(inProfileCreatorType)) {
            return "TCMS_BG_PROFILES";
        }
        else {
            return "TCMS_ALL_PROFILES";
        }
    }
 
}
