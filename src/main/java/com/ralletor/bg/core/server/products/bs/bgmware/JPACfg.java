/*
 * Builds a product's JPA/Hibernate connection properties from configuration-server trees under
 * Resources/Java/JPAS. getProperties reads the product's JDBC settings through loadProperties and,
 * for MSSQLServer, moves an instance name from the host into the connection URL. It then
 * substitutes the connection placeholders through replace and overlays the DBMS-specific settings.
 * The class has only static methods and cannot be instantiated.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;

public class JPACfg {

    private static String sJPASRoot = "Resources/Java/JPAS";

    private JPACfg() {

        super();
    }

    /**
     * Reads the block's first GetSize bytes as UTF-8, then replaces each char by its 16-bit
     * bitwise complement; for example, 'A' (0x0041) becomes 0xFFBE. Any failure is rethrown as
     * RuntimeException.
     */
    private static String DataBlock2Str(BG_TDataBlock pDB) {

        String lData = null;

        try {
            lData = new String(pDB.GetData(), 0, pDB.GetSize(), "UTF8");

            char[] lChrs = new char[lData.length()];
            lData.getChars(0, lChrs.length, lChrs, 0);

            for (int i = 0; i < lChrs.length; i++) {
                lChrs[i] = (char) (~(short) lChrs[i] & 0xFFFF);
            }

            lData = new String(lChrs);

        } catch (Exception e) {

            throw new RuntimeException(e);
        }

        return lData;
    }

    /*
     * Loads properties tree from configuration server and copies it to a java Properties instance.
     * Configuration tree has to contains leaves (strings) only, it doesn't support subtrees.
     */
    static Properties loadProperties(CFS_TProxy pProxy, String lPropsCfgPath) {

        Properties lProperties = new Properties();

        try {

            // A missing path, or a value that is not a BG_TTree, yields empty Properties. Any
            // exception, including one from a nested Get, is rethrown with the path in its
            // message.
            Object lConfig = pProxy.Get(lPropsCfgPath);
            if ((lConfig != null) && (lConfig instanceof BG_TTree)) {

                BG_TTree lElement = (BG_TTree) lConfig;
                String[] lKeys = lElement.GetChildrenList();

                for (String lKey : lKeys) {

                    // Children whose data is null or of any other type are skipped. A link is
                    // followed only when getType() is 1, and it is used only when its target is a
                    // String.
                    Object lData = lElement.GetDataOfChild(lKey, 47);

                    if (lData != null) {

                        String lValue = null;

                        if (lData instanceof String) {
                            lValue = (String) lData;
                        } else if (lData instanceof BG_TDataBlock) {

                            lValue = DataBlock2Str((BG_TDataBlock) lData);
                        } else if (lData instanceof CFS_TLink) {
                            CFS_TLink lLink = (CFS_TLink) lData;

                            if (lLink.getType() == 1) {
                                lData = pProxy.Get(lLink.getParameter());

                                if (lData != null) {
                                    if (lData instanceof String) {
                                        lValue = (String) lData;
                                    }
                                }
                            }
                        }

                        if (lValue != null) {
                            lProperties.setProperty(lKey, lValue);
                        }
                    }
                }
            }

            return lProperties;

        } catch (Exception e) {

            throw new RuntimeException("Failed to load configuration from " + lPropsCfgPath, e);
        }
    }

    /*
     * Replaces in Properties pProps all values matching keys from pReplacements by corresponding
     * replacement values from pReplacements
     */
    static Properties replace(Properties pProps, Properties pReplacements) {

        Properties lRet = new Properties(pProps);

        for (Iterator<Object> iter = pProps.keySet().iterator(); iter.hasNext();) {

            String lKey = (String) iter.next();
            String lVal = pProps.getProperty(lKey);

            for (Iterator<Object> iterRepl = pReplacements.keySet().iterator(); iterRepl.hasNext();) {
                String lReplKey = (String) iterRepl.next();
                lVal = lVal.replaceAll(lReplKey, Matcher.quoteReplacement(pReplacements.getProperty(lReplKey)));
            }

            lRet.setProperty(lKey, lVal);
        }
        return lRet;
    }

    /*
     * Loads properties from Resources/Java/JPAS/<pProdKey>/JDBC/<pJDBCFile>. Replaces any
     * occurrence of @database@, @host@, @port@, @user@ and @password@ by corresponding values
     * pDatabase, pHost and pPort. Loads properties for specified DBMS from
     * Resources/Java/JPAS/<pProdKey>/DBMs/<pDBMS> and merges it with properties loaded from JDBC
     * file. Properties from DBMS dir has higher priority then from JDBC file
     */
    static Properties getProperties(CFS_TProxy pProxy, String pProdKey, String pDBMS, String pJDBCFile,
            String pDataBase, String pHost, String pPort, String pUser, String pPwd) {

        // When pDBMS is MSSQLServer, the JDBC file is expected to define hibernate.connection.url.
        Properties lDBTypeConfig = JPACfg.loadProperties(pProxy, sJPASRoot + "/" + pProdKey + "/JDBC/" + pJDBCFile);

        String lDBInst = null;

        // try to parse DB instance, if any
        if (pDBMS.equals("MSSQLServer")) {
            String lSQnCon = lDBTypeConfig.getProperty("hibernate.connection.url");

            // When the URL uses @hostinst@, the host keeps its backslash and that placeholder
            // receives the full value. Otherwise, pHost "srv\SQLEXPRESS" becomes "srv" and
            // ";instance=SQLEXPRESS" is appended to the URL. A backslash at index 0 or at the end
            // leaves the host unchanged.
            if (-1 == lSQnCon.indexOf("@hostinst@")) {

                int lInst = pHost.indexOf('\\');
                if ((lInst > 0) && (pHost.length() > lInst + 1)) {
                    lDBInst = ";instance=" + pHost.substring(lInst + 1);
                    pHost = pHost.substring(0, lInst);
                }
            }
        }

        // if the instance exists add it to hibernate connection url
        if (lDBInst != null) {

            String lSQnCon = lDBTypeConfig.getProperty("hibernate.connection.url");
            if (lSQnCon != null) {

                lSQnCon += lDBInst;
                lDBTypeConfig.setProperty("hibernate.connection.url", lSQnCon);
            }
        }

        Properties lRepl = new Properties();
        lRepl.setProperty("@database@", pDataBase);
        lRepl.setProperty("@host@", pHost);
        lRepl.setProperty("@hostinst@", pHost);
        boolean lUsePort = (pPort != null) && (pPort.length() > 0);
        // A null or empty port leaves @port@ empty, while both "1433" and ":1433" become ":1433".
        lRepl.setProperty("@port@", lUsePort ? (pPort.startsWith(":") ? pPort : ":" + pPort) : "");
        lRepl.setProperty("@user@", pUser);
        lRepl.setProperty("@password@", pPwd);
        lDBTypeConfig = replace(lDBTypeConfig, lRepl);

        // Merged after substitution, so DBMS values override JDBC values with the same key, and
        // any placeholders in them stay as written.
        Properties lDBMSCfg = JPACfg.loadProperties(pProxy, sJPASRoot + "/" + pProdKey + "/DBMS/" + pDBMS);
        lDBTypeConfig.putAll(lDBMSCfg);

        return lDBTypeConfig;
    }

}
