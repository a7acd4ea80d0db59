package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Fills Configuration-File-Server delivered SmartNames-data sets into a {@link T_TName} of a workflow component.
 * <p>Immutable SN trees are cached permanently, mutable ones (containing "_user_") according to the caching policy.
 *
 */
@SuppressWarnings({"rawtypes"})
public abstract class T_TCFS {

  private static Logger sLogger = LoggerFactory.getLogger(T_TCFS.class);

  private T_TCFS() {

  }

  /**
   * Convenience method.
   * Takes over reading the SN-set definition from CFS and passing it on.
   *
   * @param aSubstitutionData the SN-entity
   * @param aCFS a prepared CFS-client connection
   * @param aSmartNameSpace the context for the component the smart names are to be applied at
   * @param aSetPropName where the SmartNames set variant is defined. Defaults to 'TemplateNames', may be null
   * @param aVariantID assign the value of the aSetPropName
   * @param aProp if you wnat to use specifically one attribute, explode this one for usage.
   * @param aCondition passed on to the definition of the names
   * @param aOperation filter passed on to the definition of the names
   *
   * @return number of SN entries, resolved from CFS
   */
  public static synchronized int FillTempl(T_TName aSubstitutionData, CFS_TProxy aCFS, String aSmartNameSpace, String aSetPropName, String aVariantID, String aProp, String aCondition, Byte aOperation) {
    // Stays 0 when aSubstitutionData or aCFS is null, or when nothing resolves.
    int countProps = 0;
    if (aSubstitutionData != null && aCFS != null) {

      // get SmartNames template defition
      String mySmartNamesTemplateName = aSetPropName != null ? aSetPropName : "TemplateNames";
      String myTemplates = null;

      // A null variant loops over every child of the template tree; otherwise only the one named
      // variant is read.
      if (aVariantID == null) {

        // loop all SN variants

        String mySmartNamesVarName = null;
        // Example path: namespace "ns" with the default set gives "Resources/ns/TemplateNames".
        // The template tree is cached permanently.
        BG_TTree myTemplateTree = getInvariableTree(aCFS, sResources + aSmartNameSpace + "/" + mySmartNamesTemplateName);

        if (myTemplateTree != null) {
          String[] myChilds = myTemplateTree.GetChildrenList();
          // Each child has its own try block, so a failing child is logged and the loop goes on;
          // counts from earlier children are kept.
          for (int ix = 0; ix < myChilds.length; ix++) try {
            myTemplates = (String) myTemplateTree.GetDataOfChild(myChilds[ix], 47);
            if (myTemplates != null) {
              // For children whose names start with "user", each set is registered as variable
              // before it is defined.
              boolean myExtend = myChilds[ix].startsWith("user");
              // Example: "a,b" reads the trees "Resources/a" and "Resources/b" in that order.
              String[] smartNames = myTemplates.split(",");
              for (int ixn = 0; ixn < smartNames.length; ixn++) {
                BG_TTree myVarTree;
                mySmartNamesVarName = sResources + smartNames[ixn];
                // indexOf > 0 excludes position 0. "x_user_y" uses the expiring cache, but
                // "_user_y" is cached permanently.
                if (smartNames[ixn].indexOf("_user_")>0) {
                  myVarTree = getVariableTree(aCFS, mySmartNamesVarName);
                } else {
                  myVarTree = getInvariableTree(aCFS, mySmartNamesVarName);
                }
                if (myExtend)
                  aSubstitutionData.AddVariableSet(mySmartNamesVarName);
                countProps += aSubstitutionData.Define(myVarTree, aCondition, aOperation, null);
              }
            }
          }
          catch (Throwable ex) {
            sLogger.error("SMARTNAMES: Problem FillTempl for {}", myChilds[ix], ex);
          }
        }
      } else {

        // only specific variant is desired
        String myName = null;
        try {
          myName = sResources + aSmartNameSpace + "/" + mySmartNamesTemplateName + "/" + aVariantID;
          myTemplates = (String) aCFS.Get(myName);
        }
        catch (CFS_TProxy.CFS_EValueNotSet e) {
          // OK here
        }
        catch (Throwable ex) {
          sLogger.error("SMARTNAMES: Problem CFS-fetching {}", myName, ex);
        }

        // get the individual SN objects of the variant read above
        if (myTemplates != null) {
         boolean myExtend = aVariantID.startsWith("user");

          // One try block covers all sets, so the first failing set stops the remaining ones.
          try {
            String[] myAttributeSets = myTemplates.split(",");

            for (int ixn = 0; ixn < myAttributeSets.length; ixn++) {
              String myNamesVarName = sResources + myAttributeSets[ixn];

              if (myExtend) {
                aSubstitutionData.AddVariableSet(myNamesVarName);
              }

              // if no concrete prop defined, all are taken
              if (aProp == null) {
                BG_TTree myVarTree;
                if (myAttributeSets[ixn].indexOf("_user_")>0) {
                  myVarTree = getVariableTree(aCFS, myNamesVarName);
                } else {
                  myVarTree = getInvariableTree(aCFS, myNamesVarName);
                }
                countProps += aSubstitutionData.Define(myVarTree, aCondition, aOperation, null);
              } else {
                // A single attribute is read straight from CFS and never from the caches.
                Object myAttribute = aCFS.Get(myNamesVarName + "/" + aProp);
                if (aSubstitutionData.Define(aProp, (BG_TTree) myAttribute, aCondition, aOperation, null)) {
                  countProps++;
                }
              }
            }
          }
          catch (Throwable ex) {
            sLogger.error("Problem FillTempl", ex);
          }
        }
      }
    }
    return countProps;
  }

  public static int FillTempl2(T_TName aSubstitutionData, CFS_TProxy aCFS, String aSmartNameSpace, String aSmartNamesTemplateName, String aTmpName, String aTmpProp, String aNewParam) {
   // Example: aNewParam "x" becomes the condition "@exclcat@,x"; a null aNewParam gives no
   // condition.
   return FillTempl(aSubstitutionData, aCFS, aSmartNameSpace, aSmartNamesTemplateName, aTmpName, aTmpProp, aNewParam!=null?"@exclcat@," + aNewParam : null, T_TName.sFilterNone);
  }

  public static int FillTempl(T_TName aSubstitutionData, CFS_TProxy aCFS, String aSmartNameSpace, String aSmartNamesTemplateName, String aTmpName, String aTmpProp) {
    return FillTempl(aSubstitutionData, aCFS, aSmartNameSpace, aSmartNamesTemplateName, aTmpName, aTmpProp, null, T_TName.sFilterNone);
  }

  public static int FillTempl(T_TName aSubstitutionData, CFS_TProxy aCFS, String aSmartNameSpace, String aSetPropName, String aVariantID, String aProp, String aCondition) {
   return FillTempl(aSubstitutionData, aCFS, aSmartNameSpace, aSetPropName, aVariantID, aProp, aCondition, T_TName.sFilterNone);
  }
  
  private static synchronized BG_TTree getInvariableTree(CFS_TProxy aCFS, String aName) {
   BG_TTree myTree;
   synchronized (sCache1) {
    // Only non-null trees are stored, so a missing tree is fetched again on every call. After a
    // failed fetch this returns null.
    myTree = sCache1.get(aName);
    if (myTree==null) {
      sLogger.debug("SMARTNAMES: getInvariableTree from CFS for {}", aName);
     try {
       myTree = (BG_TTree)aCFS.Get(aName);
       if (myTree!=null)
        sCache1.put(aName, myTree);
     }
     catch (Throwable ex) {
       sLogger.error("SMARTNAMES: Problem getInvariableTree for {}", aName, ex);
     }
    }
   }
   return myTree;
  }
  
  private static synchronized BG_TTree getVariableTree(CFS_TProxy aCFS, String aName) {
   BG_TTree myTree = null;
   Object[] myEntry = null;
   synchronized (sCache2) {
   // A negative policy skips the cache lookup, so the tree is fetched from CFS each time.
   if (sCachingPolicy>=0) {
    myEntry = (Object[])sCache2.get(aName);
    if (myEntry!=null) {
     if (sCachingPolicy==0) {
      // always deliver
      myTree = (BG_TTree)myEntry[1];
     } else {
      // Example with policy 3000: an entry stored at t=10000 is delivered until t=12999. At
      // t=13000 it is refetched, and the timestamp is reset first.
      long myNow = System.currentTimeMillis();
      long myTs = ((Number)myEntry[0]).longValue();
      if (myNow-myTs<sCachingPolicy) {
       myTree = (BG_TTree)myEntry[1];
      } else {
       myEntry[0] = myNow;
       myEntry[1] = null;
      }
     }
    }
   }
   if (myTree==null) {
      sLogger.debug("SMARTNAMES: getVariableTree from CFS for {}", aName);
    try {
      myTree = (BG_TTree)aCFS.Get(aName);
    }
    catch (Throwable ex) {
      sLogger.error("SMARTNAMES: Problem getVariableTree for {}", aName, ex);
    }
    if (myTree!=null) {
     // A new entry gets its timestamp now; an existing entry keeps the timestamp that was set when
     // it expired.
     if (myEntry==null) {
      myEntry = new Object[2];
      myEntry[0] = System.currentTimeMillis();
     }
     myEntry[1] = myTree;
     sCache2.put(aName, myEntry);
    }
   }
   }
   return myTree;
  }
  
  /**
   * Initially loaded, immutable SN trees at runtime from CFS.
   * Key: complete name.
   */
  private static Hashtable<String,BG_TTree> sCache1 = new Hashtable<String,BG_TTree>(8);
  private static final String sResources = "Resources/";
  
  /**
   * Initially loaded, mutable SN trees at runtime from CFS. 
   * There may even be the need for expiring these.<br>
   * Key: complete name.<br>
   * Value: [last fetch timestamp, last tree].<br>
   * The <code>last fetch timestamp</code> will be read only for sCachingPolicy&gt;0.
   */
  private static Hashtable<String,Object> sCache2 = new Hashtable<String,Object>(8);
  /**
   * Term what is happening for an encountered variant (referencing some changing resoure).
   * negative: no caching<br>
     0: always cache<br>
     positive: the number of milliseconds to pass before a resource may be refreshed (default 3000)
  */
  private static int sCachingPolicy = 3000;
  
  /**
   * Maintain SN trees resolved from the CFS cache on client level.
   * @param aCachingPolicy the new caching policy, see {@link #sCachingPolicy}
   */
  public static void setCachingPolicy(int aCachingPolicy) {
   // Takes effect on the next getVariableTree call; entries already cached are not touched.
   int myPreviousPol = sCachingPolicy;
   sCachingPolicy = aCachingPolicy;   
   sLogger.info(MarkerFactory.getMarker("ALWAYS"), "SMARTNAMES: setting CachingPolicy from {} to {}", myPreviousPol, aCachingPolicy);
  }

  /**
   * Clears the cache of mutable SN trees, forcing them to be refetched from CFS.
   * 
   * @return the number of removed entries
   */
  public static synchronized int clearCache() {
   // Only the mutable cache is cleared; permanently cached trees stay in place.
   int myCount = sCache2.size();
   sCache2.clear();
   sLogger.info(MarkerFactory.getMarker("ALWAYS"), "SMARTNAMES: cleared Cache2,  removed {} entries", myCount);
   return myCount;
  }
}
