/*
 * Loads template name definitions from configuration server resources into a T_TName. FillTempl
 * reads a table under "/Resources/<pAdj>/<pTableName>". Without a key, every child of that table
 * is read; with a key, only that one entry is read. Each entry's value is a comma-separated list
 * of resource names, and each named tree is fetched from pCFS and passed to pTN.Define. Entries
 * whose name starts with "user" also register each path as a variable set first. The shorter
 * overloads and FillTempl2 only supply defaults and delegate to the full version.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public abstract class T_TCFS {

    /**
     * The constructor is private and the class is abstract, so the class is used only through its
     * static methods.
     */
    private T_TCFS() {
    }

    private static final String sResources = "/Resources/";

    /**
     * Returns the sum of the counts from Define, or 0 when pTN or pCFS is null. Config server
     * errors are printed and skipped rather than thrown, so a partial count can come back.
     */
    public static int FillTempl(T_TName pTN, CFS_TProxy pCFS, String pAdj, String pTableName, String pKey, String pOption/*default, no option*/, String pFilter/*default, no filter*/, Byte pOmitFlag/*default, no override of defaults*/) {
        int nb = 0;
        if (pTN == null || pCFS == null) {
            return nb;
        }

        if (pTableName == null) {
            pTableName = "TemplateNames";
        }

        if (pKey == null) {
            BG_TTree aTree = null;
            try {
                // For example, pAdj "fr" with the default table reads
                // "/Resources/fr/TemplateNames". If this fails, aTree stays null, children is
                // empty and nothing is defined.
                aTree = (BG_TTree)pCFS.Get(sResources + pAdj + '/'  + pTableName);
            } catch (Throwable cfsex) {
                cfsex.printStackTrace();
            }
            String[] children;
            if (aTree != null) {
                children = aTree.GetChildrenList();
            } else {
                children = new String[0];
            }
            for (int ix = 0; ix < children.length; ++ix) {
                boolean isUserSet = false;
                try {
                    // The catch is per child, so one bad child does not stop the others. Within a
                    // child, though, an exception skips that child's remaining subnames.
                    String names = (String)aTree.GetDataOfChild(children[ix], 47);
                    if (names != null) {
                        // Children named "user…" have their paths registered as variable sets
                        // before Define is called on them.
                        if (children[ix].startsWith("user")) {
                            isUserSet = true;
                        }
                        // The list "a,b" becomes "/Resources/a" and "/Resources/b". split does not
                        // trim, so "a, b" gives "/Resources/ b".
                        String[] subnames = names.split(",");
                        for (int jx = 0; jx < subnames.length; ++jx) {
                            String path = sResources + subnames[jx];
                            BG_TTree subTree = (BG_TTree)pCFS.Get(path);
                            if (isUserSet) {
                                pTN.AddVariableSet(path);
                            }
                            nb += pTN.Define(subTree, pFilter, pOmitFlag, null);
                        }
                    }
                } catch (Throwable cfsex) {
                    cfsex.printStackTrace();
                }
            }
        } else {
            String names = null;
            boolean isUserSet = false;
            try {
                // With key "user1", this reads the single value
                // "/Resources/fr/TemplateNames/user1" as the list of names.
                names = (String)pCFS.Get(sResources + pAdj + '/'  + pTableName + '/' + pKey);
            } catch (CFS_TProxy.CFS_EValueNotSet notset) {
                ; // No value set: processed as if the key is absent
            } catch (Throwable cfsex) {
                cfsex.printStackTrace();
            }
            if (names != null) {
                if (pKey.startsWith("user")) {
                    isUserSet = true;
                }
                try {
                    // One try wraps the whole loop, so a failure on one subname stops the
                    // remaining ones.
                    String[] subnames = names.split(",");
                    for (int jx = 0; jx < subnames.length; ++jx) {
                        String path = sResources + subnames[jx];
                        if (isUserSet) {
                            pTN.AddVariableSet(path);
                        }
                        // Without an option the whole tree is defined with pOmitFlag.
                        // With an option only the subtree "path/option" is read, and it counts 1
                        // when Define reports an update.
                        if (pOption == null) {
                            nb += pTN.Define((BG_TTree)pCFS.Get(path), pFilter, pOmitFlag, null);
                        } else {
                            // With option "x" and path "/Resources/a", only "/Resources/a/x" is
                            // read.
                            boolean updated = pTN.Define(pOption, (BG_TTree)pCFS.Get(path + '/' + pOption), pFilter, pOmitFlag, null);
                            if (updated) {
                                ++nb;
                            }
                        }
                    }
                } catch (Throwable cfsex) {
                    cfsex.printStackTrace();
                }
            }
        }
        return nb;
    }

    public static int FillTempl(T_TName pTN, CFS_TProxy pCFS, String pAdj, String pTableName, String pKey, String pOption/*default, no option*/, String pFilter/*default, no filter*/) {
        // The omit flag defaults to T_TName.sFilterNone.
        return FillTempl(pTN, pCFS, pAdj, pTableName, pKey, pOption, pFilter, T_TName.sFilterNone);
    }

    public static int FillTempl(T_TName pTN, CFS_TProxy pCFS, String pAdj, String pTableName, String pKey, String pOption/*default, no option*/) {
        // Uses no filter, and the omit flag defaults to T_TName.sFilterNone.
        return FillTempl(pTN, pCFS, pAdj, pTableName, pKey, pOption, null, T_TName.sFilterNone);
    }

    public static int FillTempl2(T_TName pTN, CFS_TProxy pCFS, String pAdj, String pTableName, String pKey, String pOption, String pNoCats) {
        // Builds the filter by prefixing "@exclcat@,": "a,b" becomes "@exclcat@,a,b". A null list
        // stays null, which means no filter.
        pNoCats = (pNoCats != null)? "@exclcat@," + pNoCats: null;
        return FillTempl(pTN, pCFS, pAdj, pTableName, pKey, pOption, pNoCats, T_TName.sFilterNone);
    }
}
