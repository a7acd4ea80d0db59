package com.ralletor.bg.core.lotus.EFIConnect.javaproxy32;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Proxy for the server named by sEFIConnectServer. Each method forwards its arguments, in the
 * order given, as one Object[] RPC and casts the reply. A reply of the wrong type throws
 * ClassCastException; a null reply comes back as null.
 */
public class EFIConnect32_TProxy
{

    /**
     * Shared instance, created on the first successful getEFIConnectProxy call. The public
     * constructor can still build separate instances that bypass it.
     */
    private static EFIConnect32_TProxy sInstance = null;
    private static final String        sEFIConnectServer = "eficonnectserver32";
    
    private BGM_TClient                iEFIConnect;
    
    
    /**
     * The host matters only on the first successful call. Later calls return the existing instance
     * even when they name another host.
     */
    public static EFIConnect32_TProxy getEFIConnectProxy(String aK7Host) throws Exception {
        if (sInstance == null) {
            String lK7Host = aK7Host;
            // A null host falls back to this machine's host name. InetAddress.getLocalHost can
            // throw UnknownHostException, which propagates to the caller.
            if (lK7Host == null) {
                lK7Host = InetAddress.getLocalHost().getHostName();
            }
            // If the constructor throws, sInstance stays null and the next call tries again.
            sInstance = new EFIConnect32_TProxy(lK7Host);
        }
        return sInstance;
    }
    
    /**
     * Creates the EFIConnect proxy class.
     * @param pServer The name of the server.
     * @exception Exception in case of errors while connecting to the server.
     *
     */
    public EFIConnect32_TProxy(String pServer) throws Exception
    {
        // Both timeouts get the same value. They are set on the client before Reconnect runs at
        // the end of this constructor.
        iEFIConnect = new BGM_TClient();

        iEFIConnect.SetConnectTimeOut(300000);
        iEFIConnect.SetDefaultTimeOut(300000);

        iEFIConnect.SetConnectionAddress(pServer, sEFIConnectServer);
        // The proxy connects during construction. Any exception from Reconnect leaves no instance
        // behind, including in getEFIConnectProxy.
        iEFIConnect.Reconnect();
    }


    /**
     * Port Of For the EFIConnect Open function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return The Esko definiton of success or failure.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer XF_Init(String https_server) throws Exception {
        // The first argument is forwarded unchanged as the first RPC argument; the proxy itself
        // never reads it. The same applies to the server parameter of every method below.
        return ((Integer) iEFIConnect.RPC("XF_Init", new Object[] {https_server}));
    }

    /**
     * Port For the EFIConnect read XF_End function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @return Nothing.
     * @exception Exception in case of errors in the server transaction.
     */
    public void XF_End(String httpsserver) throws Exception {
        // The reply is discarded, so only an exception signals failure here.
        iEFIConnect.RPC("XF_End", new Object[] {httpsserver});
    }


    /**
     * Port For the EFIConnect read ESKO_Version function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return The Esko version.
     * @exception Exception in case of errors in the server transaction.
     */
    public String getEskoVersion(String https_server) throws Exception {
        // A null reply is returned as null, not as an empty version string.
        return ((String) iEFIConnect.RPC("getEskoVersion", new Object[] {https_server}));
    }





    /**
     * Port For the EFIConnect read GetWorkflowID function.
     * @param Sett.
     * @param I_WorkflowName The workflow name.
     * @return The ID of the workflow.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowID(String Sett, String I_WorkflowName) throws Exception {
        // The setting goes first and the workflow name second. Swapping them sends the name in the
        // slot the server reads as the setting.
        return ((Integer) iEFIConnect.RPC("getXFWorkflowID", new Object[] {Sett, I_WorkflowName}));
    }
    


    /**
     * Port For the EFIConnect read getWorkflowType function.
     * @param httpsserver Keep the parameter in order to avoid problem.
     * @param IXFWorkFlowName The workflow name.
     * @return The type Of the workflow.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowType(String httpsserver, String IXFWorkFlowName) throws Exception {
        return ((Integer) iEFIConnect.RPC("getXFWorkflowType", new Object[] {httpsserver, IXFWorkFlowName}));
    }

    /**
     * Port For the EFIConnect read GetWorkFlowOptions function.
     * @param Sett Keep the parameter in order to avoid problem.
     * @param IXFWorkFlowName The workflow name.
     * @return The options of the workflow. 
     *         twXFOptionRemoved = 0,                //= 0x0000,
     *         twXFOptionRip16M = 1,                //= 0x0001,
     *         twXFOptionPDFXUpdate4_0 = 2,         //= 0x0002,
     *         twXFOptionPDFXUpdate5_0 = 3,         //= 0x0003,
     *         twXFOptionPDFXUpdate5_0_RGB = 4,     //= 0x0004
     *         twXFOptionBlindDelivery = 5,         //= 0x0005
     *         twXFOptionFlush = 6,                 //= 0x0006
     *         twXFOptionPDFXUpdate4_1 = 7,         //= 0x0007, as 0x0006 + no fontnames only replaced characters inside embedded fonts
     *         twXFOptionHeadToCenter = 8           //= 0x0008, center output always on the head
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFOptions(String Sett, String IXFWorkFlowName) throws Exception {
        // The comment above lists option codes 0 to 8. The Vector is raw and its elements are not
        // checked here, so a wrong element type fails only where it is read.
        return (Vector) iEFIConnect.RPC("getXFOptions", new Object[] {Sett, IXFWorkFlowName});
    }

    /**
     * Port For the EFIConnect read getWorkFlowStrips function.
     * @param Sett Keep the parameter in order to avoid problem.
     * @param workflow The workflow name.
     * @return The strips of the workflow. 
     * 
     *          0 twXFStripDefaultStrips = 0,
     *          1 twXFStripSingleRIP = 1,
     *          2 twXFStripSingleACIS = 2,
     *          3 twXFStripSingleCT = 3,
     *          4 twXFStripSourceData = 4,
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFStrips(String Sett, String workflow) throws Exception {
        // Raw Vector; the strip codes listed above, 0 to 4, are not validated here.
        return (Vector) iEFIConnect.RPC("getXFStrips", new Object[] {Sett, workflow});
    }
    
    /**
     * Port For the EFIConnect read XF_getCharacterizationData function.
     * @param httpsServer Keep the parameter in order to avoid problem
     * @param workflowName The workflow name.
     * @param characterizationName The characterization key.
     * @return The characterization data. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFCharacterizationData(String httpsServer, String workflowName, String characterizationName) throws Exception {
        // Three arguments, in this order: server, workflow name, characterization name.
        return (Vector) iEFIConnect.RPC("getXFCharacterizationData", new Object[] {httpsServer, workflowName, characterizationName});
    }

    /**
     * Port For the EFIConnect read XF_Get_NumberOf_Workflows function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return The number of Defined workflows. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFNumberOfWorkflows(String https_server) throws Exception {
        // Cast to Integer without unboxing, so a null reply reaches the caller as null. Unboxing
        // it to int there throws NullPointerException.
        return ((Integer) iEFIConnect.RPC("getXFNumberOfWorkflows", new Object[] {https_server}));
    }

    /**
     * Port For the EFIConnect read XF_GetWorkflowName function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return The Workflow Names. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFWorkflowNames(String https_server) throws Exception {
        // Raw Vector of names; an empty Vector and a null reply are distinct results.
        return (Vector) iEFIConnect.RPC("getXFWorkflowNames", new Object[] {https_server});
    }

    /***************************************************************************
     * Description : XF wrapper function. Reads a Workflow with all its attributes.
     *          Only available on non-esko linux platforms.
     * @param Sett Keep the parameter in order to avoid problem
     * @param workflow The workflow name.
     * @return Hashtable  with following keys ->
        *     String             "Name"                -  name...
        *     Integer(542523972) "EskoID"              -  the Esko server ID of this workflow namely TWID().
        *     String             "Network"             -  the name of this Network Group, if present.
        *     Integer            "ServerID"            -  the Esko software ID of the hosting server namely KODSID().
        *     String             "ServerName"          -  the name of the hosting server or "localhost".
        *     Integer            "ImageWidth"          -  the width of the expected input image in pixel.
        *     Integer            "ImageHeight"         -  the height of the expected input image in pixel.
        *     Integer            "Horizontal Res"      -  the horizontal resolution of the input image in dpi.
        *     Integer            "Vertical Res"        -  the vertical resolution of the input image in dpi.
        *     Integer            "Sign Visible Avail"  -  whether there is sign visible available for this workflow.
        *     Integer            "Sign Mediacount"     -  whether there is sign media count available for this workflow.
        *     Integer            "Type"                -  the workflow type.
     * @exception Exception in case of errors in the server transaction.
     */
    public Hashtable getXFWorkflowAttributes(String Sett, String workflow) throws Exception {
        // Returned as a raw Hashtable. The key set and value types listed above are not checked
        // here.
        return (Hashtable) iEFIConnect.RPC("getXFWorkflowAttributes", new Object[] {Sett, workflow});
    }
    /** get the number of inks used by the server */
    /***************************************************************************
     * Description : XF wrapper function. Query the server for inkset colorant count.
     *          Only available on non-esko linux platforms.
     * @param server usually empty.
     * @param workflowName -- workflow name.
     * @return Number of colorants for the workflow's related inkset.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowNbrInks(String server, String workflowName) throws Exception {
        // A null reply returns null, so a caller must check it before unboxing to int.
        return ((Integer) iEFIConnect.RPC("getXFWorkflowNbrInks", new Object[] {server, workflowName}));
    }

    /***************************************************************************
     * Description : XF wrapper function. Query the server for ink information.
     *          Only available on non-esko linux platforms.
     * @param httpsServer -- usually empty.
     * @param workflowName -- workflow name.
     * @return Hashtable [key = inkname,value =vector(color(r,g,b),type)].
     *         Values of Vector = String r,g,b and String type (self=shader,cyanColor=separation,inkTypeMM=multimode)  
     * @exception Exception in case of errors in the server transaction.
     */
    public Hashtable<String, Vector<String>> getXFWorkflowInks(String httpsServer, String workflowName) throws Exception {
        // The raw Hashtable becomes Hashtable<String, Vector<String>> through an unchecked
        // conversion. A key or value of another type throws ClassCastException only where the
        // caller reads it.
        return (Hashtable) iEFIConnect.RPC("getXFWorkflowInks", new Object[] {httpsServer, workflowName});
    }
    
    /**
     * Port For the EFIConnect read XF_GetPaperSupply function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow name.
     * @return The paper supply. 
     * @exception Exception in case of errors in the server transaction.
     */
    public String getXFWorkflowPaperSupply(String https_server, String IXFWorkFlowName) throws Exception {
        return ((String) iEFIConnect.RPC("getXFWorkflowPaperSupply", new Object[] {https_server, IXFWorkFlowName}));
    }
    /**
     * Retieves the media sets for a workflow from EFIConnect. No Esko public API is used.
     * The base functionality in EFIConnectInterface.h is used to retrieve the data.
     * Information retrieved:   <br>
     *     Remote already installed RIPs                                         <br>
     *     Hash Table containing key(Media size name) value = vector(double for each dimension)   <br>
     * @param Sett -- the Esko server.
     * @param workflowName -- the workflow name.
     * @return Hashtable [key Medianame, Value vector(roll_width,cut_lenght)]
     * @remarks This function is only available on the non-esko linux platform.
     * @exception Exception in case of errors in the server transaction.
     */
    public Hashtable getXFWorkflowMediaSet(String Sett, String workflowName) throws Exception  {
        // The comment above describes the values as vectors of doubles, but the declared type is
        // raw, so each element needs a cast at the caller.
        return (Hashtable) iEFIConnect.RPC("getXFWorkflowMediaSet", new Object[] {Sett, workflowName});
    }
    
    /**
     * Port For the EFIConnect read XF_GetApplicationFolder function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return the application folder.
     * @exception Exception in case of errors in the server transaction.
     */
    public String getApplicationFolder(String https_server) throws Exception {
        return ((String) iEFIConnect.RPC("getApplicationFolder", new Object[] {https_server}));
    }

    /**
     * Port For the EFIConnect read XF_GetMargin function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow Name.
     * @return The margins. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFWorkflowMargins(String https_server, String IXFWorkFlowName) throws Exception {
        return (Vector) iEFIConnect.RPC("getXFWorkflowMargins", new Object[] {https_server, IXFWorkFlowName});
    }
  
    /**
     * Port For the EFIConnect read XF_GetWhiteInkSupportAvailable function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param workflow The workflow name.
     * @return The white ink support availability.
     *  0 white availability black vector
     *  1 tag depth
     *  2 show white1
     *  3 white1 req
     *  4 white 1 posi
     *  5 left shift white 1
     *  6 right shift white1
     *  7 show white2
     *  8 white2 req
     *  9 white 2 posi
     * 10 left shift white2
     * 11 right shift white2
     * 
     */
    public Integer getWhiteInkSupportAvailable(String httpsserver, String workflow) throws Exception {
        // Only the cast to Integer is done here; the reply is passed on without being interpreted.
        return ((Integer) iEFIConnect.RPC("getWhiteInkSupportAvailable", new Object[] {httpsserver, workflow}));
    }

    /** get the Clear Ink Support availability and the use status vector:
        *------------------------------------------------------------------------------
        *@param server is the host server
        *@param workFlowId is the workFlow  
        *
        * iExpectedValues[0] = Availability   ( 0 == false, 1 ==true)
        * iExpectedValues[1] = 1st Clear Used (-1==validate setting)
        * iExpectedValues[2] = 2nd Clear Used (-1==validate setting)
        * iExpectedValues[3] = 3rd Clear Used (-1==validate setting)	
        */
    public Integer getClearInkSupportAvailable(String server, String workFlowId) throws Exception {
        // Same pattern as the white-ink query: server and workflow in, one Integer out.
        return ((Integer) iEFIConnect.RPC("getClearInkSupportAvailable", new Object[] {server, workFlowId}));
    }
    
    /** get the Metallic Ink Support availability and the use status vector:
        *------------------------------------------------------------------------------
        *@param server is the host server
        *@param workFlowId is the workFlow  
        *
        * iExpectedValues[0] = Availability   ( 0 == false, 1 ==true,3 == Metallic used)
        * iExpectedValues[1] = Metallic Used (-1==validate setting)          	
        */
    public Integer getMetallicInkSupportAvailable(String server, String workFlowId) throws Exception {
        return ((Integer) iEFIConnect.RPC("getMetallicInkSupportAvailable", new Object[] {server, workFlowId}));
    }
    
    /** get the White Ink use status vector:
         *------------------------------------------------------------------------------
         *@param server is the host server
         *@param workflow is the workFlow  
         *
         * iWhiteUsed[0] = White is used=1, White is not used=0.
         */
    public Integer getWhite_InkUsed(String server, String workflow) throws Exception {
        // The ink-use queries from here to getMetallic_InkUsed all take the same (server,
        // workflow) pair. They differ only in the server method name sent.
        return ((Integer) iEFIConnect.RPC("getWhite_InkUsed", new Object[] {server, workflow}));
    }

    /** get the White 2 Ink use status vector:
         *------------------------------------------------------------------------------
         *@param server is the host server
         *@param workflow is the workFlow  
         *
         * iWhiteUsed[1] = White2 is used=1, White2 is not used=0.
         */   
    public Integer getWhite_Ink2Used(String server, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getWhite_Ink2Used", new Object[] {server, workflow}));
    }
      
    /** get the Clear Ink use status vector:
        *------------------------------------------------------------------------------
        *@param server is the host server
        *@param workflow is the workFlow  
        *         
        * iWhiteUsed[0] = Clear 1 is used=1, Clear 1 is not used=0.
	 */
    public Integer getClear_InkUsed(String server, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getClear_InkUsed", new Object[] {server, workflow}));
    }

    /** get the Clear 2 Ink use status vector:
         *------------------------------------------------------------------------------
         *@param server is the host server
         *@param workflow is the workFlow  
         *
         * iWhiteUsed[1] = Clear 2 is used=1, Clear 2 is not used=0.
	 */
    public Integer getClear_Ink2Used(String server, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getClear_Ink2Used", new Object[] {server, workflow}));
    }

    /** getClear_Ink3Used
         *------------------------------------------------------------------------------
         *@param server is the host server
         *@param workflow is the workFlow  
         *         
         * iWhiteUsed[2] = Clear 3 is used=1, Clear 3 is not used=0.
	 */
    public Integer getClear_Ink3Used(String server, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getClear_Ink3Used", new Object[] {server, workflow}));
    }

    /** get the Metallic Ink use status vector:
         *------------------------------------------------------------------------------
         *@param server is the host server
         *@param workflow is the workFlow  
         *
         * iWhiteUsed[0] = Metallic is used=1, Metallic is not used=0.
         */
    public Integer getMetallic_InkUsed(String server, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getMetallic_InkUsed", new Object[] {server, workflow}));
    }
   
    /**
     * Port For the EFIConnect read XF_Get_WorkFlow_Nesting_State function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param https_workflow The workflow name.
     * @return The nesting state.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowNesting(String httpsserver, String https_workflow) throws Exception {
        // The nesting state is cast to Integer and returned without any check of its range.
        return ((Integer) iEFIConnect.RPC("getXFWorkflowNesting", new Object[] {httpsserver, https_workflow}));
    }
    
    /**
     * Port For the EFIConnect read XF_getWFProof function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param sett The workflow name.
     * @return The deviceref name.
     * @exception Exception in case of errors in the server transaction.
     */
    public String getXFWorkflowProoferName(String httpsserver, String sett) throws Exception {
 
        // Sends the workflow as the second argument and expects the device name as a String.
        return ((String) iEFIConnect.RPC("getXFWorkflowProoferName", new Object[] {httpsserver, sett}));    
    }
    
    /**
     * Port For the EFIConnect read XF_getWFProof function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param workflow The workflow name.
     * @return The deviceref ID
    */
    public Integer getXFWorkflowProoferID(String httpsserver, String workflow) throws Exception {
        return ((Integer) iEFIConnect.RPC("getXFWorkflowProoferID", new Object[] {httpsserver, workflow}));
    }
    
    /**
     * Port For the EFIConnect read DLL_GetRefinement function.
     * @param server Keep the parameter in order to avoid problem
     * @param workflow The workflow name.
     * @return The profile refinement name if available else Empty String.
     * @exception Exception in case of errors in the server transaction.
     */
    public String getXFWorkflowRefinement(String server, String workflow) throws Exception {
        // The comment above gives an empty String for "no refinement". A null reply also passes
        // through the cast as null.
        return (String) iEFIConnect.RPC("getXFWorkflowRefinement", new Object[] {server, workflow});
    }
  
    /**
     * Port For the EFIConnect read XF_GetRefinement_State function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param workflow The workflow name.
     * @return The number of colors of a profile related to an outputdevice
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowRefinementState(String httpsserver, String workflow) throws Exception {
        // Returned as the server sends it; no range check is done here.
        return ((Integer) iEFIConnect.RPC("getXFWorkflowRefinementState", new Object[] {httpsserver, workflow}));
    }

    /**
     * Port For the EFIConnect read XF_GetProfileName function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IWorkFlowName The workflow Name
     * @return The ProfileName. 
     * @exception Exception in case of errors in the server transaction.
     */
    public String getXFWorkflowProfile(String https_server, String IWorkFlowName) throws Exception {
        return ((String) iEFIConnect.RPC("getXFWorkflowProfile", new Object[] {https_server, IWorkFlowName}));
    
    }
    
    /** make the input workflow for the input outputdevice name.
    *--------------------------------------------------------------
    *@param server is the host server
    *@param workflowID is the workflow  
    *@param deviceName is the device
    */
    public String makeXFWorkflowForDevice(String server, String workflowID,String deviceName) throws Exception {
        // Three arguments, in this order: server, workflow ID, device name.
        return ((String) iEFIConnect.RPC("makeXFWorkflowForDevice", new Object[] {server, workflowID, deviceName}));
    }
    
    /**
     * Port For the EFIConnect read GetOutputDevices function.
     * @param https_server Keep the parameter in order to avoid problem
     * @return The Output device names.
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFOutputDeviceNames(String https_server) throws Exception {
        // Raw Vector of device names; elements are not checked here.
        return (Vector) iEFIConnect.RPC("getXFOutputDeviceNames", new Object[] {https_server});
    }

    /**
     * Returns empty string or refinement used for the printer
     * @param server          Keep the parameter in order to avoid problem
     * @param outputDeviceRef The DeviceRef name.
     * @return Empty string or refinement used for the printer
     * @exception Exception in case of errors in the server transaction.
     */
    public String getXFOutputDeviceRefinement(String server, String outputDeviceRef) throws Exception {
        return (String) iEFIConnect.RPC("getXFOutputDeviceRefinement", new Object[] {server, outputDeviceRef});
    }

    /**
     * Port For the EFIConnect read GetDeviceRef_ID function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IDeviceRefName The devicref name.
     * @return The device ref ID.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFOutputDeviceEskoID(String https_server, String IDeviceRefName) throws Exception {
    	Object result = iEFIConnect.RPC("getXFOutputDeviceEskoID", new Object[] {https_server, IDeviceRefName});
    	// Same effect as casting directly; the local only holds the reply before the cast.
    	return ((Integer) result);
    }

    /**
     * Port For the EFIConnect read GetDeviceRef  function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param https_object_id The devicref ID.
     * @return The device ref names.
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFOutputDeviceNameForEskoID(String https_server, Integer https_object_id) throws Exception {       
    	return ((Integer) iEFIConnect.RPC("getXFOutputDeviceNameForEskoID", new Object[] {https_server, https_object_id}));
    }

    /**
     * Port For the EFIConnect read XF_Get_Output_Device_Attributes function.
     * @param Sett Keep the parameter in order to avoid problem
     * @param name Device name.
     * @return hashtable with the following properties:
     * key="Name" value=String The name of this Outputdevice. If the Outputdevice was known via this
     *       * ClientServerConnection, an automatic connect to this Outputdevice is made,
     *       * allowing you to directly query attributes without explicitly establishing
     *       * the connection.
     * key="ServerName", value="...", //The hosting server name.
     * key="ServerID", value=..., //The hosting server ID.
     * key="Tag", value=... //A 4 byte tag for all KODS driven Outputdevice device classes.
     *       * Esko device classes are defined in KOISCommonCardID.h
     * key="PluginID", value=... //Esko class ID for non KODS driven Outputdevices.
     *       * MeijiMediaCardID.h for example defines an "Out_Ltk" device class ID.
     * key="KODSID", value=... //Esko Server ID's, apart from identifying its type, are also
     *       * unique throughout the workgroup. An Outputdevice managed by a KODS server is
     *       * also uniquely identified by this KODSID number - very much like a MAC address.
     *       * Non KODS driven Outputdevices have KODSID=-1.
     * key="OutputWidth", value=..., //printable/cuttable maximal width in millimeters.
     * key="OutputHeight", value=..., //printable/cuttable maximal height in millimeters.
     * key="HorizontalRes", value=..., //horizontal resolution in dpi.
     * key="VerticalRes", value=..., //vertical resolution in dpi.
     * key="Duplex", value=..., //whether this device can be used for duplex printing.
     * key="PictureSetting", value=... //whether this device supports the "East/West" & "North/South"
     *         devices.
     * key="RollStock", value=..., //whether this device takes roll media.
     * key="CanCut", value=..., //whether this device can handle cut marks or not.
     *   * Analysis of the select boolean of "isAvailable" might reveal this information.
     * key="Color", value=..., //whether this device can print in color.
     * key="InputIsSepia", value=..., //whether the input images are already in special CMYKW colorspace.
     *   * Experimental. Avoid usage for now.
     * key="ToolingOffset", value=... //offset of the mounted tool from the native tool position
     *         of the KOOL device. The values are a valid double.
     *    * Normal is -1 which means the offset is unknown:
     *    * Offset in millimeter.
     *    */
    public Hashtable getXFOutputDeviceAttributes(String Sett, String name) throws Exception {
        // Raw Hashtable. Values arrive as whatever types the server sends, so a caller casts them
        // per key.
        return (Hashtable) iEFIConnect.RPC("getXFOutputDeviceAttributes", new Object[] {Sett, name});
    }

    /**
     * Port For the EFIConnect read XF_WF_Get_Speed function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow Name
     * @return The index of speed factor. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowSpeedFactor(String https_server, String IXFWorkFlowName) throws Exception {
        return ((Integer) iEFIConnect.RPC("getXFWorkflowSpeedFactor", new Object[] {https_server, IXFWorkFlowName}));
    }
   
    /**
     * Port For the EFIConnect read EFIMThisClass::XF_GetMirror function.
     * @param httpsserver Keep the parameter in order to avoid problem.
     * @param https_workflow The workflow Name.
     * @return the mirror indexes.
     *          twUnknownInstance = -1,   //----- no instance
     *          twNoMirror = 0,           //----> none
     *          twHorizontalMirror = 1,   //----> left-right
     *          twVerticalMirror = 2,     //----> up-down
     *          twBothMirror = 3,         //----> horizontal/vertical
     *          twAutomaticMirror = 4,    //----> unknown
     *          twAllMirror = 5           //----> all
     * @exception Exception in case of errors in the server transaction.
     */
    public Vector getXFWorkflowMirror(String httpsserver, String https_workflow) throws Exception {
        // The reply holds codes from the list above, running from -1 (no instance) to 5.
        return (Vector) iEFIConnect.RPC("getXFWorkflowMirror", new Object[] {httpsserver, https_workflow});
    }
    
    /**
     * Port For the EFIConnect read XF_GetAlignment function.
     * @param httpsserver Keep the parameter in order to avoid problem
     * @param https_workflow The workflow name.
     * @return the alignment ID.
     * --------------------------
     * left_top = 0,
     * left_center,
     * left_bottom,
     * center_top,
     * center_center,
     * center_bottom,
     * right_top,
     * right_center,
     * right_bottom,
     * -------------------------
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer getXFWorkflowAlignment(String httpsserver, String https_workflow) throws Exception {
        // Values run from 0 (left_top) to 8 (right_bottom) in the order listed above.
        return ((Integer) iEFIConnect.RPC("getXFWorkflowAlignment", new Object[] {httpsserver, https_workflow}));
    }
    
     
    /**
     * Port For the EFIConnect write XF_WF_Set_Speed function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow Name
     * @param iSpeedFactor the index of speed factor..
     * @return  The index of speed factor. 
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer setXFWorkflowSpeedFactor(String https_server, String IXFWorkFlowName, Integer iSpeedFactor) throws Exception {
        // The Integer is sent boxed as given; a null speed factor goes to the server unchanged.
        return ((Integer) iEFIConnect.RPC("setXFWorkflowSpeedFactor", new Object[] {https_server, IXFWorkFlowName, iSpeedFactor}));
    } 
    

    /**
     * Port For the EFIConnect write XF_WF_Set_Mirror function.
     * @param https_server Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow Name
     * @param iMirror Mirror vector indexes.
     *          by default = empty 
     * @return  result
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer setXFWorkflowMirror(String https_server, String IXFWorkFlowName, Vector<Integer> iMirror) throws Exception {
        // The Vector is sent as given. The comment above treats an empty one as the default.
        return ((Integer) iEFIConnect.RPC("setXFWorkflowMirror", new Object[] {https_server, IXFWorkFlowName, iMirror}));
    }
  
    /**
     * Port For the EFIConnect write XF_WF_Set_Margin function.
     * @param Sett Keep the parameter in order to avoid problem
     * @param IXFWorkFlowName The workflow Name
     * @param iMargin The margins.
     * @return  result
     * @exception Exception in case of errors in the server transaction.
     */
    public Integer setXFWorkflowMediaMargins(String Sett, String IXFWorkFlowName, Vector<Double> iMargin) throws Exception {
        // The margins Vector is sent as given, with no length check here.
        return ((Integer) iEFIConnect.RPC("setXFWorkflowMediaMargins", new Object[] {Sett, IXFWorkFlowName, iMargin}));
    }
    
    /**
     * Port For the EFIConnect write function.
     * @param Sett 
     * @param Workflow 
     * @param pRootFolder 
     * @return true if the server reports success (1). 
     * @exception Exception in case of errors in the server transaction.
     */
    public boolean copyXFFile(String Sett, String Workflow, String pRootFolder) throws Exception {
        // Starts false, so any reply other than the success value reports no copy.
        boolean fg = false;
        // The server method named here is "getXFFile"; only this string decides which server
        // function runs.
        Integer err = (Integer) iEFIConnect.RPC("getXFFile", new Object[] {Sett, Workflow, pRootFolder});
        // Only exactly 1 counts as success: null, 0, -1 or 2 all return false. Checking for null
        // first avoids a NullPointerException from intValue.
        if (err != null && err.intValue()==1) {
        	fg = true;
        }
        
        return fg;
    }
    
}
