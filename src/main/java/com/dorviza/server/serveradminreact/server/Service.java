package com.dorviza.server.serveradminreact.server;

import java.util.Observable;

/**
 * A Windows Server Service based on JNI.
 */
public class Service extends Observable {

    /**
     * A ServiceStatus enum
     *
     */
    public enum ServiceStatus {

        /**
         * The native status code is mapped by position as code - 1, so code 1 is STOPPED and code
         * 7 is PAUSED. Reordering or inserting constants changes that mapping.
         */
        STOPPED,
        START_PENDING,
        STOP_PENDING,
        RUNNING,
    	CONTINUE_PENDING,
        PAUSE_PENDING,
        PAUSED

    }

    /**
     * Configuration of a service
     */
    public static class ServiceConfig {

        /**
         * A ServiceConfig Start Type enum
         */
        public enum StartType {

            SERVICE_AUTO_START,
            SERVICE_BOOT_START,
            SERVICE_DEMAND_START,
            SERVICE_DISABLED,
            SERVICE_SYSTEM_START
        };

        private final StartType iStartType;
        private final String iDisplayName;
        private final String iBinaryPath;
        private final String iServiceStartName;
        private final String iPassword;

        /**
         * Leaves the password null, unlike the public constructor.
         */
        private ServiceConfig(StartType aStartType, String aDisplayName, String aBinaryPath,
                String aServiceStartName) {

            this.iStartType = aStartType;
            this.iDisplayName = aDisplayName;
            this.iBinaryPath = aBinaryPath;
            this.iServiceStartName = aServiceStartName;
            this.iPassword = null;
        }

        /**
         * Constructs the configuration of a service
         *
         * @param aStartType
         *            the {@link StartType}
         * @param aDisplayName
         *            the name
         * @param aBinaryPath
         *            the path
         * @param aServiceStartName
         *            the userName
         * @param aPassword
         *            the password
         */
        public ServiceConfig(StartType aStartType, String aDisplayName, String aBinaryPath, String aServiceStartName,
                String aPassword) {

            this.iStartType = aStartType;
            this.iDisplayName = aDisplayName;
            this.iBinaryPath = aBinaryPath;
            this.iServiceStartName = aServiceStartName;
            this.iPassword = aPassword;
        }

        /**
         * @return the Service DisplayName
         */
        public String getDisplayName() {

            return this.iDisplayName;
        }

        /**
         * @return the Binary Path
         */
        public String getBinaryPath() {

            return this.iBinaryPath;
        }

        /**
         * @return the Name this Service is log on as
         */
        public String getServiceStartName() {

            return this.iServiceStartName;
        }

        /**
         * @return the {@link StartType}
         */
        public StartType getStartType() {

            return this.iStartType;
        }

        /**
         * Private and left out of toString, so the password never appears in the text form of a
         * configuration.
         */
        private String getPassword() {

            return this.iPassword;
        }

        @Override
        public String toString() {

            // The password is deliberately left out of this output.
            return "ServiceConfig [iStartType=" + this.iStartType + ", iDisplayName=" + this.iDisplayName + ", iBinaryPath="
                    + this.iBinaryPath + ", iServiceStartName=" + this.iServiceStartName + "]";
        }

    }

    /**
     * Exception thrown when a {@link Service} does not exist.
     */
    public static class ServiceDoesNotExistException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Creates an instance.
         *
         * @param aMessage
         *            the exception message
         */
        public ServiceDoesNotExistException(String aMessage) {

            super(aMessage);
        }
    }

    /**
     * A null host means the local computer, as set by the one-argument constructor.
     */
    private final String iName;
    private final String iHost;

    /**
     * Creates an instance of Service with a given name and the local Computer
     *
     * @param aName
     *            the service name.
     */
    public Service(String aName) {
        this(null, aName);
    }

    /**
     * Creates an instance of Service with a given name on a remote Computer
     *
     * @param aHost
     *            the host name
     * @param aName
     *            the service name.
     */
    public Service(String aHost, String aName) {
        this.iHost = aHost;
        this.iName = aName;
    }

    /**
     * @return the name of this {@link Service}
     */
    public String getName() {

        return this.iName;
    }

    /**
     * @return the host for this {@link Service}
     */
    public String getHost() {

        return this.iHost;
    }

    /**
     * Starts this {@link Service}
     *
     * @throws ServiceDoesNotExistException
     *             if this service does not exist
     * @throws RuntimeException
     *             if the service can not be started (e.g. service is disabled)
     */
    public void start() throws ServiceDoesNotExistException, RuntimeException {

        // The native library must be loaded before any native method of this class is called.
        ServerAdminNative.load();
        startService(getHost(), getName());
    }

    /**
     * Stops this {@link Service}
     *
     * @throws ServiceDoesNotExistException
     *             if this service does not exist
     * @throws RuntimeException
     *             if the service can not be stopped (e.g. not running)
     */
    public void stop() throws ServiceDoesNotExistException, RuntimeException {

        ServerAdminNative.load();
        stopService(getHost(), getName());
    }

    /**
     * @return the {@link ServiceStatus}
     * @throws ServiceDoesNotExistException
     *             if this service does not exist
     * @throws RuntimeException
     *             if the service status can not be fetched
     */
    public ServiceStatus getStatus() throws ServiceDoesNotExistException, RuntimeException {

        ServerAdminNative.load();
        int status = getServiceStatus(getHost(), getName());

        // A code outside 1..7 throws ArrayIndexOutOfBoundsException here.
        return ServiceStatus.values()[status - 1];
    }

    /**
     * @return the {@link ServiceConfig}
     * @throws ServiceDoesNotExistException
     *             if this service does not exist
     * @throws RuntimeException
     *             if the service configuration can not be fetched
     */
    public ServiceConfig getConfiguration() throws ServiceDoesNotExistException, RuntimeException {

        ServerAdminNative.load();
        return getServiceConfig(getHost(), getName());
    }

    /**
     * Change configuration of this service
     *
     * @param aConfiguration
     *            a {@link ServiceConfig}
     * @throws ServiceDoesNotExistException
     *             if this service does not exist
     * @throws RuntimeException
     *             if the service configuration can not be changed
     */
    public void changeConfiguration(ServiceConfig aConfiguration) throws ServiceDoesNotExistException, RuntimeException {

        ServerAdminNative.load();
        changeServiceConfig(getHost(), getName(), aConfiguration);
    }

    /**
     * Every native method takes the host, which is null for the local computer, and the service
     * name. The native side is what throws ServiceDoesNotExistException and RuntimeException.
     */
    private native void startService(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;

    private native void stopService(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;

    private native int getServiceStatus(String aHost, String aName) throws ServiceDoesNotExistException, RuntimeException;

    private native ServiceConfig getServiceConfig(String aHost, String aName) throws ServiceDoesNotExistException,
        RuntimeException;

    private native void changeServiceConfig(String aHost, String aName, ServiceConfig aConfig)
        throws ServiceDoesNotExistException, RuntimeException;
}
