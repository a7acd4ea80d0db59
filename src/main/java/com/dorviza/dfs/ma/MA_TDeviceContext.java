package com.dorviza.dfs.ma;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the registered CDI and TIFF device lists for one context, and reads CDID information
 * through caches shared by all contexts.
 */
public class MA_TDeviceContext
{
  private DEV_TProxy mDevicesProxy;
  private boolean mInitialized = false;

  private Vector<DEV_TDevice> mDevices;
  private Vector<DEV_TDevice> mTiffDevices; // TIFF devices installed in the registration
  private Vector<DEV_TDevice> mAllDevices;

  /**
   * These caches are static, so they are shared by every context instance and survive
   * re-initialization. They are keyed by device.getId(), while the proxy is always queried with
   * getId2(). Entries are removed only by clearCache.
   */
  private static Hashtable<String, DEV_TDevice> sIdToDevice = new Hashtable<String, DEV_TDevice>();
  /**
   * A lookup and the store that follows are separate calls, so two callers may both fetch the same
   * item; the later store replaces the earlier one.
   */
  private static Hashtable<String, Vector<Hashtable<String, String>>> sDeviceToPlateTypes = new Hashtable<String, Vector<Hashtable<String, String>>>();
  private static Hashtable<String, Vector<Hashtable<String, String>>> sDeviceToDrums = new Hashtable<String, Vector<Hashtable<String, String>>>();
  private static Hashtable<String, Hashtable<String, Object>> sDeviceToCDIVersion = new Hashtable<String, Hashtable<String, Object>>();
  private static Hashtable<String, Hashtable<String, Object>> sDeviceToGlobalPar = new Hashtable<String, Hashtable<String, Object>>();
  private static Hashtable<String, Hashtable<String, Object>> sDeviceToMachInf = new Hashtable<String, Hashtable<String, Object>>();
  private static Hashtable<String, Hashtable<String, String>> sDeviceToConf = new Hashtable<String, Hashtable<String, String>>();
  private static Hashtable<String, Hashtable<String, String>> sDeviceToProperties = new Hashtable<String, Hashtable<String, String>>();
  private static Hashtable<String, Vector<Hashtable<String, Object>>> sDeviceToPower = new Hashtable<String, Vector<Hashtable<String, Object>>>();
  private static Hashtable<String, Vector<Hashtable<String, Object>>> sDeviceToRcValues = new Hashtable<String, Vector<Hashtable<String, Object>>>();
  private static Hashtable<String, Vector<Hashtable<String, Object>>> sDeviceToModList = new Hashtable<String, Vector<Hashtable<String, Object>>>();
  private static HashSet<String> sModListNotSupported = new HashSet<String>();

  private static Hashtable<String, Vector<String>> sDeviceToCDIFile = new Hashtable<String, Vector<String>>();
  private MA_ILogger mLogger = new StandardOutLogger();

  public MA_TDeviceContext(DEV_TProxy devicesProxy)
  {
    mDevicesProxy = devicesProxy;
  }

  /**
   * <p>Sets the MA_ILogger to be used to log information and report errors.</p>
   *
   * <p>A logger that simply prints messages to stdout and stderr will be used by default if
   * this function is not called.</p>
   *
   */
  public void setLogger(MA_ILogger logger)
  {
    mLogger = logger;
  }

  /**
   * <p>Loads the list of installed CDI and TIFF devices, including the properties of the CDI devices.</p>
   *
   *  @throws java.lang.Exception In case the list of devices could not be retrieved.
   */
  public void initialize() throws Exception
  {
    initialize(true);
  }

  /**
   * <p>Loads the list of installed CDI and TIFF devices.</p>
   *
   * @param loadAllProperties When <code>true</code>, the properties of each CDI device are also read from the CDID.
   *  Failures while reading them are ignored.
   *
   * @throws java.lang.Exception In case the list of devices could not be retrieved.
   */
  public void initialize(boolean loadAllProperties) throws Exception
  {
    // Calling this again replaces the device lists, but cached properties are reused from the
    // static cache without asking the CDID.
    mDevices = mDevicesProxy.listDevices("CDI", false);

    for(DEV_TDevice device: mDevices)
    {
      // remember the device so that its cached information can be cleared by IP
      sIdToDevice.put(device.getId(), device);

      if (loadAllProperties)
      {
        try
        {
          Hashtable<String, String> deviceProperties = getProperties(device);
          // do not cache returned Hashtable directly as it may be modified by the caller
          device.setPropertiesEx(new Hashtable<>(deviceProperties));
        }
        catch (Exception ex)
        {
          //ignore
        }
      }
    }

    mTiffDevices = mDevicesProxy.listDevices("TIFF", false);
    // combine CDI + TIFF into a new vector to be used for device lookups
    mAllDevices = new Vector<DEV_TDevice>(mDevices.size() + mTiffDevices.size());
    mAllDevices.addAll(mDevices);
    mAllDevices.addAll(mTiffDevices);

    mInitialized = true;
  }

  /**
   * <p>Expands each defined size into one size per supporting device (and drum), and adds the IDs of the
   * defined sizes it originates from under the "MQSizeIDs" key.</p>
   *
   * @param sourcePlateType The plate type the supporting devices must offer.
   * @param productInfoSizes  The sizes as used in DFS_TProductInfo
   *
   */
  public List<Map<String, Object>> expandSizes(String sourcePlateType, List<? extends Map<String, Object>> productInfoSizes)
  {
    verifyInitializedState();

    // Keyed by the expanded size map itself, so equal expansions from different defined sizes
    // merge into one entry while first-seen order is kept. For example, sizes "A" and "B" that
    // both expand to {CDI=d1, Drum=X} give a single result with MQSizeIDs {A, B}.
    LinkedHashMap<Map<String, Object>, Set<String>> result = new LinkedHashMap<Map<String, Object>, Set<String>>();
    for (Map<String, Object> definedSize : productInfoSizes)
    {
      List<Map<String, Object>> expandedSizes = expandSize(sourcePlateType, definedSize);

      // collect the IDs of the defined sizes for each expanded size
      for (Map<String, Object> expandedSize : expandedSizes)
      {
        Set<String> mqSizeIds = result.get(expandedSize);
        if (mqSizeIds == null)
        {
          mqSizeIds = new HashSet<String>();
        }
        mqSizeIds.add((String)definedSize.get("Id"));
        result.put(expandedSize, mqSizeIds);
      }
    }

    // add MQSizeIDs for each defined size to the results
    ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    for (Map.Entry<Map<String, Object>, Set<String>> entry : result.entrySet())
    {
      Map<String, Object> expandedSize = entry.getKey();
      // The size map is changed only after every lookup into the LinkedHashMap is done, because
      // adding MQSizeIDs changes its hash code; doing this inside the first loop would stop later
      // defined sizes from finding and merging into it.
      expandedSize.put("MQSizeIDs", entry.getValue());
      results.add(expandedSize);
    }
    return results;
  }

  /**
   * Gets the CDI or TIFF device with the specified ID. The returned device object is a snapshot and will not reflect any
   * changes in the CDID.
   *
   * @return The device with the specified ID if installed and registered; <code>null</code> otherwise.
   *         If properties are loaded in the cache, they are also available in this device object. The device properties
   *         can be retrieved by calling <code>DEV_TDevice.getPropertiesEx()</code>.
   */
  public DEV_TDevice getDevice(String deviceId)
  {
    verifyInitializedState();

    // CDI devices come before TIFF devices in mAllDevices, so a CDI device wins when both share an
    // ID.
    for (DEV_TDevice device : mAllDevices)
    {
      if (deviceId.equals(device.getId()))
      {
        return device;
      }
    }
    return null;
  }

  /**
   * Gets the CDI or TIFF device with the specified ID, optionally loading the device properties if not already in the
   * cache. The returned device object is a snapshot and will not reflect any changes in the CDID.
   *
   * @param deviceId The ID of the device.
   * @param loadProperties If <code>true</code>, the device properties are added to the cached device object retrieved
   *                       from the CDID. They can be retrieved by calling <code>DEV_TDevice.getPropertiesEx()</code>.
   *
   * @return The requested device if installed and registered; <code>null</code> otherwise.
   */
  public DEV_TDevice getDevice(String deviceId, boolean loadProperties)
  {
    DEV_TDevice device = getDevice(deviceId);
    // Properties are fetched only for CDI devices that do not have them yet. On failure the error
    // is logged and the device is returned without properties.
    if (loadProperties && device != null && "CDI".equals(device.getCategory()) && device.getPropertiesEx() == null)
    {
      try
      {
        Hashtable<String, String> deviceProperties = getProperties(device);
        // do not cache returned Hashtable directly as it may be modified by the caller
        device.setPropertiesEx(new Hashtable<>(deviceProperties));
      }
      catch (Exception ex)
      {
        mLogger.error("Failed to retrieve additional CDI properties for " + device.getName(), ex);
      }
    }
    return device;
  }

  /**
   * <p>Retrieves the drum that is installed for the specified CDI device.</p>
   *
   * <p>This method uses the drum information that is cached by this device context.</p>
   *
   * @param device The CDI device whose installed drum is requested.
   *
   * @throws java.lang.Exception In case the drums could not be retrieved from the CDID.
   *
   * @return The installed drum information (keys: ID, NAME); <code>null</code> in case not installed.
   */
  public Hashtable<String, String> getDrum(DEV_TDevice device) throws Exception
  {
    verifyInitializedState();

    for (Hashtable<String, String> drum : getDrums(device))
    {
      // This requires extended properties to be loaded and to contain DRUMID; otherwise a
      // NullPointerException is thrown.
      if (device.getPropertiesEx().get("DRUMID").equals(drum.get("ID")))
      {
        return drum;
      }
    }
    return null;
  }

  /**
   * <p>Retrieves the drum with the specified name.</p>
   *
   * <p>This method uses the drum information that is cached by this device context.</p>
   *
   * @param device The CDI device whose installed drums need to be checked.
   * @param drumName The name of the drum to look for.
   *
   * @throws java.lang.Exception In case the drums could not be retrieved from the CDID.
   *
   * @return The retrieved drum information; <code>null</code> in case the requested drum is not available for the specified CDI device.
   */
  public Hashtable<String, String> getDrum(DEV_TDevice device, String drumName) throws Exception
  {
    verifyInitializedState();

    for (Hashtable<String, String> drum : getDrums(device))
    {
      if (drumName.equals(drum.get("NAME")))
      {
        return drum;
      }
    }
    return null;
  }

  /**
   * <p>Retrieves the plate type with the specified name.</p>
   *
   * <p>This method uses the plate type information that is cached by this device context.</p>
   *
   * @param device The CDI device whose available plate types need to be checked.
   * @param plateTypeName The name of the plate type to look for.
   *
   * @throws java.lang.Exception In case the plate types could not be retrieved from the CDID.
   *
   * @return The retrieved plate type information; <code>null</code> in case the requested plate type is not available for the specified CDI device.
   */
  public Map<String, String> getPlateType(DEV_TDevice device, String plateTypeName) throws Exception
  {
    verifyInitializedState();

    for (Hashtable<String, String> plateType : getPlateTypes(device))
    {
      if (plateTypeName.equals(plateType.get("NAME")))
      {
        return plateType;
      }
    }
    return null;
  }

  /**
   * <p>Creates a document containing CDI specific information about a specific CDI device.</p>
   *
   * @param device The device whose information needs to be retrieved.
   *
   * @throws java.lang.Exception In case the document could not be created due to communication problems or invalid data coming back from the CDID.
   *
   * @return A document containing the requested information about the specified device.
   */
  public Document createCDIInformationDocument(DEV_TDevice device) throws Exception
  {
    verifyInitializedState();

    // The sections are appended in a fixed order: version, module list, global parameters, power,
    // machine info, drum, rc values. Any failure other than those handled below propagates, and no
    // document is returned.
    final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document doc = builder.newDocument();
    Element cdiInformationElem = doc.createElement("CDIinformation");
    doc.appendChild(cdiInformationElem);

    Hashtable<String, Object> cdiVersion = getCDIVersion(device);
    Element elem = doc.createElement("CMD_VERSION");
    elem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(cdiVersion, false)));
    cdiInformationElem.appendChild(elem);

    Vector<Hashtable<String, Object>> modList = getModList(device);
    // devices that do not support the module list command get a default list
    if (modList == null)
    {
      final String defaultModuleList=
          "<CMD_MODLIST><Modlist> MODID=0 CNODE=0 INP=0/1 OUT=0/0 IL=0/0 ES=0/0 BTN=0/0 ADC=1/2 EVENT=0 NAME=VIRTUAL</Modlist>" +
          " <Modlist> MODID=1 CNODE=1 INP=1/2 OUT=0/0 IL=0/0 ES=0/0 BTN=0/0 ADC=0/4 EVENT=32 NAME=lservo.0</Modlist>" +
          " <Modlist> MODID=2 CNODE=11 INP=2/3 OUT=0/1 IL=0/0 ES=0/0 BTN=0/0 ADC=4/48 EVENT=0 NAME=oa4053.0</Modlist>" +
          " <Modlist> MODID=3 CNODE=12 INP=3/4 OUT=1/2 IL=0/0 ES=0/0 BTN=0/0 ADC=0/256 EVENT=0 NAME=oa4053.1</Modlist>" +
          " <Modlist> MODID=4 CNODE=15 INP=4/5 OUT=2/3 IL=0/0 ES=0/0 BTN=0/0 ADC=8/8 EVENT=0 NAME=oa4059.l0</Modlist>" +
          " <Modlist> MODID=5 CNODE=17 INP=5/6 OUT=3/4 IL=0/0 ES=0/0 BTN=0/0 ADC=0/0 EVENT=0 NAME=fbio.0</Modlist>" +
          " <Modlist> MODID=6 CNODE=28 INP=6/7 OUT=4/5 IL=0/0 ES=0/0 BTN=0/0 ADC=50/387 EVENT=0 NAME=oa4090.0</Modlist>" +
          " <Modlist> MODID=7 CNODE=128 INP=7/8 OUT=0/0 IL=0/0 ES=0/0 BTN=0/0 ADC=0/0 EVENT=33 NAME=clamp.0</Modlist>" +
          " <Modlist> MODID=8 CNODE=129 INP=8/9 OUT=0/0 IL=1/2 ES=0/0 BTN=0/0 ADC=0/0 EVENT=34 NAME=cuv.0</Modlist>" +
          " <Modlist> MODID=9 CNODE=130 INP=0/0 OUT=5/6 IL=0/0 ES=0/0 BTN=0/0 ADC=0/0 EVENT=0 NAME=led.0</Modlist>" +
          " <Modlist> MODID=10 CNODE=131 INP=9/10 OUT=0/0 IL=0/0 ES=0/0 BTN=0/0 ADC=0/0 EVENT=0 NAME=psgen.0</Modlist>" +
          " <Modlist> MODID=11 CNODE=132 INP=10/11 OUT=0/0 IL=0/0 ES=0/0 BTN=0/0 ADC=0/0 EVENT=35 NAME=sapl.0</Modlist>" +
          " </CMD_MODLIST>";
      java.io.InputStream is =
              new ByteArrayInputStream(
                      defaultModuleList.getBytes(Charset.forName("UTF-8")));
      Element acceptableModuleList = builder.parse(is).getDocumentElement();
      // The parsed element belongs to another document, so it must be adopted before it can be
      // appended; appending it directly would make the DOM throw.
      cdiInformationElem.appendChild(doc.adoptNode(acceptableModuleList));
    }
    else
    {
      elem = doc.createElement("CMD_MODLIST");
      for (Hashtable<String, Object> module: modList)
      {
        Element innerElem = doc.createElement("Modlist");
        innerElem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(module, false)));
        elem.appendChild(innerElem);
      }
      cdiInformationElem.appendChild(elem);
    }

    Hashtable<String, Object> globalPar = getGlobalPar(device);
    elem = doc.createElement("CMD_GLOBAL_PAR");
    elem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(globalPar, false)));
    cdiInformationElem.appendChild(elem);

    Vector<Hashtable<String, Object>> maxPower = getPower(device);
    elem = doc.createElement("CMD_GETPOWER");
    for (Hashtable<String, Object> power: maxPower)
    {
      Element innerElem = doc.createElement("Maxpower");
      innerElem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(power, false)));
      elem.appendChild(innerElem);
    }
    cdiInformationElem.appendChild(elem);

    Hashtable<String, Object> machInf = getMachInf(device);
    elem = doc.createElement("CMD_GETMACHINF");
    elem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(machInf, false)));
    cdiInformationElem.appendChild(elem);

    Hashtable<String, String> drum = getDrum(device);
    elem = doc.createElement("CMD_DRUMCMD");
    elem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(drum, false)));
    cdiInformationElem.appendChild(elem);

    elem = doc.createElement("CMD_RCVALUE");
    Vector<Hashtable<String, Object>> rcvalues = getRcValues(device, MA_ERcName.getRcNames(device));
    for (Hashtable<String, Object> rcval: rcvalues)
    {
      Element innerElem = doc.createElement("Rcvalue");

      // Entries without VAL are written as NOTDEF instead of failing the document.
      if (rcval.containsKey("VAL"))
      {
        // rc value is successfully retrieved; use it in the document
        innerElem.appendChild(doc.createTextNode(MA_TUtilities.toSpaceSeparatedKeyValuePairs(rcval, true)));
      }
      else
      {
        // client tries to read an rc value that does not exist; do not treat it as an error case, but just add this info to the document
        innerElem.appendChild(doc.createTextNode(" NAME=" + rcval.get("NAME") + " NOTDEF"));
      }

      elem.appendChild(innerElem);
    }
    cdiInformationElem.appendChild(elem);

    return doc;
  }

  /**
   * Retrieves the content of the specified file from the CDID. The content is cached per device and file path.
   *
   * @param device The CDI device the file is retrieved from.
   * @param filePath The path of the file to be retrieved.
   *
   * @throws java.lang.Exception In case the file could not be retrieved from the CDID.
   *
   * @return The retrieved content of the file as returned by the CDID.
   */
  public Vector<String> getCDIFile(DEV_TDevice device, String filePath) throws Exception
  {
    verifyInitializedState();

    // The key is "<device id>/<path>", which must stay in step with the prefix removal in
    // clearCache.
    Vector<String> fileContent = sDeviceToCDIFile.get(device.getId() + "/" + filePath);
    if (fileContent == null)
    {
      fileContent = mDevicesProxy.getCDIFile(device.getId2(), filePath);
      sDeviceToCDIFile.put(device.getId() + "/" + filePath, fileContent);
    }
    return fileContent;
  }

  /**
   * <p>Returns the machine conf hashtable.</p>
   *
   * @param device The device whose machine conf is needed.
   *
   * @throws java.lang.Exception In case the machine conf can't be retrieved from the device.
   *
   * @return A <code>Hashtable</code> with the machine conf parameters for the specified CDI device.
   */
  public Hashtable<String, String> getConf(DEV_TDevice device) throws Exception
  {
    verifyInitializedState();

    Hashtable<String, String> conf = sDeviceToConf.get(device.getId());
    if (conf == null)
    {
      conf = mDevicesProxy.listConfCDI(device.getId2());
      sDeviceToConf.put(device.getId(), conf);
    }
    return conf;
  }

  /**
   * <p>Returns an RcValue, cached if possible.</p>
   *
   * @param device The device whose machine conf is needed.
   * @param name The name of the conf item (e.g. INIDRUM_ULTIMATE)
   *
   * @return The conf value (e.g. the path to the file) or <code>null</code> if the the property is not available.
   */
  public String getRcValue(DEV_TDevice device, String name) throws Exception
  {
    verifyInitializedState();

    Object val = getRcValueHash(device, name).get("VAL");
    // Returns null when VAL is absent; any other value is converted with String.valueOf.
    return val != null ? String.valueOf(val) : null;
  }

  /**
   * <p>Returns an RcValue, cached if possible.</p>
   *
   * @param device The device whose machine conf is needed.
   * @param name The conf enum name (e.g. MA_ERcName.INIDRUM)
   *
   * @return The conf value (e.g. the path to the file) or <code>null</code> if the the property is not available.
   */
  public String getRcValue(DEV_TDevice device, MA_ERcName name) throws Exception
  {
    // The enum constant name is used as the rc name.
    return getRcValue(device, name.name());
  }

  DEV_TProxy getDevicesProxy()
  {
    return mDevicesProxy;
  }

  /**
   * <p>Returns a matching plate frame from the given list of PlateFrames.</p>
   *
   * <p>
   * A frame whose device or drum is <code>null</code> or empty matches any device or drum.
   * The first matching frame is returned.
   * </p>
   *
   * @param device The requested device.
   * @param drumName The name of the requested drum.
   * @param plateFrames The list where the frame will be searched.
   *
   * @return double[]
   *            An array that contains the frame in the format {top, left, bottom, right}, or {0,0,0,0} if
   *            no frame is found.
   *
   */
  public static double[] getPlateFrames(DEV_TDevice device, String drumName,
      List<?> plateFrames)
  {
    Map<?, ?> pf;
    String pDevice;
    String pDrum;
    Double pTop;
    Double pLeft;
    Double pBottom;
    Double pRight;

    if (plateFrames != null)
    {
      for (int i = 0; i < plateFrames.size(); i++)
      {
        pf = (Map<?, ?>) plateFrames.get(i);
        pDevice = (String) pf.get("Device");

        // A null or empty Device or Drum acts as a wildcard. The first matching entry wins, so
        // more specific frames must come before general ones.
        if (pDevice == null || pDevice.isEmpty() || isEqualDevice(pDevice, device))
        {
          pDrum = (String) pf.get("Drum");

          if (pDrum == null || pDrum.isEmpty() || pDrum.equals(drumName))
          {
            pTop = (Double) pf.get("Top");
            pLeft = (Double) pf.get("Left");
            pBottom = (Double) pf.get("Bottom");
            pRight = (Double) pf.get("Right");

            // Missing coordinates default to 0. For example, {Top=5.0} gives {5.0, 0.0, 0.0, 0.0}.
            return new double[]{
              (pTop == null ? 0.0d : pTop.doubleValue()),
              (pLeft == null ? 0.0d : pLeft.doubleValue()),
              (pBottom == null ? 0.0d : pBottom.doubleValue()),
              (pRight == null ? 0.0d : pRight.doubleValue())
            };
          }
        }
      }
    }

    return new double[]{0.0d, 0.0d, 0.0d, 0.0d};
  }
  
  /**
   * This works the same as the array variant but also matches MQName, with the same wildcard rule,
   * and returns an MA_TFrame. A missing ExposeRight is treated as false.
   */
  public static MA_TFrame getPlateFrames(DEV_TDevice device, String drumName, String mqName, List<?> plateFrames)
  {
    Map<?, ?> pf;
    String pDevice;
    String pDrum;
    String pMqName;
    Double pTop;
    Double pLeft;
    Double pBottom;
    Double pRight;
    Boolean pExposeRight;

    if (plateFrames != null)
    {
      for (int i = 0; i < plateFrames.size(); i++)
      {
        pf = (Map<?, ?>) plateFrames.get(i);
        pDevice = (String) pf.get("Device");

        if (pDevice == null || pDevice.isEmpty() || isEqualDevice(pDevice, device))
        {
          pDrum = (String) pf.get("Drum");

          if (pDrum == null || pDrum.isEmpty() || pDrum.equals(drumName))
          {
            pMqName = (String) pf.get("MQName");
           
            if (pMqName == null || pMqName.isEmpty() || pMqName.equals(mqName))
            {
              pTop = (Double) pf.get("Top");
              pLeft = (Double) pf.get("Left");
              pBottom = (Double) pf.get("Bottom");
              pRight = (Double) pf.get("Right");
              pExposeRight = (Boolean) pf.get("ExposeRight");
  
              return new MA_TFrame(
                (pTop == null ? 0.0d : pTop.doubleValue()),
                (pLeft == null ? 0.0d : pLeft.doubleValue()),
                (pBottom == null ? 0.0d : pBottom.doubleValue()),
                (pRight == null ? 0.0d : pRight.doubleValue()),
                (pExposeRight == null ? false : pExposeRight.booleanValue()));
            }
          }
        }
      }
    }

    // Used when nothing matches or the list is null.
    return MA_TFrame.getFrame(0.0d);
  }

  public static boolean isEqualDevice(String devicePar, DEV_TDevice device)
  {
    // Matches either the device name or its ID.
    if (!devicePar.equals(device.getName()) && !devicePar.equals(device.getId()))
    {
      return false;
    }

    return true;
  }

  public static boolean isImagingTechnologyAvailable(MA_EImagingTechnology imaging, Map<String, String> plateInfo)
  {
    String workFlows = plateInfo.get("workflows");
    if (workFlows != null)
    {
      String[] workFlowItens = workFlows.split(",");
      for (String imgId : workFlowItens)
      {
        try
        {
          // Each list item is compared with the enum ordinal, so reordering MA_EImagingTechnology
          // changes which technologies match. For example, "0,3" matches ordinals 0 and 3. Items
          // that do not parse, such as " 3" with a leading space, are skipped.
          if (Integer.parseInt(imgId) == imaging.ordinal())
          {
            return true;
          }
        }
        catch (NumberFormatException ignored)
        {
          // skip items that are not numbers
        }
      }
      // When the workflows key is present it alone decides the result; the flags and uvm values
      // are not consulted even if nothing matched.
      return false;
    }
    return new PlateInfoWrapper(plateInfo).isImagingTechnologyAvailable(imaging);
  }

  public static String validatePlateType(Map<String, String> plateType, MA_EImagingTechnology imgType)
  {
    // The brand and family check comes first, so a type missing both brand and base reports
    // MISSINGBRANDORFAMILY.
    if (MA_EImagingTechnology.PIXEL_PLUS == imgType || MA_EImagingTechnology.FULL_HD == imgType || MA_EImagingTechnology.XPS_CRYSTAL_UV == imgType)
    {
      String brand = plateType.get("brand");
      String family = plateType.get("family");
      if ((brand == null || brand.isEmpty()) || (family == null || family.isEmpty()))
      {
        return "MISSINGBRANDORFAMILY";
      }
    }
    if (imgType.isXpsUv())
    {
      String base = plateType.get("base");
      if (base == null || base.isEmpty())
      {
        return "MISSINGBASE";
      }
    }

    return "VALID";
  }

  /**
   * Returns whether the specified resolution is available or not in the specified Device
   *
   * @param MAresolution - the resolution to check
   * @param device - the device which printing to
   * @return true when the resolution is available, false otherwise
   */
  public static boolean isResolutionAvailable(double MAresolution, DEV_TDevice device)
  {
    String strMinRes = (String) device.getPropertiesEx().get("MIN_RES");
    String strMaxRes = (String) device.getPropertiesEx().get("MAX_RES");

    // Missing or non-numeric MIN_RES or MAX_RES throws. Both bounds are inclusive.
    double dMinRes = Double.parseDouble(strMinRes);
    double dMaxRes = Double.parseDouble(strMaxRes);

    return (MAresolution >= dMinRes) && (MAresolution <= dMaxRes);
  }

  /**
   * <p>Gets the minimum and maximum resolution that is available in the case of printing with a specific speed.</p>
   *
   * @param device The device for which the information needs to be retrieved.
   *
   * @return A <code>double[]</code> containing the min (index == 0) and max (index == 1) resolution.
   * @throws Exception if the information could not be retrieved from the device
   */
  public double[] getMinMaxResolutionForSpeed(DEV_TDevice device) throws Exception
  {
    double[] minMaxRes = null;

    String minValueStr = getRcValue(device, MA_ERcName.UI_MINRES_SPEED);
    String maxValueStr = getRcValue(device, MA_ERcName.UI_MAXRES_SPEED);

    // getRcValue returns null when VAL is absent, and parsing null throws, so missing rc values
    // surface as an exception.
    double minResForSpeed = Double.parseDouble(minValueStr);
    double maxResForSpeed = Double.parseDouble(maxValueStr);

    minMaxRes = new double[] {minResForSpeed, maxResForSpeed};
    return minMaxRes;
  }

  /**
   * Returns whether the specified resolution is available or not in the specified Device
   *
   * @param MAresolution - the resolution to check
   * @param device - the device which printing to
   * @return true when the resolution is available, false otherwise
   * @throws Exception if the information could not be retrieved from the device.
   */
  public boolean isResolutionAvailableForSpeed(double MAresolution, DEV_TDevice device) throws Exception
  {
    double[] minMaxRes = getMinMaxResolutionForSpeed(device);
    // Both bounds are inclusive.
    boolean bReturn = MAresolution >= minMaxRes[0] && MAresolution <= minMaxRes[1];
    return bReturn;
  }

  /**
   * @return true when the machine info enables the HD flexo or Full HD flexo license
   */
  public static boolean hasHDLicense(Hashtable<String, String> machInf)
  {
    if (machInf == null)
    {
      return false;
    }

    // Check the license for HD Flexo.
    String strHDFlexo    = machInf.get("PI_HDFLEXO");
    String strFullHDFlexo = machInf.get("PI_FULLHDFLEXO");
    if ("Enabled".equals(strHDFlexo) || "Enabled".equals(strFullHDFlexo))
    {
      return true;
    }

    return false;
  }

  /**
   * @return true when flag 0x4 or 0x40 is set in the FLAGS of the drum
   */
  public static boolean isUnsupportedDrum(Hashtable<String, String> drum)
  {
    // Integer.decode accepts "0x" or "#" hex and leading-zero octal as well as decimal. For
    // example, "0x40" gives 64, so this returns true, while "3" returns false. A missing FLAGS
    // entry throws.
    int flags = Integer.decode(drum.get("FLAGS"));
    if (((flags & 4) > 0) || ((flags & 0x40) > 0))
    {
      return true;
    }

    return false;
  }

  /**
   * <p>Creates a document containing device specific information about a specific TIFF device.</p>
   *
   * @param device The requested device.
   *
   * @throws java.lang.Exception In case the document could not be created.
   *
   * @return The requested TIFF device information as a <code>Document</code>.
   */
  public static Document createTIFFDeviceInformationDocument(DEV_TDevice device) throws Exception
  {
    final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document doc = builder.newDocument();

    Element elem = doc.createElement("TiffDevice");
    doc.appendChild(elem);

    Element nameDevice = doc.createElement("DeviceName");
    nameDevice.appendChild(doc.createTextNode(device.getName()));
    elem.appendChild(nameDevice);

    Element width = doc.createElement("Width");
    width.appendChild(doc.createTextNode(String.valueOf(device.getProperties().get("ImageWidth"))));
    elem.appendChild(width);

    Element height = doc.createElement("Height");
    height.appendChild(doc.createTextNode(String.valueOf(device.getProperties().get("ImageHeight"))));
    elem.appendChild(height);

    String cmp = (String)device.getProperties().get("Compression");
    int compression = convertCompression(cmp);
    Element compValue = doc.createElement("Compression");
    compValue.appendChild(doc.createTextNode(String.valueOf(compression)));
    elem.appendChild(compValue);

    Element aboTempDir = doc.createElement("OutputPath");
    aboTempDir.appendChild(doc.createTextNode(" ")); // no output path is passed
    elem.appendChild(aboTempDir);

    Element blackWhiteValue = doc.createElement("NegativeBackground");
    blackWhiteValue.appendChild(doc.createTextNode(Boolean.TRUE.equals(device.getProperties().get("Negative")) ? "1" : "0"));
    elem.appendChild(blackWhiteValue);

    Element mirrorValue = doc.createElement("Mirror");
    mirrorValue.appendChild(doc.createTextNode(Boolean.TRUE.equals(device.getProperties().get("Mirror")) ? "1" : "0"));
    elem.appendChild(mirrorValue);

    String printMethod = (String)device.getProperties().get("PrintingMethod");
    // An empty value is written as a single space, so the element always carries text.
    if ((printMethod == null) || printMethod.isEmpty())
    {
      printMethod = " ";
    }
    Element printMethodElem = doc.createElement("PrintMethod");
    printMethodElem.appendChild(doc.createTextNode(printMethod));
    elem.appendChild(printMethodElem);

    return doc;
  }

  public static int convertCompression(String compression)
  {
    int idx = Arrays.asList(DEV_IIF.sTIFFCompressions).indexOf(compression);
    // Unknown or null names fall back to index 2 of DEV_IIF.sTIFFCompressions.
    return idx >= 0 ? idx : 2;
  }

  /**
   * Clears the cache related to a registered device.
   * @param ip The ip of the device.
   */
  public static void clearCache(String ip)
  {
    String toBeCleared = null;

    // find the device matching this ip and clear all known information related to it
    for (Map.Entry<String, DEV_TDevice> entry : sIdToDevice.entrySet())
    {
      if (entry.getValue().ipComplies(ip))
      {
        toBeCleared = entry.getKey();
        break;
      }
    }
    if (toBeCleared != null)
    {
      sDeviceToPlateTypes.remove(toBeCleared);
      sDeviceToDrums.remove(toBeCleared);
      sDeviceToCDIVersion.remove(toBeCleared);
      sDeviceToGlobalPar.remove(toBeCleared);
      sDeviceToPower.remove(toBeCleared);
      sDeviceToMachInf.remove(toBeCleared);
      sDeviceToProperties.remove(toBeCleared);
      sDeviceToConf.remove(toBeCleared);
      sDeviceToRcValues.remove(toBeCleared);

      sDeviceToModList.remove(toBeCleared);
      sModListNotSupported.remove(toBeCleared);
      Iterator<String> it = sDeviceToCDIFile.keySet().iterator();
      while (it.hasNext())
      {
        // The file cache keys are "<id>/<path>", so they are removed by prefix match on the device
        // ID.
        if (it.next().startsWith(toBeCleared))
        {
          it.remove();
        }
      }
    }
  }

  public DEV_TDevice[] getCdiDevices()
  {
    verifyInitializedState();
    // Returns a new array, so changes to it do not affect this context.
    return mDevices.toArray(new DEV_TDevice[mDevices.size()]);
  }

  /**
   * Every public method that uses the device lists or caches passes through here, so calling them
   * before initialize throws IllegalStateException.
   */
  private void verifyInitializedState()
  {
    if (!mInitialized)
    {
      throw new IllegalStateException("Device context not initialized");
    }
  }

  private Vector<DEV_TDevice> getOnlineDevices()
  {
    Vector<DEV_TDevice> devices = new Vector<DEV_TDevice>(mDevices.size());
    for (DEV_TDevice device : mDevices)
    {
      if (isDeviceOnline(device))
      {
        devices.add(device);
      }
    }

    return devices;
  }

  public static boolean isDeviceOnline(DEV_TDevice device)
  {
    // Null-safe: a device without extended properties counts as offline.
    return device != null && device.getPropertiesEx() != null && "ONLINE".equals(device.getPropertiesEx().get("State"));
  }

  public static boolean isNegativeBackgroundTIFFDevice(DEV_TDevice device)
  {
    boolean isNegativeBackgroundTIFF = false;
    // Only TIFF devices can report a negative background.
    if("TIFF".equals(device.getCategory()) && device.getProperties() != null)
    {
      isNegativeBackgroundTIFF = Boolean.TRUE.equals(device.getProperties().get("Negative"));
    }

    return isNegativeBackgroundTIFF;
  }

  /**
   * Produces one candidate per device: the CDI named on the size, or else every supporting device.
   * Each candidate gets a drum and any positive width and height.
   */
  private List<Map<String, Object>> expandSize(String sourcePlateType, Map<String, Object> definedSize)
  {
    List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();

    String cdiId   = (String)definedSize.get("CDI");
    String drumName = (String)definedSize.get("Drum");
    Double  width   = (Double)definedSize.get("Width");
    Double  height  = (Double)definedSize.get("Height");

    // look for each device/drum compatible with this size
    if (cdiId != null && !cdiId.isEmpty())
    {
      // use device defined on the size
      Map<String, Object> candidate = new HashMap<String, Object>();
      candidate.put("CDI", cdiId);
      candidates.add(candidate);
    }
    else
    {
      // find device based on source plate type support and defined drum name
      DEV_TDevice[] devices = getSupportingDevices(sourcePlateType, drumName);
      for (DEV_TDevice device : devices)
      {
        Map<String, Object> candidate = new HashMap<String, Object>();
        candidate.put("CDI", device.getId());
        candidates.add(candidate);
      }
    }

    // add information about device/drum to candidates
    List<Map<String, Object>> expandedSizes = new ArrayList<Map<String, Object>>(candidates.size());
    for (Map<String, Object> candidate : candidates)
    {
      // The CDI named on a size may not be registered; such a candidate is dropped silently.
      DEV_TDevice candidateDevice = getDevice((String)candidate.get("CDI"));
      if (candidateDevice == null)
      {
        continue;
      }

      // use the drum name of the size if given, otherwise the drum installed on a CDI device
      if (drumName != null && !drumName.isEmpty())
      {
        candidate.put("Drum", drumName);
      }
      else if ("CDI".equals(candidateDevice.getCategory()))
      {
        try
        {
          Hashtable<String,String> drum = getDrum(candidateDevice);
          // If no installed drum is found, reading NAME throws and is caught below, so the
          // candidate is dropped just like on a CDID failure.
          candidate.put("Drum", drum.get("NAME"));
        }
        catch (Exception e)
        {
          mLogger.error("Failed to determine installed drum of " + candidateDevice.getName() + " (IP=" + candidateDevice.getId2() + ")", e);
          continue;
        }
      }

      // add the size to the candidate, if given
      if (width != null && width > 0)
      {
        candidate.put("Width", width);
      }
      if (height != null && height > 0)
      {
        candidate.put("Height", height);
      }

      expandedSizes.add(candidate);
    }
    return expandedSizes;
  }

  private DEV_TDevice[] getSupportingDevices(String sourcePlateType, String optionalDrumName)
  {
    ArrayList<DEV_TDevice> supportingDevices = new ArrayList<DEV_TDevice>();
    // Only online CDI devices are checked. A device counts as online only when its extended
    // properties were loaded and report ONLINE, so after initialize(false) no CDI device
    // qualifies.
    for (DEV_TDevice device : getOnlineDevices())
    {
      boolean supportsSourcePlateType = false;
      try
      {
        for (Hashtable<String, String> plateType : getPlateTypes(device))
        {
          if (sourcePlateType.equals(plateType.get("NAME")))
          {
            supportsSourcePlateType = true;
            break;
          }
        }
      }
      catch (Exception e)
      {
        // A device whose plate types cannot be read is skipped, so one unreachable CDI does not
        // stop the whole expansion.
        mLogger.error("Failed to determine if CDI " + device.getName() + " (IP=" + device.getId2() + ") supports plate type " + sourcePlateType, e);
        continue;
      }

      // if a drum is specified, the CDI device must also support it
      if (optionalDrumName != null && !optionalDrumName.isEmpty())
      {
        boolean supportsDrum = false;
        try
        {
          for (Hashtable<String, String> drum : getDrums(device))
          {
            if (optionalDrumName.equals(drum.get("NAME")))
            {
              supportsDrum = true;
              break;
            }
          }
        }
        catch (Exception e)
        {
          mLogger.error("Failed to determine if CDI " + device.getName() + " (IP=" + device.getId2() + ") supports drum " + optionalDrumName, e);
          continue;
        }
        // With a drum name given, both the plate type and the drum must be supported.
        if (supportsSourcePlateType && supportsDrum)
        {
          supportingDevices.add(device);
        }
      }
      else if (supportsSourcePlateType)
      {
        supportingDevices.add(device);
      }
    }

    // TIFF devices are added without any plate type or drum check.
    for (DEV_TDevice device: mTiffDevices)
    {
      supportingDevices.add(device);
    }

    return supportingDevices.toArray(new DEV_TDevice[supportingDevices.size()]);
  }

  private Hashtable<String, String> getProperties(DEV_TDevice device) throws Exception
  {
    Hashtable<String, String> deviceProperties = sDeviceToProperties.get(device.getId());
    if(deviceProperties == null)
    {
      deviceProperties = mDevicesProxy.getCDIProperties(device.getId2());
      sDeviceToProperties.put(device.getId(), deviceProperties);
    }
    return deviceProperties;
  }

  private Vector<Hashtable<String, String>> getPlateTypes(DEV_TDevice device) throws Exception
  {
    Vector<Hashtable<String, String>> plateTypes = sDeviceToPlateTypes.get(device.getId());
    if(plateTypes == null)
    {
      plateTypes = mDevicesProxy.listPlateTypesCDI(device.getId2());
      sDeviceToPlateTypes.put(device.getId(), plateTypes);
    }
    return plateTypes;
  }

  private Vector<Hashtable<String, String>> getDrums(DEV_TDevice device) throws Exception
  {
    Vector<Hashtable<String, String>> drums = sDeviceToDrums.get(device.getId());
    if(drums == null)
    {
      drums = mDevicesProxy.listDrumsCDI(device.getId2());
      sDeviceToDrums.put(device.getId(), drums);
    }
    return drums;
  }

  private Hashtable<String, Object> getCDIVersion(DEV_TDevice device) throws Exception
  {
    Hashtable<String, Object> cdiVersion = sDeviceToCDIVersion.get(device.getId());
    if(cdiVersion == null)
    {
      try
      {
        cdiVersion = mDevicesProxy.getCdiVersionCDI(device.getId2());
      }
      catch (SocketTimeoutException e)
      {
        // the device failed to respond in time; log the warning and fall back to the version in the device properties
        mLogger.warn("Failed to get version info of " + device.getName() + " (IP=" + device.getId2() + ")", e);
        mLogger.warn("Falling back to Grapholas version " + device.getPropertiesEx().get("GRAPHOLAS") + " found in device properties");

        cdiVersion = new Hashtable<String, Object>();
        cdiVersion.put("GRAPHOLAS", device.getPropertiesEx().get("GRAPHOLAS"));
      }


      // The fallback table is cached like a real answer, so later calls for this device do not ask
      // the CDID again until clearCache runs.
      sDeviceToCDIVersion.put(device.getId(), cdiVersion);
    }
    return cdiVersion;
  }

  private Hashtable<String, Object> getGlobalPar(DEV_TDevice device) throws Exception
  {
    Hashtable<String, Object> globalPar = sDeviceToGlobalPar.get(device.getId());
    if(globalPar == null)
    {
      globalPar = mDevicesProxy.getGlobalParCDI(device.getId2());
      sDeviceToGlobalPar.put(device.getId(), globalPar);
    }
    return globalPar;
  }

  private Vector<Hashtable<String, Object>> getPower(DEV_TDevice device) throws Exception
  {
    Vector<Hashtable<String, Object>> power = sDeviceToPower.get(device.getId());
    if(power == null)
    {
      power = mDevicesProxy.getPowerCDI(device.getId2());
      sDeviceToPower.put(device.getId(), power);
    }
    return power;
  }

  public Hashtable<String, Object> getMachInf(DEV_TDevice device) throws Exception
  {
    Hashtable<String, Object> machInf = sDeviceToMachInf.get(device.getId());
    if(machInf == null)
    {
      machInf = mDevicesProxy.getMachInfCDI(device.getId2());
      sDeviceToMachInf.put(device.getId(), machInf);
    }
    return machInf;
  }

  private Vector<Hashtable<String, Object>> getRcValues(DEV_TDevice device, String[] rcNames)
  {
    Vector<Hashtable<String, Object>> rcValues = new Vector<Hashtable<String, Object>>(rcNames.length);
    for (String rcName: rcNames)
    {
      try
      {
        // A failing rc name is logged and left out of the result entirely, so it produces no
        // element at all. This differs from a value without VAL, which is written as NOTDEF.
        rcValues.add(getRcValueHash(device, rcName));
      }
      catch (Exception e)
      {
        mLogger.warn("Failed to get the value of configuration parameter " + rcName + " on " + device.getName() + " (IP=" + device.getId2() + ")");
      }
    }
    return rcValues;
  }

  /**
   * Linear search by NAME in the list of values cached for this device.
   */
  private Hashtable<String, Object> getRcValueFromCache(DEV_TDevice device, String rcName)
  {
    Vector<Hashtable<String, Object>> rcValues = sDeviceToRcValues.get(device.getId());
    if (rcValues == null)
    {
      return null;
    }

    synchronized (rcValues)
    {
      for (Hashtable<String, Object> rcValue: rcValues)
      {
        if (rcName.equals(rcValue.get("NAME")))
        {
          return rcValue;
        }
      }
    }

    return null;
  }

  private Hashtable<String, Object> getRcValueHash(DEV_TDevice device, String rcName) throws Exception
  {
    Hashtable<String, Object> rcValue = getRcValueFromCache(device, rcName);
    if (rcValue == null)
    {
      rcValue = mDevicesProxy.getRcValueCDI(device.getId2(), rcName);
      // add the NAME label so the value can be found in the cache by name
      rcValue.put("NAME", rcName);

      Vector<Hashtable<String, Object>> rcValues = sDeviceToRcValues.get(device.getId());
      if (rcValues == null)
      {
        rcValues = new Vector<Hashtable<String, Object>>();
        sDeviceToRcValues.put(device.getId(), rcValues);
      }
      rcValues.add(rcValue);
    }
    return rcValue;
  }

  /**
   * Returns null both for devices already known to lack the command and on the call that first
   * detects it.
   */
  private Vector<Hashtable<String, Object>> getModList(DEV_TDevice device) throws Exception
  {
    // returns null for devices that do not support CMD_CDIMODLIST
    if (sModListNotSupported.contains(device.getId()))
    {
      return null;
    }

    Vector<Hashtable<String, Object>> modList = sDeviceToModList.get(device.getId());
    if (modList == null)
    {
      try
      {
        // Cached only on success, so a rethrown error is retried on the next call.
        modList = mDevicesProxy.listModListCDI(device.getId2());
        sDeviceToModList.put(device.getId(), modList);
      }
      catch (BG_EException e)
      {
        String errorStr = e.GetMessage();
        // Only error 213 marks the device as not supporting the command. That mark is remembered,
        // so it is never asked again until clearCache, and this call returns null. Any other
        // BG_EException is rethrown and nothing is cached.
        if (errorStr != null && errorStr.contains("CDID-Error: 213"))
        {
          mLogger.warn("CMD_CDIMODLIST is not supported; " + device.getName() + " (IP=" + device.getId2() + ") is probably a simulator");
          sModListNotSupported.add(device.getId());
        }
        else
        {
          throw e;
        }
      }
    }
    return modList;
  }

  /**
   * Parses plate type values into numbers once. Missing or unparsable entries become 0, or -1 for
   * the XPS UID.
   */
  private static final class PlateInfoWrapper
  {
    private final int mFlags;
    private final double mUvmE;
    private final double mUvmT;
    private final double mUvm1E;
    private final double mUvm1T;
    private final double mUvm1N;
    private final double mUvm2E;
    private final double mUvm2T;
    private final double mUvm2N;
    private final double mUvm3E;
    private final double mUvm3T;
    private final double mUvm4E;
    private final double mUvm4T;
    private final double mUvm4N;
    private final XpsUvInfoWrapper mXpsUvInfo;

    public PlateInfoWrapper(Map<String, String> plateInfoMap)
    {
        mFlags = parseInt(plateInfoMap.get("flags"), 0);
        mUvmE = parseDouble(plateInfoMap.get("uvm_e"), 0.0d);
        mUvmT = parseDouble(plateInfoMap.get("uvm_t"), 0.0d);
        mUvm1E = parseDouble(plateInfoMap.get("uvm1_e"), 0.0d);
        mUvm1T = parseDouble(plateInfoMap.get("uvm1_t"), 0.0d);
        mUvm1N = parseDouble(plateInfoMap.get("uvm1_n"), 0.0d);
        mUvm2E = parseDouble(plateInfoMap.get("uvm".concat("2_e")), 0.0d);
        mUvm2T = parseDouble(plateInfoMap.get("uvm".concat("2_t")), 0.0d);
        mUvm2N = parseDouble(plateInfoMap.get("uvm".concat("2_n")), 0.0d);
        mUvm3E = parseDouble(plateInfoMap.get("uvm".concat("3_e")), 0.0d);
        mUvm3T = parseDouble(plateInfoMap.get("uvm".concat("3_t")), 0.0d);
        mUvm4E = parseDouble(plateInfoMap.get("uvm".concat("4_e")), 0.0d);
        mUvm4T = parseDouble(plateInfoMap.get("uvm".concat("4_t")), 0.0d);
        mUvm4N = parseDouble(plateInfoMap.get("uvm".concat("4_n")), 0.0d);
        mXpsUvInfo = new XpsUvInfoWrapper(plateInfoMap);
    }

    public boolean isImagingTechnologyAvailable(MA_EImagingTechnology imaging)
    {
      if (MA_EImagingTechnology.STANDARD == imaging) // Available for plate types with no flags or with flag 0x08
      {
        if ((mFlags == 0) || ((mFlags & 0x08) > 0))
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.PIXEL_PLUS == imaging) // Available for plate types with flag 0x02
      {
        if ((mFlags & 0x02) > 0)
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.ROUND_TOP == imaging) // Available for plate types with uvm_e, uvm_t > 0 & flag 0x10 not set
      {
        if (hasRoundUV())
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.FULL_HD == imaging)  // Available for plate types with uvm1_e, uvm1_t and uvm1_n > 0 & flag 0x20 not set
      {
        if (mUvm1E > 0 && mUvm1T > 0 && mUvm1N > 0 && (mFlags & 0x20) == 0)
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.FLAT_TOP == imaging)  // Available for plate types with uvm2_e, uvm2_t and uvm2_n > 0 & flag 0x80 not set
      {
        if (mUvm2E > 0 && mUvm2T > 0 && mUvm2N > 0 && (mFlags & 0x80) == 0)
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.HD_LETTERPRESS == imaging)  // Available for plate types with uvm3_e, uvm3_t > 0 & flag 0x04 not set
      {
        if (mUvm3E > 0 && mUvm3T > 0  && (mFlags & 0x04) == 0)
        {
          return true;
        }
      }
      else if(MA_EImagingTechnology.XPS_CRYSTAL_UV == imaging)
      {
        if (hasXpsUv())
        {
          return true;
        }
      }
      else if(MA_EImagingTechnology.SPEED == imaging)
      {
        if (hasOptics100())
        {
          return true;
        }
      }
      else if(MA_EImagingTechnology.SPEED_UV == imaging)
      {
        if (hasOptics100() && hasRoundUV())
        {
          return true;
        }
      }
      else if(MA_EImagingTechnology.SPEED_XPS == imaging)
      {
        if (hasOptics100() && hasXpsUv())
        {
          return true;
        }
      }
      else if (MA_EImagingTechnology.STANDARD_XPS == imaging)
      {
        // This has the same flag rule as STANDARD, and an XPS UV entry is also required.
        if ((mFlags == 0) || ((mFlags & 0x08) > 0))
        {
          if (hasXpsUv())
          {
            return true;
          }
        }
      }
      else if(MA_EImagingTechnology.QUARTZ_PIXEL_PLUS == imaging)
      {
        // This returns directly because bit 0x0800 alone decides.
        return hasQuartzPixelPlus();
      }
      else if(MA_EImagingTechnology.QUARTZ_PIXEL_PLUS_XPS == imaging)
      {
        return hasQuartzPixelPlus() && hasXpsUv();
      }
      return false;
    }

    private boolean hasRoundUV()
    {
      return mUvmE > 0 && mUvmT > 0 && (mFlags & 0x10) == 0;
    }

    private boolean hasXpsUv()
    {
      // A positive uvm4_e is enough; otherwise a UID parsed from the xpsuv entry must be 0 or
      // more. For example, "UID=0;NAME=x" counts as available, while a missing or unparsable UID
      // gives -1 and does not.
      return mUvm4E > 0 || mXpsUvInfo.mUid >= 0;
    }

    private boolean hasOptics100()
    {
      return (mFlags & 0x100) > 0;
    }

    private boolean hasQuartzPixelPlus()
    {
      return (mFlags & 0x0800) > 0;
    }

    /**
     * Unparsable or empty input silently yields the default, so a malformed flags value behaves
     * like 0.
     */
    private static int parseInt(String value, int defaultValue)
    {
      if(value != null && !value.isEmpty())
        try
        {
          return Integer.parseInt(value);
        }
        catch(Exception ignored)
        {
        }
      return defaultValue;
    }

    private static double parseDouble(String value, double defaultValue)
    {
      if(value != null && !value.isEmpty())
        try
        {
          return Double.parseDouble(value);
        }
        catch(Exception ignored)
        {
        }
      return defaultValue;
    }

    private static final class XpsUvInfoWrapper
    {
      private final int mUid;
      private final String mName;
      private final String mBase;
      private final String mState;
      private final double mThickness;

      public XpsUvInfoWrapper(Map<String, String> plateInfoMap)
      {
        String xpsUvStr = plateInfoMap.get("xpsuv");
        if(xpsUvStr == null)
          xpsUvStr = "";
        Map<String, String> xpsUvMap = toXpsUvInfoMap(xpsUvStr);
        mUid = parseInt(xpsUvMap.get("UID"), -1);
        mName = xpsUvMap.get("NAME");
        mBase = xpsUvMap.get("base");
        mState = xpsUvMap.get("STATE");
        mThickness = parseDouble(xpsUvMap.get("thickness"), 0.0);
      }

      private static Map<String, String> toXpsUvInfoMap(String xpsUvStr)
      {
        Map<String, String> xpsUvMap = new HashMap<String, String>();
        // Entries are split on ";" and at the first "=", so values may themselves contain "=".
        // Entries without "=" are ignored, a repeated key keeps its last value, and keys are
        // case-sensitive.
        String xpsUvStrings[] = xpsUvStr.split(";");
        for(String xpsUvEntry : xpsUvStrings)
        {
          int equalsIdx = xpsUvEntry.indexOf("=");
          if(equalsIdx >= 0)
            xpsUvMap.put(xpsUvEntry.substring(0, equalsIdx), xpsUvEntry.substring(equalsIdx + 1));
        }

        return xpsUvMap;
      }
    }
  }

  /**
   * Messages go to stdout, while printStackTrace writes to stderr. The two-argument methods need a
   * non-null Throwable.
   */
  private static class StandardOutLogger implements MA_ILogger
  {
    public void error(String msg, Throwable t)
    {
      System.out.println("Error - " + msg);
      t.printStackTrace();
    }

    public void warn(String msg, Throwable t)
    {
      System.out.println("Warning - " + msg);
      t.printStackTrace();
    }

    public void warn(String msg)
    {
      System.out.println("Warning - " + msg);
    }
  }
}
