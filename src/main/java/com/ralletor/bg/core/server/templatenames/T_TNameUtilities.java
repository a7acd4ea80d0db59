package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used for extracting a set of data from templatename structures or
 * templatenames server, implementing best practices.
 * 
 */
public class T_TNameUtilities {

	/**
	 * Prefix for every configuration server path built here.
	 */
	private static final String sResources = "Resources/";

	/**
	 * Defines all the smartnames, not ignoring their categories
	 */
	public static int addAll(T_TName pTName, T_ISmartNameProvider pSmartNameProvider, CFS_TProxy pServer, String pTNamesRoot, String pModelRoot, // modelRoot:=null
																																		// =>
																																		// default
																																		// =>
																																		// TemplateNames
			String pUserKey, // userKey:=null => load all user sets from
								// TNamesRoot/TemplateNames
			String pSpecificSmartNameID) {
		return addAll(pTName, pSmartNameProvider, pServer, pTNamesRoot, pModelRoot, pUserKey, pSpecificSmartNameID, null, T_TName.sFilterNone);
	}

	/**
	 * Defines only the smartnames whose category is this
	 */
	public static int addAll(T_TName pTName, T_ISmartNameProvider pSmartNameProvider, CFS_TProxy pServer, String pTNamesRoot, String pModelRoot, // modelRoot:=null
																																		// =>
																																		// default
																																		// =>
																																		// TemplateNames
			String pUserKey, // userKey:=null => load all user sets from
								// TNamesRoot/TemplateNames
			String pSpecificSmartNameID, String pCategory) {
		return addAll(pTName, pSmartNameProvider, pServer, pTNamesRoot, pModelRoot, pUserKey, pSpecificSmartNameID, pCategory, T_TName.sFilterNone);
	}

	/**
	 * Defines ALL the smartnames with this category, and then defines all the
	 * other smartnames with "None" category
	 */
	public static int addAll(T_TName pTName, T_ISmartNameProvider pSmartNameProvider, CFS_TProxy pServer, String pTNamesRoot, String pModelRoot, // modelRoot:=null
																																		// =>
																																		// default
																																		// =>
																																		// TemplateNames
			String pUserKey, // userKey:=null => load all user sets from
								// TNamesRoot/TemplateNames
			String pSpecificSmartNameID, String pCategory, Byte pCategoryIsolation) {
		// Returns how many definitions were made, or 0 when the name, provider or server is null.
		// Exceptions are printed and the loop moves on, so one failing set does not stop the
		// others.
		String sn;
		int result = 0;
		if (pTName != null && pSmartNameProvider != null && pServer != null) {
			String lRealRoot = (pModelRoot != null) ? pModelRoot : "TemplateNames";
			String resourceRoot = pTNamesRoot;
			// copy all sets config tree
			if (pUserKey == null) {
				BG_TTree tree = null;
				try {
					// Example: pTNamesRoot "X" with a null model root reads
					// "Resources/X/TemplateNames".
					tree = (BG_TTree) pServer.Get(sResources + resourceRoot + "/" + lRealRoot);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// A missing tree yields no children and a result of 0. pSpecificSmartNameID has no
				// effect in this branch.
				String[] as = (tree != null) ? tree.GetChildrenList() : new String[0];
				for (int i = 0; i < as.length; ++i) {
					boolean isUserSet = false;
					try {
						sn = (String) tree.GetDataOfChild(as[i], 0x2f);
						if (sn != null) {
							// Here a set is registered with AddVariableSet only when the provider
							// returned smart names for it.
							if (as[i].startsWith("user")) {
								isUserSet = true;
							}
							// The child's data is a comma-separated list of set names, resolved
							// with a single provider call.
							String[] asFull = sn.split(",");
							// Retrieve all smart names at once for this
							// template names
							Map<String, List<T_TSmartName>> lSmartNamesAccu = pSmartNameProvider.getSmartNames(Arrays.asList(asFull));
							for (int k = 0; k < asFull.length; k++) {
								sn = asFull[k];
								String lSetRef = sResources + sn;
								List<T_TSmartName> lSmartNames = lSmartNamesAccu.get(sn);
								if (lSmartNames != null) {
									if (isUserSet) {
										pTName.AddVariableSet(lSetRef);
									}
									// Define this set
									result += pTName.Define(lSmartNames, pCategory, pCategoryIsolation);
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} else {
				boolean lIsUserSet = false;
				String sc = null;
				try {
					// CFS_EValueNotSet means the key is not configured, which leads to a result of
					// 0 without any output.
					sc = (String) pServer.Get(sResources + resourceRoot + "/" + lRealRoot + "/" + pUserKey);
				} catch (CFS_TProxy.CFS_EValueNotSet ex) {
					// not configured: silently skip
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (sc != null) {
					if (pUserKey.startsWith("user")) {
						lIsUserSet = true;
					}
					try {
						String[] asFull = sc.split(",");
						// Retrieve all smart names at once for this template
						// names
						Map<String, List<T_TSmartName>> lSmartNamesAccu = pSmartNameProvider.getSmartNames(Arrays.asList(asFull));
						for (int k = 0; k < asFull.length; k++) {
							sn = asFull[k];
							String lSetRef = sResources + sn;
							// In this branch a user set is registered even when the provider
							// returned nothing for it.
							if (lIsUserSet) {
								pTName.AddVariableSet(lSetRef);
							}
							List<T_TSmartName> lSmartNames = lSmartNamesAccu.get(sn);
							if (lSmartNames != null) {
								// Only the first definition with the matching ID that Define
								// accepts is counted. Entries that Define rejects do not stop the
								// search.
								if (pSpecificSmartNameID != null) { // define
																	// single
																	// smartname
									boolean lFound = false;
									Iterator<T_TSmartName> lIter = lSmartNames.iterator();
									while (lIter.hasNext()) {
										T_TSmartName lSnDef = lIter.next();
										if (pSpecificSmartNameID.equals(lSnDef.getID())) {
											lFound = pTName.Define(lSnDef, pCategory, pCategoryIsolation);
											if (lFound) {
												++result;
												break;
											}
										}
									}
								} else {
									// This call passes pCategoryIsolation.
									result += pTName.Define(lSmartNames, pCategory, pCategoryIsolation);
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Define the smartnames with all the categories, but the categories
	 * excluded
	 */
	public static int addAllExcluding(T_TName pTName, T_ISmartNameProvider pSmartNameProvider, CFS_TProxy pServer, String pTNamesRoot, String pModelRoot, // modelRoot:=null
																																		// =>
																																		// default
																																		// =>
																																		// TemplateNames
			String pUserKey, // userKey:=null => load all user sets from
								// TNamesRoot/TemplateNames
			String pSpecificSmartNameID, String pExclusionCategories) {
		// Example: "A,B" becomes "@exclcat@,A,B" and is passed as the category. A null value means
		// no category is passed.
		String lFilterStr = ((pExclusionCategories != null) ? "@exclcat@" + "," + pExclusionCategories : null);
		return addAll(pTName, pSmartNameProvider, pServer, pTNamesRoot, pModelRoot, pUserKey, pSpecificSmartNameID, lFilterStr, T_TName.sFilterNone);
	}
}
