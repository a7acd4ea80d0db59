/*
 * Builds a database connection setup, either from the db.url system property or from trees fetched
 * through a CFS_TProxy, and passes the URL, shutdown URL, DBMS info and JDBC driver to the DB_TDB
 * base class. Constructors take either preloaded database, JDBC and DBMS trees or a resource path
 * to fetch. Three of the four constructors run GetAndSetConfigurationOfResource at once, and
 * SetupDBSpec runs it if it has not yet run. That method fills placeholders in a JDBC URL template
 * from the database tree and loads the driver, from locally found jars or the jars entry. It
 * records the outcome through SetState.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Iterator;

public class DB_TFSDB extends DB_TDB {
	public DB_IAlerter GetAlerter() {
		// Created lazily; the DB URL is handed over only at this first creation, so call it after
		// configuration.
		if (iAlerter == null) {
			iAlerter = new DB_TBSAlerter(GetDescription());
			((DB_TBSAlerter) iAlerter).SetDBUrl(GetDBUrl());
		}
		return iAlerter;
	}

	public void SetAlerter(DB_IAlerter aAlerter) {
		iAlerter = aAlerter;
	}
    /**
     * Constructor DB_TFSDB.
     * @param aDBResource  Database resource
     */
    public DB_TFSDB(String aDBResource, long aTO, int aMax) {
        // Does not read configuration; iCFGDone stays false, so SetupDBSpec does it later.
        super(aTO, aMax);
        iDBResource = aDBResource;
    }

    public DB_TFSDB(String aDBResource) {
        // The second base argument comes from the db.maxconn system property, defaulting to 5.
        super(3600000L, Integer.getInteger("db.maxconn", 5).intValue());
        iDBResource = aDBResource;
        GetAndSetConfigurationOfResource();
    }

    public DB_TFSDB(BG_TTree aDBTree, BG_TTree aJDBCTree, BG_TTree aDBMSTree,
            long aTO, int aMax) {
        super(aTO, aMax);
        // Any of these trees may be null; each null one is fetched through the CFS proxy during
        // configuration.
        iDBTree = aDBTree;
        iJDBCTree = aJDBCTree;
        iDBMSTree = aDBMSTree;
        GetAndSetConfigurationOfResource();
    }

    public DB_TFSDB(BG_TTree aDBTree, BG_TTree aJDBCTree, BG_TTree aDBMSTree) {
        this(aDBTree, aJDBCTree, aDBMSTree, 3600000L, Integer.getInteger(
                "db.maxconn", 5).intValue());
    }

    public String GetDBResource() {
        return iDBResource;
    }

    public void SetupDBSpec() {
        // Guarantees configuration has run once before the base class sets up the spec.
        if (!iCFGDone) {
            GetAndSetConfigurationOfResource();
        }
        super.SetupDBSpec();
    }

    /**
     * Method GetAndSetConfigurationOfResource , Get Url and shutdown Url , some specific
     */
    protected void GetAndSetConfigurationOfResource() {
        sLogger.info("GetAndSetConfigurationOfResource started ...");
        // Set first, so a failed attempt is not retried by SetupDBSpec.
        iCFGDone = true;
        String lDBUrl = null;
        String lDBShutDownUrl = null;
        String lDBMS = null;
        String lDriver = null;
        String lJarFile = null;
        URL[] lJARURLs = null;
        BG_TTree lSelectedJarTree = null;
        String lJDBCType = null;
        String lDBUser = null; // user provided by the database tree
        String lDBPassWD = null; // password provided by the database tree
        try {
            // A non-empty db.url bypasses the CFS lookup entirely; db.dbms then names the DBMS,
            // defaulting to MSSQLServer.
            lDBUrl = System.getProperty("db.url");
            lDBMS = System.getProperty("db.dbms", "MSSQLServer");
        } catch (Throwable t) {
            // ignore
        }

		if (lDBUrl == null || lDBUrl.length() <= 0) {

			CFS_TProxy lProxy = null;
			try {
				lProxy = new CFS_TProxy(
						System.getProperty("bg.server", "localhost"), false);

				String lPort;
				String lDBName;
				String lHost;

				BG_TTree lDBTree = iDBTree;
				if (lDBTree == null) {
					// Only fetched when no database tree was passed in.
					lDBTree = (BG_TTree) lProxy.Get(iDBResource);
				}
				lDBMS = (String) lDBTree.GetDataOfChild("dbms",
						47);
				lDBName = (String) lDBTree.GetDataOfChild("database",
						47);
				lHost = (String) lDBTree.GetDataOfChild("host",
						47);
				lPort = (String) lDBTree.GetDataOfChild("port",
						47);
				lDBUser = (String) lDBTree.GetDataOfChild("user",
						47);
				Object lPwdOb = lDBTree.GetDataOfChild("password",
						47);
				SetDBHost(lHost);

				// The password may be a plain string or a data block decoded by DataBlock2Str;
				// anything else, including absence, aborts the whole configuration.
				if (lPwdOb instanceof String) {
					lDBPassWD = (String) lPwdOb;
				} else {
					if (lPwdOb instanceof BG_TDataBlock) {
						lDBPassWD = DataBlock2Str((BG_TDataBlock) lPwdOb);
					} else {
						throw new Exception("Database password unspecified.");
					}
				}
				iDBName = lDBName;

				if (iDBName == null) {
					throw new Exception("Database name unspecified.");
				}
				// Derby DBMS names may omit the host; every other DBMS needs it.
				if (lHost == null && !lDBMS.startsWith("Derby")) {
					throw new Exception("Database host unspecified.");
				}
				if (lDBUser != null) {
					AddDBProp("user", lDBUser);
				}
				if (lDBPassWD != null) {
					AddDBProp("password", lDBPassWD);
				}
				String aPat = "@date@";
				int lLoc = iDBName.indexOf(aPat);
				// Only the first @date@ is replaced; for example, name db_@date@ becomes db_
				// followed by the DateStr result.
				if (lLoc >= 0) {
					iDBName = lDBName.substring(0, lLoc) + DateStr()
							+ lDBName.substring(lLoc + aPat.length());
				}

				BG_TTree lDBMSTree = iDBMSTree;
				if (lDBMSTree == null) {
					lDBMSTree = GetDBMSInfoFromCFS(lDBMS, lProxy);
				}
				SetDBMSInfo(lDBMS, lDBMSTree);

				lJDBCType = null;
				BG_TTree lJDBCTree = iJDBCTree;
				if (lJDBCTree == null) {
					// A JDBC type from the DBMS info selects Resources/Java/JDBCS/<type>;
					// otherwise the generic Resources/Java/JDBC/ tree is used.
					lJDBCType = (String) GetDBMSInfo("JDBC");
				
					String lJDBCRes = "Resources/Java/JDBC/";
					if (lJDBCType != null) {
						lJDBCRes = "Resources/Java/JDBCS/" + lJDBCType;
					}
					lJDBCTree = (BG_TTree) lProxy.Get(lJDBCRes);
				}

				lPort = ConvertPort(lJDBCTree, lPort);

				lDriver = (String) lJDBCTree.GetDataOfChild("driver",
						47);
				String lUrl = (String) lJDBCTree.GetDataOfChild("url",
						47);
				lJarFile = (String) lJDBCTree.GetDataOfChild("jars",
						47);
				lDBShutDownUrl = (String) lJDBCTree.GetDataOfChild(
						"shutdownurl", 47);
                if (lDriver == null) {
                    throw new Exception("JDBC driver unspecified.");
                }
                if (lUrl == null) {
                    throw new Exception("JDBC url    unspecified.");
                }

				OverruleDBMSInfo(lJDBCTree);

				String lHostKey = "@host@";
				String lAdd = null;
				// If the template has @hostinst@, the full host goes there. Otherwise, for
				// MSSQLServer, host srv\inst (backslash at index 3) becomes srv, and
				// ;instance=inst is appended to the URL end. A trailing backslash leaves the host
				// unchanged.
				if (lUrl.indexOf("@hostinst@") >= 0) {
					lHostKey = "@hostinst@";
				} else {
					if (lDBMS.equals("MSSQLServer")) {
						int li = lHost.indexOf('\\');
						if (li > 0 && lHost.length() > li + 1) {
							lAdd = ";instance=" + lHost.substring(li + 1);
							lHost = lHost.substring(0, li);
						}
					}
				}

				lDBUrl = lUrl;
				String lDBNameKey = "@database@";
				String lPortKey = "@port@";

				int l = lDBUrl.indexOf(lHostKey);
				if (l >= 0) {
					lDBUrl = lUrl.substring(0, l) + lHost
							+ lUrl.substring(l + lHostKey.length());
				}
				String lAux = lDBUrl;
				l = lDBUrl.indexOf(lPortKey);
				if (l >= 0) {
					lDBUrl = lAux.substring(0, l) + lPort
							+ lAux.substring(l + lPortKey.length());
				}
				lAux = lDBUrl;
				l = lDBUrl.indexOf(lDBNameKey);
				if (l >= 0) {
					lDBUrl = lAux.substring(0, l) + iDBName
							+ lAux.substring(l + lDBNameKey.length());
				}
				// User and password placeholders are filled only when a user exists, and the
				// password only together with the user.
				if (lDBUser != null) {
					String lUserKey = "@user@";
					lAux = lDBUrl;
					l = lDBUrl.indexOf(lUserKey);
					if (l >= 0) {
						lDBUrl = lAux.substring(0, l) + lDBUser
								+ lAux.substring(l + lUserKey.length());
					}
					if (lDBPassWD != null) {
						String lPwdKey = "@password@";
						lAux = lDBUrl;
						l = lDBUrl.indexOf(lPwdKey);
						if (l >= 0) {
							lDBUrl = lAux.substring(0, l) + lDBPassWD
									+ lAux.substring(l + lPwdKey.length());
						}
					}
				}
				if (lAdd != null) {
					lDBUrl += lAdd;
				}
				SetState((byte) 2);
				if (sLogger != null && IsAlertingEnabled()) {
					// The URL is logged through SafeJdbcUrl, not as built.
					String lEm = "using " + SafeJdbcUrl(lDBUrl);
					if (lDBUser != null) {
						lEm += " for user " + lDBUser;
					}
					sLogger.warn(lEm);
				}
				if (lJDBCType != null) {
					try {
						// A missing install tree only means the jars entry is used instead of
						// local jar locations.
						lSelectedJarTree = (BG_TTree) lProxy
								.Get("Resources/Java/JDBCInstalls/"+ lJDBCType);
					} catch (Throwable t) {
						// ignore
					}
				}
			} catch (Exception iE) {
				// Any failure above lands here, leaving lDBUrl possibly null; it is still passed
				// to SetDBUrl at the end.
				SetState((byte) 1,
						"Could not determine which database to use.", iE);
				if (sLogger != null) {
					sLogger.error("", iE);
				}
			} finally {
				if (lProxy != null) {
					// The proxy connection is released whether or not configuration succeeded.
					lProxy.CancelConnection();
				}
			}

			if (lSelectedJarTree != null) {
				// Driver loading is attempted even after a failure above; locally located jar URLs
				// take precedence over the jars entry.
				lJARURLs = LocateLocalJars(lSelectedJarTree, lJarFile,
						lJDBCType);
			}
			Driver lDrv = null;
			if (lJARURLs != null) {
				lDrv = SetupJDBCDriver(lJARURLs, lDriver, lDBUrl);
			} else {
				lDrv = SetupJDBCDriver(lJarFile, lDriver, lDBUrl);
			}

			if (lDrv == null) {
				// A missing driver sets state 3 rather than throwing.
				SetState((byte) 3, "JDBC driver " + lDriver
						+ " could not be loaded.", null);
			} else {
				sLogger.info("instantiated JDBC-Driver: "
						+ lDrv.getClass().getName());
			}
		} else {
			if (sLogger != null) {
				sLogger.info("enforced to use " + SafeJdbcUrl(lDBUrl));

			}
			{
				BG_TTree lDBMSTree = iDBMSTree;
				if (lDBMSTree == null) {
					// With no proxy open on this path, GetDBMSInfoFromCFS opens and releases its
					// own.
					lDBMSTree = GetDBMSInfoFromCFS(lDBMS, null);
				}
				SetDBMSInfo(lDBMS, lDBMSTree);
			}
			SetState((byte) 2);
		}
        SetDBUrl(lDBUrl);
        // The shutdown URL stays null on the db.url path.
        SetDBShutDownUrl(lDBShutDownUrl);
        sLogger.info("GetAndSetConfigurationOfResource done ...");
    }

    /**
     * Method GetDBMSInfoFromCFS, reads the DBMS tree from the CFS.
     * @param aDBMS DBMS
     * @param aProxyIn optional CFS_TProxy for CFS
     * @return BG_TTree  DBMS info tree
     */
    private BG_TTree GetDBMSInfoFromCFS(String aDBMS, CFS_TProxy aProxyIn) {
        // Never returns null: on any failure an empty BG_TTree(5) is returned. The proxy is
        // released only if this method created it.
        BG_TTree lT = null;
        CFS_TProxy lP = aProxyIn;
        try {
            if (lP == null) {
                String aHost = System.getProperty("bg.server", "localhost");
                lP = new CFS_TProxy(aHost);
            }
            lT = (BG_TTree) lP.Get("Resources/DBMS/" + aDBMS);
        } catch (Exception e) {
            SetState((byte) 1, "DBMS specifics unknown."
                    + aDBMS, e);
            if (sLogger != null) {
                sLogger.error("", e);
            }
        } finally {
            if (lT == null) {
                lT = new BG_TTree(5);
            }
            if (aProxyIn == null && lP != null) {
                lP.CancelConnection();
            }
        }
        return lT;
    }

    /**
     * The location child is a semicolon list. A directory entry is combined with each
     * semicolon-separated jar name, an existing file is added directly, and missing ones are
     * warned about. For example, /a;/b.jar with jars x.jar yields /a/x.jar and /b.jar where
     * present. Returns null when nothing is found.
     */
    private static URL[] LocateLocalJars(BG_TTree aJDBC, String aJarFile,
            String aJDBCType) {
        ArrayList lResL = new ArrayList(5);
        int lIOR = 0;
        String lLoc = (String) aJDBC.GetDataOfChild("location",
                47);
        if (lLoc != null) {
            String[] lLocs = lLoc.split(";");
            String[] lJars = aJarFile.split(";");
            for (int lki = 0; lki < lLocs.length; lki++) {
                File lTrg = new File(lLocs[lki]);
                if (lTrg.exists()) {
                    if (lTrg.isDirectory()) {
                        for (int lj = 0; lj < lJars.length; lj++) {
                            File lJarTry = new File(lTrg, lJars[lj]);
                            if (lJarTry.exists()) {
                                lResL.add(lJarTry);
                            } else {
                                sLogger
                                        .warn("Location as specified for jdbc driver(1) not found:"
                                                + lJarTry);
                            }
                        }
                    } else {
                        lResL.add(lTrg);
                    }
                } else {
                    sLogger
                            .warn("Location as specified for jdbc driver(2) not found:"
                                    + lTrg);
                }
            }
        } else {
            sLogger.warn("No location specified for jdbc driver " + aJDBCType);
        }

        URL[] lIOA = null;
        if (lResL.size() > 0) {
            lIOA = new URL[lResL.size()];
            lIOR = 0;
            URL lcu = null;
            Iterator it = lResL.iterator();
            while (it.hasNext()) {
                try {
                    File lF = (File) it.next();
                    lcu = lF.toURI().toURL();
                } catch (Throwable t) {
                    lcu = null;
                }
                if (lcu != null) {
                    // A file whose URL conversion fails is skipped, leaving its slot at the array
                    // end null.
                    lIOA[lIOR++] = lcu;
                }
            }
        }
        return lIOA;
    }

    /**
     * Method DataBlock2Str, decodes a password stored as bit-inverted UTF-8 characters.
     * @param aData 
     * @return String
     */
    private static String DataBlock2Str(BG_TDataBlock aData) {
        String lRes = null;
        try {
            lRes = new String(aData.GetData(), 0, aData.GetSize(), "UTF8");
        } catch (Exception e) {
            // do nothing
        }
        // Each 16-bit char is bit-inverted; for example, 'A' (0x0041) becomes 0xFFBE, and
        // inverting again restores it.
        char[] lAux = new char[lRes.length()];
        lRes.getChars(0, lAux.length, lAux, 0);
        for (int i = 0; i < lAux.length; i++) {
            lAux[i] = (char) (~lAux[i] & 0xffff);
        }
        lRes = new String(lAux);
        return lRes;
    }

    private DB_IAlerter iAlerter;

    /**
     * CFS path used to fetch the database tree when none was passed in.
     */
    private String iDBResource;

    private BG_TTree iDBTree;

    private BG_TTree iJDBCTree;

    private BG_TTree iDBMSTree;

    /**
     * Set at the start of GetAndSetConfigurationOfResource and never reset.
     */
    private boolean iCFGDone = false;

} // EOC
