/*
 * Wraps a single native licensing context behind a Java singleton. initialize creates the native
 * context once, keeps its handle, and registers a JVM shutdown hook that destroys it.
 * getLicensingContext then hands out that instance, or null before initialize has succeeded. Each
 * public instance method forwards to a private static native twin, adding the stored handle as the
 * first argument. Activation and deactivation, by network or by file, report through Result, while
 * getBestProductKey returns a ProductKey built by native code.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import com.ralletor.bg.pack.ui.licensing.HTTPProxySettings;

import java.util.ArrayList;

public class LicensingContext
{
    /**
     * Opaque value from create, passed as the first argument of every native call; it is set once
     * in the constructor and never changed.
     */
    private long handle;

    /**
     * The one instance; it stays null until initialize succeeds and is guarded by the class lock
     * in initialize and getLicensingContext.
     */
    private static LicensingContext theContext = null;
    private static native long create() throws LicensingInitializationException;
    private static native void destroy(long handle);

    /**
     * Outcome of an activation-related native call: failure holds the message, or null on success.
     * products is never null, because the constructor puts in an empty list when none is given.
     */
    public static class Result
    {
        public final String failure;
        public final ArrayList<String> products;

        private Result(String failure, ArrayList<String> products)
        {
            this.failure = failure;
            this.products = products != null ? products : new ArrayList<String>();
        }

        public static Result success(ArrayList<String> products)
        {
            return new Result(null, products);
        }

        public static Result success()
        {
            return new Result(null, null);
        }

        public static Result failure(String failure)
        {
            return new Result(failure, null);
        }

        /**
         * Success is judged only by failure being null, so an empty products list still counts as
         * success.
         */
        public final boolean successful()
        {
            return failure == null;
        }
    };
    private static native boolean checkActivationServerConnection(long handle, HTTPProxySettings proxySettings);
    private static native Result networkActivate(long handle, HTTPProxySettings proxySettings, String username, String password, String activationKey);
    private static native Result networkDeactivate(long handle, HTTPProxySettings proxySettings, String activationKey);
    private static native Result saveActivationRequest(long handle, String username, String password, String activationKey);
    private static native Result saveDeactivationRequest(long handle, String username, String activationKey);
    private static native Result fileActivate(long handle, String activationKey);
    private static native Result fileDeactivate(long handle, String activationKey);

    private static native void setAcquisitionMode(long handle, int mode);
    private static native int getAcquisitionMode(long handle);
    private static native boolean obtainProductLicense(long handle);
    private static native ProductKey getBestProductKey(long handle);
    private static native String getServicesServerURL(long handle);
    private static native String getOfflineServicesURL(long handle);
    private static native String getAccountCreationURL(long handle);
    private static native String getAccountLoginURL(long handle);
    private static native String getLostPasswordURL(long handle);
    private static native String getNetworkLicenseServer(long handle);
    private static native String setNetworkLicenseServer(long handle, String server_domain);
    private static native String storeNetworkLicenseServer(long handle, String server_domain);
    private static native boolean checkNetworkLicenseServerConnection(long handle, String server_domain);


    /**
     * Named int values for the acquisition mode; setAcquisitionMode forwards any int to native
     * code as given, without checking it against these.
     */
    public final static int LOCAL_MODE = 0;
    public final static int NETWORK_MODE = 1;

    private LicensingContext() throws LicensingInitializationException
    {
        handle = create();
    }

    /**
     * Synchronized and idempotent: calls after a success do nothing. If create throws, theContext
     * stays null, the exception propagates and no hook is registered, so a later call tries again.
     * The hook thread runs at JVM exit and frees the native context through its handle.
     */
    public static synchronized void initialize() throws LicensingInitializationException
    {
        if(theContext == null)
        {
            theContext = new LicensingContext();
            Runtime.getRuntime().addShutdownHook(new Thread()
                        {
                            public void run()
                            {
                                destroy(theContext.handle);
                            }
                        });
        }
    }

    public static synchronized LicensingContext getLicensingContext()
    {
        return theContext;
    }

    /**
     * Immutable view of a license key, built by native code through the private constructor; keys
     * are expected to be 30 characters, which only assertions check.
     */
    public static class ProductKey
    {
        private ProductKey(String key, Long daysRemaining, boolean broken, boolean disabled)
        {
            m_key = key;
            assert(key != null);
            assert(key.length() == 30);
            m_daysRemaining = daysRemaining;
            m_broken = broken;
            m_disabled = disabled;
        }

        public boolean isBroken()
        {
            return m_broken;
        }

        public boolean isDisabled()
        {
            return m_disabled;
        }

        public String asString()
        {
            return m_key;
        }

        /**
         * Splits the key into six-character groups joined by " - ". A 30-character key gives five
         * groups, e.g. ABCDEFGHIJKLMNOPQRSTUVWXYZ0123 becomes ABCDEF - GHIJKL - MNOPQR - STUVWX -
         * YZ0123. An empty key gives an empty string.
         */
        public String asFormattedString()
        {
            String rv = "";
            String toConv = m_key;
            while(toConv.length() != 0)
            {
                // With assertions off, a leftover shorter than six characters makes substring
                // throw StringIndexOutOfBoundsException.
                assert(toConv.length() % 6 == 0);
                String segment = toConv.substring(0,6);

                if(rv.length() > 0)
                {
                    rv += " - " + segment;
                }
                else
                {
                    rv += segment;
                }

                toConv = toConv.substring(6);
            }

            return rv;
        }

        public boolean isTimeLimited()
        {
            return m_daysRemaining != null;
        }

        /**
         * A key with 0 days left has expired; a key with no limit never expires, because
         * getDaysRemaining reports Long.MAX_VALUE for it.
         */
        public boolean hasExpired()
        {
            return isTimeLimited() && getDaysRemaining() <= 0;
        }

        /**
         * Null days, meaning no time limit, maps to Long.MAX_VALUE, so comparisons treat such keys
         * as never running out.
         */
        public long getDaysRemaining()
        {
            if(m_daysRemaining != null)
            {
                return m_daysRemaining;
            }
            else
            {
                return Long.MAX_VALUE;
            }
        }

        /**
         * All three conditions must hold: not broken, not disabled, and either no limit or more
         * than zero days left. For example, 1 day left passes and 0 fails, which matches
         * hasExpired.
         */
        public boolean isValid()
        {
            return     !isBroken()
                    && !isDisabled()
                    && ( m_daysRemaining == null || m_daysRemaining > 0)
                    ;
        }

        private String m_key;
        private Long m_daysRemaining;
        private boolean m_broken;
        private boolean m_disabled;
    }

    public boolean checkActivationServerConnection(HTTPProxySettings proxySettings)
    {
        return checkActivationServerConnection(handle, proxySettings);
    }

    public Result networkActivate(HTTPProxySettings proxySettings, String username, String password, String activationKey)
    {
        return networkActivate(handle, proxySettings, username, password, activationKey);
    }

    public Result networkDeactivate(HTTPProxySettings proxySettings, String activationKey)
    {
        return networkDeactivate(handle, proxySettings, activationKey);
    }

    /**
     * The file name goes into the argument that the native declaration calls activationKey.
     */
    public Result fileActivate(String filename)
    {
        return fileActivate(handle, filename);
    }

    public Result fileDeactivate(String filename)
    {
        return fileDeactivate(handle, filename);
    }

    public Result saveActivationRequest(String username, String password, String filename)
    {
        return saveActivationRequest(handle, username, password, filename);
    }

    public Result saveDeactivationRequest(String username, String  filename)
    {
        return saveDeactivationRequest(handle, username, filename);
    }

    public void setAcquisitionMode(int acquisitionMode)
    {
        setAcquisitionMode(handle, acquisitionMode);
    }

    public int getAcquisitionMode()
    {
        return getAcquisitionMode(handle);
    }

    public boolean obtainProductLicense()
    {
        return obtainProductLicense(handle);
    }

    public ProductKey getBestProductKey()
    {
        return getBestProductKey(handle);
    }

    public String getServicesServerURL()
    {
        return getServicesServerURL(handle);
    }

    public String getOfflineServicesURL() {
        return getOfflineServicesURL(handle);
    }

    public String getAccountCreationURL() {
        return getAccountCreationURL(handle);
    }

    public String getAccountLoginURL() {
        return getAccountLoginURL(handle);
    }

    public String getLostPasswordURL() {
        return getLostPasswordURL(handle);
    }

    public String getNetworkLicenseServer() {
        return getNetworkLicenseServer(handle);
    }

    /**
     * The String returned by the native call is not passed on; callers get nothing back.
     */
    public void setNetworkLicenseServer(String server_domain) {
        setNetworkLicenseServer(handle, server_domain);
    }

    public void storeNetworkLicenseServer(String server_domain) {
        storeNetworkLicenseServer(handle, server_domain);
    }

    public boolean checkNetworkLicenseServerConnection(String server_domain) {
        return checkNetworkLicenseServerConnection(handle, server_domain);
    }
}
