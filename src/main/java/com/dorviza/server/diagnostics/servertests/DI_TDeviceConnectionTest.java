/*
 * Checks that a configured device can be reached over the network and reports the outcome as a
 * localized result. The constructor stores the device settings and passes the network-test base an
 * identifier built from name, host and port, plus a localized name and description, with no child
 * tests. execute first picks a localized label for the device from its class and type. It then
 * validates host and port, and only when both are usable calls the inherited testConnection with a
 * builder preset to OK. The status that call leaves on the builder decides which localized message
 * is attached before the result is built.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.text.NumberFormat;
import java.util.Locale;

public class DI_TDeviceConnectionTest extends DI_TNetworkTest {

    /** The name of the device */
    private String iDeviceName;
    /** The device type */
    private String iDeviceType;
    /** The device class */
    private String iDeviceClass;
    /** The host of the device */
    private String iDeviceHost;
    /** The port of the device */
    private int iDevicePort;

    /**
     * Constructs a new device connection test.
     * @param testSuite the test suite that runs this test.
     * @param parentId the identifier of the parent test.
     * @param deviceName the name of the device.
     * @param deviceType the device type.
     * @param deviceClass the device class.
     * @param deviceHost the host of the device.
     * @param devicePort the port of the device.
     */
    public DI_TDeviceConnectionTest(final DI_ITestSuite testSuite, final String parentId, final String deviceName, final String deviceType, final String deviceClass, final String deviceHost, final int devicePort) {
        // The identifier joins name, host and port, so a device "P1" on "srv" port 9100 becomes
        // "DeviceConnection-P1-srv-9100"; two entries that differ only in type or class get the
        // same identifier.
        super("DeviceConnection-" + deviceName + "-" + deviceHost + "-" + devicePort, new DI_TLocalizedString("servertests.name.DEVICE_CONNECTION", deviceName), new DI_TLocalizedString("servertests.desc.DEVICE_CONNECTION", deviceName), testSuite, new DI_ITest[] {}, parentId);
        iDeviceName = deviceName;
        iDeviceType = deviceType;
        iDeviceClass = deviceClass;
        iDeviceHost = deviceHost;
        iDevicePort = devicePort;
    }

    /**
     * Executes the device connection test and returns the result.
     * @return the test result to report to the caller.
     */
    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        // Any class not matched below keeps this generic label; the comparisons are exact and
        // case-sensitive, and a null class also falls through to it.
        DI_TLocalizedString deviceType = new DI_TLocalizedString("servertests.device_type_device");
        if ("ImagingAE".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_imagingdevice");
        }
        else if ("Digital Press".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_digitalpress");
        }
        else if ("CDI".equals(iDeviceClass)) {
            // Within the CDI class only the type "CDI" gets its own label; every other type,
            // including null, shares the label used for the long list of output classes below.
            if ("CDI".equals(iDeviceType)) {
                deviceType = new DI_TLocalizedString("servertests.device_type_cdi");
            }
            else {
                deviceType = new DI_TLocalizedString("servertests.device_type_flexrip");
            }
        }
        else if ("Proofer Output".equals(iDeviceClass) || "ScreenedOutput".equals(iDeviceClass) || "Approval".equals(iDeviceClass) || "MegaSetter".equals(iDeviceClass)
            || "BIModel1".equals(iDeviceClass) || "CDI Compact".equals(iDeviceClass) || "CDI Spark".equals(iDeviceClass) || "HP Indigo 4500".equals(iDeviceClass) || "DCS-Output-Screened".equals(iDeviceClass)
            || "DCS-Output-UnScreened".equals(iDeviceClass) || "PDF-Output-Screened".equals(iDeviceClass) || "PDF-Output-UnScreened".equals(iDeviceClass) || "PS-Output-Screened".equals(iDeviceClass)
            || "PS-Output-UnScreened".equals(iDeviceClass) || "UnscreenedOutput".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_flexrip");
        }
        else if ("AE".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_ae");
        }
        else if ("Nexus".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_nexus");
        }
        else if ("Odystar".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_odystar");
        }
        else if ("Kongsberg Table".equals(iDeviceClass)) {
            deviceType = new DI_TLocalizedString("servertests.device_type_kongsberg");
        }

        // Host is checked before port, so a missing host with port 0 reports only the host
        // problem, and no connection is tried for either configuration error.
        if ((iDeviceHost == null) || iDeviceHost.isEmpty()) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.device_host_config", iDeviceName, deviceType));
        }
        else if (iDevicePort <= 0) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.device_port_config", iDeviceName, deviceType));
        }
        else {
            // The status is set to OK before the call so that, unless testConnection changes it,
            // the success message below is chosen.
            resultBuilder.setStatus(DI_IResult.Status.OK);
            testConnection(iDeviceHost, iDevicePort, resultBuilder);

            // An English integer format without grouping keeps the port as plain digits, so 8080
            // appears as "8080" rather than "8,080" in the messages.
            NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ENGLISH);
            nf.setGroupingUsed(false);

            // Any other status left by testConnection, such as a warning, keeps whatever details
            // the builder already holds.
            if (resultBuilder.getStatus() == DI_IResult.Status.ERROR) {
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.device_connect_failed", iDeviceName, deviceType, iDeviceHost, nf.format(iDevicePort)));
            }
            else if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.device_connect_ok", iDeviceName, deviceType, iDeviceHost, nf.format(iDevicePort)));
            }
        }

        return resultBuilder.toResult();
    }

}
