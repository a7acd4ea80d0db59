/*
 * Keeps named template variables in iEnv, each mapped to an attribute Hashtable holding type,
 * value, formats, handlers, server-query settings and metadata, and expands <name/> and <<name/>>
 * tokens in text. Names come from Define by type, or from BG_TTree definitions and smart names
 * that pass the category and method filters, a type-specific Add method, ParseForServerQuery and
 * the metadata setters. Resolve finds tokens, and ResolveToken splits the name from inline
 * attributes, gets a value from the global or per-name lookup handler, turns it into text with a
 * type handler, resolves that text again and then applies RegEx, Elem, Extract and formatting
 * options. RecallVariableSets undefines and reloads every name tagged with a variable set.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_IClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Locking is partial: some paths synchronize on iEnv, iVariableSets, iProxies or the instance
 * itself, while most attribute reads and writes rely only on the per-call synchronization of
 * Hashtable.
 */
public class T_TName {

    /**
     * The contains check and the add run under the list's own lock, so each variable-set name is
     * stored once and RecallVariableSets undefines and reloads each set only once per call.
     */
    void AddVariableSet(String aVariableSet) {
        synchronized (iVariableSets) {
            if (!iVariableSets.contains(aVariableSet)) {
                iVariableSets.add(aVariableSet);
            }
        }
    }

    /**
     * When set, this handler is asked first in ResolveToken, both to define a name missing from
     * iEnv and to supply the value of every resolved name before the name's own lookup handler.
     */
    public T_ILookupHandler getUserLookupHandler() {
        return iGlobalUserLH;
    }

    /**
     * Replaces the handler for all names at once; null restores per-name lookup only.
     */
    public void SetUserLookupHandler(T_ILookupHandler aHandler) {
        iGlobalUserLH = aHandler;
    }

    /**
     * When set, its Handle result takes precedence over each name's own type handler, which only
     * runs when this one returns null.
     */
    public T_ITypeHandler getUserTypeHandler() {
        return iGlobalUserTH;
    }

    public void SetUserTypeHandler(T_ITypeHandler aHandler) {
        iGlobalUserTH = aHandler;
    }

    /**
     * Both parts are lower-cased and joined with an underscore, e.g. ("Foo", "Bar") gives
     * "foo_bar", so keys differing only in case collapse to one.
     */
    private static String MakeHSKey(String aName, String aflag) {
        return aName.toLowerCase() + '_' + aflag.toLowerCase();
    }

    /**
     * Null is rejected because InjectBGMClient and the server-query lookup call iProxies without a
     * null check.
     */
    public void SetProxyProvider(T_IProxyProvider aProxyProvider) {
        if (aProxyProvider == null) {
            throw new IllegalArgumentException();
        }
        iProxies = aProxyProvider;
    }

    public T_IProxyProvider GetProxyProvider() {
        return iProxies;
    }

    /**
     * When true, a client newly created for a server query is registered with the provider and
     * handed back to it after the call instead of having its connection cancelled.
     */
    public void SetKeepProxies(boolean aEnabled) {
        iKeepProxies = aEnabled;
    }

    boolean IsKeepProxies() {
        return iKeepProxies;
    }

    /**
     * Registers an open client of the server aServer (a service name, or "#port") on aHost with
     * the proxy provider, so that the lookups of this instance use it instead of connecting
     * themselves. Injecting the client that is already registered changes nothing.
     */
    public void InjectBGMClient(String aHost, String aServer, BGM_IClient aClient) {
        // The test compares object references, so only the very same client object short-circuits;
        // a null aClient always reaches RegisterBGMClient.
        if (aClient != null && iProxies.GetBGMClient(aHost, aServer) == aClient) {
            return;
        }
        iProxies.RegisterBGMClient(aHost, aServer, aClient);
    }

    /**
     * Removes the whole attribute table of the name, including handlers and cached value; an
     * absent name changes nothing.
     */
    public void UnDefine(String aName) {
        iEnv.remove(aName);
    }

    /**
     * Removes every name whose VarSet attribute equals aVarSet; a null set removes nothing and
     * returns 0.
     */
    private int UnDefineVarSet(String aVarSet) {
        int count = 0;
        if (aVarSet != null) {
            synchronized (iEnv) {
                // Works on a snapshot of the keys, so removing entries inside the loop does not
                // disturb the iteration.
                String[] keys = GetAllKeys();
                for (int i = 0; i < keys.length; i++) {
                    if (BelongsToVarSet(keys[i], aVarSet)) {
                        UnDefine(keys[i]);
                        count++;
                    }
                }
            }
        }
        // The count is returned negated, e.g. three removed names give -3, so RecallVariableSets
        // can add it to the number of names defined afterwards and get the net change.
        return (0 - count);
    }

    public boolean IsDefined(String aName) {
        return iEnv.containsKey(aName);
    }

    /**
     * Returns the previous setting so a caller can restore it after resolving with some categories
     * switched off.
     */
    public String SetDisabledCategories(String aCategories) {
        String oldCats = iDisabledCategories;
        iDisabledCategories = aCategories;
        return oldCats;
    }

    /**
     * A category counts as disabled when it occurs anywhere in the disabled string as a substring,
     * e.g. disabled "jp,wfp" blocks "wfp" and also "p"; a null on either side means enabled.
     */
    private boolean IsCategoryEnabledForResolving(String aCategory) {
        return iDisabledCategories == null || aCategory == null
                || (iDisabledCategories.indexOf(aCategory) < 0);
    }

    /**
     * The array is filled under the iEnv lock, so it is a consistent snapshot that later defines
     * and undefines do not change.
     */
    public String[] GetAllKeys() {
        String[] keys = null;
        synchronized (iEnv) {
            keys = new String[iEnv.size()];
            Enumeration e = iEnv.keys();
            // The extra hasMoreElements test keeps the loop from running past the enumeration;
            // unfilled slots would stay null.
            for (int i = 0; i < keys.length && e.hasMoreElements(); i++) {
                keys[i] = (String) e.nextElement();
            }
        }
        return keys;
    }

    /**
     * Copies the other instance's entries by reference, so afterwards both instances share the
     * same per-name attribute tables until one of them redefines a name.
     */
    public void ImportKeys(T_TName aTName) {
        iEnv.putAll(aTName.iEnv);
    }

    public void ClearCaches() {
        String[] keys = GetAllKeys();
        for (int i = 0; i < keys.length; i++) {
            ClearCache(keys[i]);
        }
    }

    /**
     * Only a value stored by a cached server-query lookup is dropped, because only that path sets
     * CacheFilled; values set by definitions or SetValue survive, and the next resolve of a cached
     * query runs the RPC again.
     */
    public void ClearCache(String aName) {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht == null) {
            return;
        }
        // Removing the marker and testing its old value in one step keeps the value when the
        // marker was never set.
        if (ht.remove("CacheFilled") != null) {
            ht.remove(T_TName.sValue);
        }
    }

    /**
     * Replaces any existing definition with a fresh attribute table, installs a generic type
     * handler for aType and a generic lookup handler for aLookupType, then seeds defaults by type.
     * Any exception is logged and reported as false; the new table stays in iEnv with whatever was
     * already stored.
     */
    public boolean Define(String aName, Byte aType, Byte aLookupType) {
        boolean ok = true;
        Hashtable ht = new Hashtable(5);
        try {
            // The type has to be stored before SetValue below, which checks each value's class
            // against it.
            ht.put(sType, aType);
            iEnv.remove(aName);
            iEnv.put(aName, ht);
            SetTypeHandler(aName, new T_TGenericTypeHandler(aType));
            SetLookupHandler(aName, aLookupType);
            // Numbers start at 0 with a "%d" printf format; an AutoNumber therefore resolves to 1
            // the first time, since its type handler increments before formatting.
            if (sNumber.equals(aType) || sAutoNumber.equals(aType)) {
                ht.put(sFormat, "%d");
                SetValue(aName, Integer.valueOf(0));
            } else if (sName.equals(aType)) {
                // Only table-backed names get an empty string; names with other lookup kinds start
                // without a value.
                if (sTable.equals(aLookupType)) {
                    SetValue(aName, "");
                }
            } else if (sTime.equals(aType)) {
                ht.put(sFormat, "%H%M%S");
            } else if (sURL.equals(aType)) {
                // EMPTY
            } else if (sIntern.equals(aType)) {
            }
        } catch (Exception x) {
            // The exception is passed as the last argument so the logger prints its stack trace
            // after filling the single placeholder with the name.
            sLogger.warn(iCurrMarker, "Problem defining {}", aName, x);
            ok = false;
        }
        return ok;
    }

    /**
     * Public entry with no category filter, no method filter and no variable set.
     */
    public boolean Define(String aName, BG_TTree aTree) {
        return Define(aName, aTree, null, sFilterNone, null);
    }

    //DO NOT use this outside of DEFINE() scope !!
    boolean Define(String aName, BG_TTree aTree,
                   String aCatFilter, Byte aFilter, String aVarSet) {
        // An existing name is never redefined through this path; it reports false and keeps the
        // old definition.
        if (IsDefined(aName)) {
            return false;
        }
        boolean ok = true;
        try {
            // A missing Type child throws, and the catch below turns that into a logged false
            // return.
            String type = (String) aTree.GetDataOfChild(sType, 0x2f);
            if (type == null) {
                throw new T_EException("Type null for template name " + aName);
            }
            // A filter beginning with "@exclcat@," lists categories to skip; any other filter
            // lists the only categories to accept. Matching is by substring: with
            // "@exclcat@,jp,wfp" the category "jp" is found at index 10 and the name is skipped,
            // while with the inclusive filter "jp,wfp" the category "xyz" gives -1 and is skipped.
            if (aCatFilter != null) {
                String cat = (String) aTree.GetDataOfChild(sCategory, 0x2f);
                // When a filter is given and the tree has no Category, indexOf(null) throws a
                // NullPointerException, which the catch reports as false.
                boolean excl = aCatFilter.startsWith(sExclCatFilter);
                int s = aCatFilter.indexOf(cat);
                if (excl) {
                    if (s > 0) {
                        return false;
                    }
                } else if (s < 0) {
                    return false;
                }
            }
            // The method filter keeps only definitions whose Method is XMPXPath, XPath, the script
            // method or the conditional method; all others are skipped without being defined.
            if (sFilterSnort.equals(aFilter)) {
                String method = (String) aTree.GetDataOfChild("Method", 0x2f);
                if (!("XMPXPath".equals(method) || "XPath".equals(method)
                    || sScriptMethod.equals(method) || sConditionalMethod.equals(method))) {
                    return false;
                }
            }
            // Names default to "?" when the tree has no Value, numbers keep the 0 that Define
            // seeded, times look up the current time and URLs stay without a value.
            if (sTypeName.equals(type)) {
                AddNameTemplateName(aName, aTree, "?");
            } else if (sTypeTime.equals(type)) {
                AddTimeTemplateName(aName, aTree, null);
            } else if (sTypeNumber.equals(type)) {
                AddNumberTemplateName(aName, aTree, false, null);
            } else if (sTypeAutoNumber.equals(type)) {
                AddNumberTemplateName(aName, aTree, true, null);
            } else if (sTypeURL.equals(type)) {
                AddUrlTemplateName(aName, aTree, null);
            } else {
                throw new T_EException("Type unknown for template name " + aName);
            }
            // Runs after the typed definition because it can replace the table lookup handler with
            // a server-query handler, and for a cached query that also drops the stored value.
            ParseForServerQuery(aName, aTree);
            String info = (String) aTree.GetDataOfChild(sInfo, 0x2f);
            if (info != null) {
                SetLocalization(aName, info);
            }
            String lang = (String) aTree.GetDataOfChild(sLocalization, 0x2f);
            if (lang != null) {
                SetLocalizationFile(aName, lang);
            }
            String userInfo = (String) aTree.GetDataOfChild(sUserInfo, 0x2f);
            if (userInfo != null) {
                SetUserInfo(aName, userInfo);
            }
            // The options table is stored by reference; ApplyFormattingOptions reads it on every
            // resolve.
            Hashtable ht = (Hashtable) aTree.GetDataOfChild(sFormattingOptions, 0x2f);
            if (ht != null) {
                SetFormattingOptions(aName, ht);
            }
            String category = (String) aTree.GetDataOfChild(sCategory, 0x2f);
            if (category != null) {
                SetCategory(aName, category);
            }
            // The Tags child must be a Vector; it is stored as a String array, so a non-String
            // element makes toArray throw and the definition report false.
            Vector v = (Vector) aTree.GetDataOfChild(sTags, 0x2f);
            if (v != null) {
                String[] tags = new String[v.size()];
                v.toArray(tags);
                SetTags(aName, tags);
            }
            String description = (String) aTree.GetDataOfChild(sDescription, 0x2f);
            if (description != null) {
                SetDescription(aName, description);
            }
            String userDescription = (String) aTree.GetDataOfChild(sUserDescription, 0x2f);
            if (userDescription != null) {
                SetUserDescription(aName, userDescription);
            }
            String elem = (String) aTree.GetDataOfChild(sElem, 0x2f);
            if (elem != null) {
                SetElem(aName, elem);
            }
            String extract = (String) aTree.GetDataOfChild(sExtract, 0x2f);
            if (extract != null) {
                SetExtract(aName, extract);
            }
            String regex = (String) aTree.GetDataOfChild(sRegEx, 0x2f);
            if (regex != null) {
                SetRegEx(aName, regex);
            }
            String typeUI = (String) aTree.GetDataOfChild(sTypeUI, 0x2f);
            if (typeUI != null) {
                SetTypeUI(aName, typeUI);
            }
            String visibility = (String) aTree.GetDataOfChild(sVisibility, 0x2f);
            if (visibility != null) {
                SetVisibility(aName, visibility);
            }
            // Called last; with a null set it does nothing, otherwise the name is tagged and the
            // set is recorded for RecallVariableSets.
            SetVarSet(aName, aVarSet);
        } catch (Exception x) {
            sLogger.warn(iCurrMarker, "Problem defining {}", aName, x);
            ok = false;
        }
        return ok;
    }

    /**
     * The two nulls select the (BG_TTree, String, String) overload: no category filter and no
     * variable set.
     */
    public int Define(BG_TTree aTree) {
        return Define(aTree, null, null);
    }

    //DO NOT use this outside of DEFINE() scope !!
    //null will define ALL names contained in this tree !!
    int Define(BG_TTree aTree, String aCatFilter, Byte aFilter, String aVarSet) {
        int count = 0;
        if (aTree != null) {
            String[] keys = aTree.GetChildrenList();
            for (int i = 0; i < keys.length; i++) {
                BG_TTree tree = aTree.GetChild(keys[i]);
                // A failing child is logged by the callee and does not stop the remaining
                // children.
                if (Define(keys[i], tree, aCatFilter, aFilter, aVarSet)) {
                    count++;
                }
            }
        }
        return count;
    }

    public int Define(BG_TTree aTree, String aCatFilter, String aVarSet) {
        return Define(aTree, aCatFilter, sFilterNone, aVarSet);
    }

    public boolean Define(T_TSmartName aSmartName) {
        return Define(aSmartName, null);
    }

    public boolean Define(T_TSmartName aSmartName, String aCatFilter) {
        return Define(aSmartName, aCatFilter, sFilterNone);
    }

    /**
     * The smart name's ID and definition tree are defined like a tree child.
     */
    public boolean Define(T_TSmartName aSmartName, String aCatFilter, Byte aFilter) {
        String name = aSmartName.getID();
        BG_TTree tree = aSmartName.getDefinition();
        String varSet = null;
        String scope = aSmartName.getScope();
        // A scope containing "_user_" puts the name into the variable set "Resources/" plus the
        // scope, e.g. scope "a_user_b" gives "Resources/a_user_b", so RecallVariableSets will
        // reload it.
        if (scope != null && scope.contains("_user_")) {
            varSet = "Resources/" + scope;
        }
        return Define(name, tree, aCatFilter, aFilter, varSet);
    }

    public int Define(List<T_TSmartName> aList) {
        return Define(aList, null);
    }

    public int Define(List<T_TSmartName> aList, String aCatFilter) {
        return Define(aList, aCatFilter, sFilterNone);
    }

    /**
     * Counts successful definitions only; a null list gives 0.
     */
    public int Define(List<T_TSmartName> aList, String aCatFilter, Byte aFilter) {
        int count = 0;
        if (aList != null) {
            Iterator<T_TSmartName> it = aList.iterator();
            while (it.hasNext()) {
                if (Define(it.next(), aCatFilter, aFilter)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Defines a Name backed by the table lookup, whose stored value is returned as is by the
     * lookup.
     */
    private void AddNameTemplateName(String aName, BG_TTree aTree, String aDefault) throws T_EException {
        if (IsDefined(aName)) {
            UnDefine(aName);
        }
        Define(aName, sName, sTable);
        // A Value that is not a String throws ClassCastException here, which the calling Define
        // turns into false.
        String value = (String) aTree.GetDataOfChild(sValue, 0x2f);
        if (value == null) {
            value = aDefault;
        }
        SetValue(aName, value);

        String format = (String) aTree.GetDataOfChild(sFormat, 0x2f);
        if (format != null) {
            SetFormat(aName, format);
        }
    }

    private void AddNumberTemplateName(
            String aName, BG_TTree aTree, boolean aAuto, Integer aDefault) throws T_EException {
        if (IsDefined(aName)) {
            UnDefine(aName);
        }
        Define(aName, aAuto ? sAutoNumber : sNumber, sTable);
        // The cast requires an Integer Value; any other class makes the definition fail.
        Integer value = (Integer) aTree.GetDataOfChild(sValue, 0x2f);
        if (value == null) {
            value = aDefault;
        }
        // With neither a tree value nor a default, the 0 seeded by Define remains.
        if (value != null) {
            SetValue(aName, value);
        }

        String format = (String) aTree.GetDataOfChild(sFormat, 0x2f);
        if (format != null) {
            SetFormat(aName, format);
        }
    }

    private void AddTimeTemplateName(String aName, BG_TTree aTree, String aDefaultJFormat) throws T_EException {
        if (IsDefined(aName)) {
            UnDefine(aName);
        }
        // Uses the time lookup, so a time name without a stored Date resolves to the moment of
        // each lookup.
        Define(aName, sTime, sTimeLookup);

        String format = (String) aTree.GetDataOfChild(sFormat, 0x2f);
        if (format != null) {
            SetFormat(aName, format);
        } else if (aDefaultJFormat != null) {
            SetJFormat(aName, aDefaultJFormat);
        }
    }

    /**
     * The Value must be a BG_TURL, because SetValue rejects anything else for URL-typed names.
     */
    private void AddUrlTemplateName(String aName, BG_TTree aTree, BG_TURL aDefaultURL) throws T_EException {
        if (IsDefined(aName)) {
            UnDefine(aName);
        }
        Define(aName, sURL, sTable);
        Object value = aTree.GetDataOfChild(sValue, 47);
        if (value == null) {
            value = aDefaultURL;
        }
        if (value != null) {
            SetValue(aName, value);
        }
    }

    /**
     * Settings are applied only when both Server and Method are present; Host defaults to
     * "localhost" and Cached to false.
     */
    private void ParseForServerQuery(String aName, BG_TTree aTree) throws T_EException {
        String server = (String) aTree.GetDataOfChild("Server", 0x2f);
        String method = (String) aTree.GetDataOfChild("Method", 0x2f);
        Hashtable params = (Hashtable) aTree.GetDataOfChild("Params", 0x2f);
        if (params == null) {
            params = new Hashtable(4);
        }
        // Without a Server or Method, the name keeps the lookup handler chosen by its Add method.
        if ((server != null) && (method != null)) {
            String host = (String) aTree.GetDataOfChild("Host", 0x2f);
            Boolean cached = (Boolean) aTree.GetDataOfChild("Cached", 0x2f);
            if (cached == null) {
                cached = Boolean.FALSE;
            }
            if (host == null) {
                host = "localhost";
            }
            // Children P1 up to P9 are copied into the parameter table, overriding entries of the
            // same key from Params.
            for (int i = 1; i <= 9; i++) {
                String test = ("P" + i);
                Object value = aTree.GetDataOfChild(test, 0x2f);
                if (value != null) {
                    params.put(test, value);
                }
            }
            // The conditional keys Definition and Dependencies are copied the same way, for use by
            // the conditional method.
            for (int i = 0; i < sConditionalParams.length; i++) {
                Object value = aTree.GetDataOfChild(sConditionalParams[i], 0x2f);
                if (value != null) {
                    params.put(sConditionalParams[i], value);
                }
            }
            SetServerQuery(aName, cached.booleanValue(), host, server, method, params);
        }
    }

    /**
     * Format and JFormat exclude each other: setting one removes the other, so the type handlers
     * never see both.
     */
    public void SetFormat(String aName, String aFormat) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.remove(sJFormat);
            ht.put(sFormat, aFormat);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public void SetJFormat(String aName, String aJFormat) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.remove(sFormat);
            ht.put(sJFormat, aJFormat);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    /**
     * JFormat is returned when present, otherwise Format, which may be null.
     */
    public String GetFormat(String aName) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            String format = (String) ht.get(sJFormat);
            if (format != null) {
                return format;
            }
            return (String) ht.get(sFormat);
        }
        throw new T_ENoSuchKeyException(aName);
    }

    public void SetElem(String aName, String aElem) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sElem, aElem);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetElem(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sElem);
    }

    public void SetExtract(String aName, String aExtract) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sExtract, aExtract);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetExtract(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sExtract);
    }

    public void SetRegEx(String aName, String aRegEx) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sRegEx, aRegEx);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetRegEx(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sRegEx);
    }

    /**
     * Only the text "URL" is recorded, stored as the sURL Byte; any other text or an unknown name
     * stores nothing and returns false.
     */
    private boolean SetTypeUI(String aName, String aTypeUI) {
        boolean ok = false;
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if ((ht != null) && "URL".equals(aTypeUI)) {
            ht.put("TypeUI", T_TName.sURL);
            ok = true;
        }
        return ok;
    }

    /**
     * Unlike the other getters, an unknown name gives null instead of an exception.
     */
    public Byte GetTypeUI(String aName) {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        return ht != null ? (Byte) ht.get(sTypeUI) : null;
    }

    /**
     * Null removes the value; any other value must match the stored type: URL needs a BG_TURL,
     * Number and AutoNumber an Integer, Name a String, Time a Date. E.g. the String "5" for a
     * Number throws T_EIncompatibleTypeException.
     */
    public void SetValue(String aName, Object aValue) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            if (aValue == null) {
                ht.remove(sValue);
            } else {
                // An Intern name or a table without a Type accepts any value, since none of the
                // checks below match.
                Byte type = (Byte) ht.get(sType);
                if (sURL.equals(type) && !(aValue instanceof BG_TURL)) {
                    throw new T_EIncompatibleTypeException(aName + " : " + aValue.toString());
                }
                if (sNumber.equals(type) && !(aValue instanceof Integer)) {
                    throw new T_EIncompatibleTypeException(aName + " : " + aValue.toString());
                }
                if (sAutoNumber.equals(type) && !(aValue instanceof Integer)) {
                    throw new T_EIncompatibleTypeException(aName + " : " + aValue.toString());
                }
                if (sName.equals(type) && !(aValue instanceof String)) {
                    throw new T_EIncompatibleTypeException(aName + " : " + aValue.toString());
                }
                if (sTime.equals(type) && !(aValue instanceof Date)) {
                    throw new T_EIncompatibleTypeException(aName + " : " + aValue.toString());
                }
                ht.put(sValue, aValue);
            }
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public Object GetValue(String aName) throws T_ENoSuchKeyException {
        return GetV(aName, sValue);
    }

    /**
     * The marker lets ClearCache tell a value filled by a cached query from one set by a
     * definition.
     */
    protected void SetCacheFilled(String aName) {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put("CacheFilled", Boolean.TRUE);
        }
    }

    /**
     * aKey is the inside of a token, name plus optional attributes, without delimiters.
     */
    public String ResolveKey(String aKey) throws T_ENoSuchKeyException {
        if (aKey == null) {
            return null;
        } else {
            // The flag only chooses the delimiters wrapped around the key when it cannot be
            // resolved, e.g. an unknown "X" comes back as "<X/>".
            return ResolveToken(aKey, FindDelimiterPair(aKey, sAlternateBToken, sAlternateEToken, false) != null);
        }
    }

    /**
     * Wraps the key in << and />> and returns null unless the result is fully resolved and parses
     * as a URL.
     */
    public BG_TURL ResolveKeyAsURL(String aKey) throws T_ENoSuchKeyException {
        return ResolveAsURL(sAlternateBToken + aKey + sAlternateEToken);
    }

    public Byte GetType(String aName) throws T_ENoSuchKeyException {
        return (Byte) GetV(aName, sType);
    }

    public String GetCategory(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sCategory);
    }

    public void SetCategory(String aName, String aCat) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sCategory, aCat);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String[] GetTags(String aName) throws T_ENoSuchKeyException {
        return (String[]) GetV(aName, sTags);
    }

    public void SetTags(String aName, String[] aTags) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sTags, aTags);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetVisibility(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sVisibility);
    }

    public void SetVisibility(String aName, String aVisibility) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sVisibility, aVisibility);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    /**
     * An explicit Description wins; otherwise a generated key "template." plus name plus
     * ".description" is returned, e.g. "template.Job.description", except for names in a variable
     * set or with category jp, wfp or prodpparams, which give null.
     */
    public String GetDescription(String aName) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht == null) {
            throw new T_ENoSuchKeyException(aName);
        }
        String d = (String) ht.get(sDescription);
        if (d != null) {
            return d;
        }
        // Names in a variable set get no generated key, whatever their category.
        Object vs = ht.get(sVarSet);
        if (vs != null) {
            return null;
        }
        Object cat = ht.get(sCategory);
        if ("jp".equals(cat)) {
            return null;
        }
        if ("wfp".equals(cat)) {
            return null;
        }
        if ("prodpparams".equals(cat)) {
            return null;
        }
        //not really a description, but...
        return "template." + aName + ".description";
    }

    public void SetDescription(String aName, String aDescription) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sDescription, aDescription);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetUserDescription(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sUserDescription);
    }

    public void SetUserDescription(String aName, String aDescription) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sUserDescription, aDescription);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetLocalization(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sInfo);
    }

    public void SetLocalization(String aName, String aInfo) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sInfo, aInfo);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetUserInfo(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sUserInfo);
    }

    public void SetUserInfo(String aName, String aInfo) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sUserInfo, aInfo);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    private boolean IsRemoveSpaces(String aName) {
        boolean remove = false;
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            Hashtable options = (Hashtable) ht.get(sFormattingOptions);
            if (options != null) {
                remove = Boolean.TRUE.equals(options.get(sRemoveSpaces));
            }
        }
        return remove;
    }

    /**
     * True only when DataFormat is TEXT and Encoding is XML, which is the case in which
     * ApplyFormattingOptions escapes XML.
     */
    public boolean IsFmtXMLEncoding(String aName) {
        boolean result = false;
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            Hashtable options = (Hashtable) ht.get(sFormattingOptions);
            if (options != null) {
                if ("TEXT".equals(options.get(sDataFormat))) {
                    result = "XML".equals(options.get(sEncoding));
                }
            }
        }
        return result;
    }

    /**
     * Requires a Method ending in "XPath" and a P1 taken from the attribute table first, then from
     * Params.
     */
    public boolean IsStreamedXML(String aName) {
        boolean result = false;
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            String method = (String) ht.get("Method");
            if ((method != null) && method.endsWith("XPath")) {
                String p1 = (String) ht.get("P1");
                if (p1 == null) {
                    Object params = ht.get("Params");
                    if ((params != null) && (params instanceof Hashtable)) {
                        p1 = (String) ((Hashtable) params).get("P1");
                    }
                }
                // The P1 text has to contain the "&@&1extracttext=0&@&" segment as it stands.
                if ((p1 != null) && (p1.indexOf("&@&1extracttext=0&@&") >= 0)) {
                    try {
                        // The result is the negation of a full match, so a P1 whose xpath segment
                        // ends in "/text()" counts as not streamed; a pattern error leaves false.
                        result = !Pattern.compile(".*@\\&1xpath=.*/text\\(\\)\\&@.*").matcher(p1).matches();
                    } catch (Throwable th) {
                        // ignore
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike most setters, an unknown name is ignored silently.
     */
    public void SetFormattingOptions(String aName, Hashtable aOptions) {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sFormattingOptions, aOptions);
        }
    }

    /**
     * Returns the input unchanged when it is null or empty, when the name or its options are
     * missing, or when DataFormat is none of TEXT, NUMBER or DATETIME.
     */
    private String ApplyFormattingOptions(String aName, String aValue) {
        String lReturn = aValue;
        if ((aValue != null) && aValue.length() > 0) {
            Hashtable ht = (Hashtable) iEnv.get(aName);
            if (ht == null) {
                return lReturn;
            }
            Hashtable options = (Hashtable) ht.get(sFormattingOptions);
            if (options == null) {
                return lReturn;
            }
            // TEXT steps run in order: trim, case change, then encoding; an exception part way
            // keeps the steps already applied.
            if ("TEXT".equals(options.get(sDataFormat))) {
                try {
                    if (Boolean.TRUE.equals(options.get(sRemoveSpaces))) {
                        lReturn = lReturn.trim();
                    }
                    Object tObj = options.get("Transformation");
                    if ("UPPERCASE".equals(tObj)) {
                        lReturn = lReturn.toUpperCase();
                    } else if ("LOWERCASE".equals(tObj)) {
                        lReturn = lReturn.toLowerCase();
                    }
                    Object eObj = options.get(sEncoding);
                    if ("XML".equals(eObj)) {
                        lReturn = StringEscapeUtils.escapeXml(lReturn);
                    } else if ("URL".equals(eObj)) {
                        // hex-encode the parts, keeping protocol, host and port readable
                        String szH1 = null;
                        //get protocol
                        if (lReturn.indexOf(':') >= 0) {
                            Matcher m = Pattern.compile("(?i)([a-z]*):(.*)").matcher(lReturn);
                            if (m.matches()) {
                                String protocol = m.group(1);
                                String rest = m.group(2);
                                if (rest.indexOf(':') >= 0) {
                                    // Host must consist of letters only and the port of digits;
                                    // anything else falls back to encoding the whole remainder.
                                    m = Pattern.compile("(?i)//([a-z]*):([0-9]*)/(.*)").matcher(rest);
                                    if (m.matches()) {
                                        szH1 = m.group(1);
                                        String port = m.group(2);
                                        String rest2 = m.group(3);
                                        lReturn = protocol + "://" + BG_TURL.ToHex(szH1) + ":" + port + "/" + BG_TURL.ToHex(rest2);
                                    } else {
                                        lReturn = protocol + ":" + BG_TURL.ToHex(rest);
                                    }
                                } else {
                                    lReturn = protocol + ":" + BG_TURL.ToHex(rest);
                                }
                            } else {
                                lReturn = BG_TURL.ToHex(lReturn);
                            }
                        } else {
                            lReturn = BG_TURL.ToHex(lReturn);
                        }
                    } else if ("CUSTOM".equals(eObj)) {
                        // Each Find/Replace pair is applied in vector order to the result of the
                        // previous one, so later pairs see earlier replacements.
                        Vector v = (Vector) options.get("CustomEncoding");
                        if (v != null) {
                            Iterator it = v.iterator();
                            while (it.hasNext()) {
                                Hashtable ht2 = (Hashtable) it.next();
                                lReturn = lReturn.replace((CharSequence) ht2.get("Find"), (CharSequence) ht2.get("Replace"));
                            }
                        }
                    }
                } catch (Exception x) {
                    sLogger.debug(iCurrMarker, "Problem applying TEXT Format on {}", aValue, x);
                }
            } else if ("NUMBER".equals(options.get(sDataFormat))) {
                try {
                    //parse
                    String inpDecSep = (String) options.get("InputDecimalSeparator");
                    String inpThouSep = (String) options.get("InputThousandsSeparator");
                    // decimalPos records the last position of the input decimal separator; it
                    // stays -1 when none is configured, and is only used when Decimals is
                    // negative.
                    int decimalPos = -1;
                    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                    if ((inpDecSep != null) && (inpDecSep.length() > 0)) {
                        dfs.setDecimalSeparator(inpDecSep.charAt(0));
                        // Example: "1.234,5" with input decimal "," and thousands "." parses as
                        // 1234.5, and decimalPos is 5.
                        decimalPos = aValue.lastIndexOf(inpDecSep);
                        if ((inpThouSep != null) && (inpThouSep.length() > 0)) {
                            dfs.setGroupingSeparator(inpThouSep.charAt(0));
                        } else {
                            // With a decimal separator but no thousands separator, grouping is set
                            // to the zero character so no grouping mark in the input is accepted.
                            dfs.setGroupingSeparator((char) 0);
                        }
                    }
                    DecimalFormat df = new DecimalFormat();
                    df.setDecimalFormatSymbols(dfs);
                    // The parse stops at the first character it cannot use; when nothing parses it
                    // returns null, the following steps throw, and the catch keeps the input
                    // unchanged.
                    Number n = df.parse(aValue, new ParsePosition(0));
                    //convert units
                    if (Boolean.TRUE.equals(options.get("Convert"))) {
                        Unit u1 = Unit.valueOf((String) options.get("ConvertFromUnit"));
                        Unit u2 = Unit.valueOf((String) options.get("ConvertToUnit"));
                        n = (new Measure(n.doubleValue(), u1)).convert(u2).getValue();
                    }
                    //output
                    String ouDecSep = (String) options.get("DecimalSeparator");
                    String ouThouSep = (String) options.get("ThousandsSeparator");
                    dfs = new DecimalFormatSymbols();
                    // DecimalSeparator is required; a missing one throws and the original text is
                    // kept.
                    dfs.setDecimalSeparator(ouDecSep.charAt(0));
                    boolean groupingUsed = false;
                    if ((ouThouSep != null) && (ouThouSep.length() > 0)) {
                        dfs.setGroupingSeparator(ouThouSep.charAt(0));
                        groupingUsed = true;
                    }
                    df = new DecimalFormat();
                    df.setDecimalFormatSymbols(dfs);
                    // Decimals is required and fixes both minimum and maximum fraction digits.
                    int dec = ((Number) options.get("Decimals")).intValue();
                    if (dec < 0) {
                        // A negative Decimals keeps as many fraction digits as the input had: for
                        // "1.234,5" with decimalPos 5 and length 7 this gives 7 - 1 - 5 = 1, so
                        // with output separator "." and no grouping the result is "1234.5".
                        dec = decimalPos >= 0 ? (aValue.length() - 1 - decimalPos) : 0;
                    }
                    df.setMaximumFractionDigits(dec);
                    df.setMinimumFractionDigits(dec);
                    if (!groupingUsed) {
                        df.setGroupingUsed(false);
                    }
                    // With AddLeadingZeros and a PreferredIntegerLength of 4, the value 7 is
                    // formatted as "0007".
                    if (Boolean.TRUE.equals(options.get("AddLeadingZeros"))) {
                        Number intSize = (Number) options.get("PreferredIntegerLength");
                        if (intSize != null) {
                            df.setMinimumIntegerDigits(intSize.intValue());
                        }
                    }
                    StringBuffer sb = new StringBuffer(50);
                    df.format(n, sb, new FieldPosition(0));
                    lReturn = sb.toString();
                } catch (Throwable x) {
                    sLogger.debug(iCurrMarker, "Problem applying NUMBER Format on {}", aValue, x);
                }
            } else if ("DATETIME".equals(options.get(sDataFormat))) {
                // Input is read as UNIX milliseconds, ISO 8601, or a custom SimpleDateFormat
                // pattern with InputTimeZone and InputLanguage.
                long millis = -1;
                Date date = null;
                Calendar test = null;
                Calendar test2 = null;
                String inputDateFormat = (String) options.get("InputDateTimeFormat");
                try {
                    //parse
                    if ("UNIX".equals(inputDateFormat)) {
                        // UNIX input sets only millis; date stays null, and formatting builds a
                        // Date from millis.
                        millis = Long.parseLong(lReturn);
                    } else if ("ISO8601".equals(inputDateFormat)) {
                        // XML_TDateParser handles the ISO 8601 text.
                        date = XML_TDateParser.parse(lReturn);
                    } else {
                        // The custom pattern, time zone and language are all read from the
                        // options; a missing pattern makes the constructor throw and the input is
                        // kept.
                        String inputDateTimeFormat = (String) options.get("CustomInputDateTimeFormat");
                        TimeZone tz = TimeZone.getTimeZone((String) options.get("InputTimeZone"));
                        Locale locale = new Locale((String) options.get("InputLanguage"));
                        SimpleDateFormat sdf = new SimpleDateFormat(inputDateTimeFormat, locale);
                        sdf.setTimeZone(tz);
                        date = sdf.parse(lReturn);
                        if (date == null) {
                            throw new Exception("Problem date-parsing as " + sdf.toPattern());
                        }
                        // Apostrophes are stripped before looking for pattern letters, so the
                        // checks below see the pattern text without them.
                        inputDateTimeFormat = OmitFixedChars(inputDateTimeFormat);
                        // A pattern without a year letter takes the current year in the input
                        // zone; month and day are filled the same way below. E.g. "HH:mm" parsing
                        // "14:30" gets today's date at 14:30 instead of the pattern's base date.
                        if (inputDateTimeFormat.indexOf("y") < 0) {
                            if (test == null) {
                                test = Calendar.getInstance(tz, locale);
                            }
                            if (test2 == null) {
                                test2 = Calendar.getInstance(tz, locale);
                                test2.setTime(date);
                            }
                            test2.set(Calendar.YEAR, test.get(Calendar.YEAR));
                        }
                        if (inputDateTimeFormat.indexOf("M") < 0) {
                            if (test == null) {
                                test = Calendar.getInstance(tz, locale);
                            }
                            if (test2 == null) {
                                test2 = Calendar.getInstance(tz, locale);
                                test2.setTime(date);
                            }
                            test2.set(Calendar.MONTH, test.get(Calendar.MONTH));
                        }
                        if (inputDateTimeFormat.indexOf("d") < 0) {
                            if (test == null) {
                                test = Calendar.getInstance(tz, locale);
                            }
                            if (test2 == null) {
                                test2 = Calendar.getInstance(tz, locale);
                                test2.setTime(date);
                            }
                            test2.set(Calendar.DAY_OF_MONTH, test.get(Calendar.DAY_OF_MONTH));
                        }
                        // test2 only exists when at least one field was filled in, so a complete
                        // pattern keeps the parsed date as is.
                        if (test2 != null) {
                            date = test2.getTime();
                        }
                    }
                    if (date != null) {
                        millis = date.getTime();
                    }
                    //format
                    String outputFormat = (String) options.get("DateTimeFormat");
                    // Without a parsed date, only millis of 0 or more are formatted, so a negative
                    // UNIX input leaves the text unchanged; a missing DateTimeFormat also leaves
                    // it unchanged.
                    if (((date != null) || (millis >= 0)) && (outputFormat != null)) {
                        if ("UNIX".equals(outputFormat)) {
                            lReturn = Long.toString(millis);
                        } else if ("ISO8601".equals(outputFormat)) {
                            // ISO output uses the TimeZone option for both the date part and the
                            // offset.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
                            SimpleDateFormat sdf2 = new SimpleDateFormat("Z");
                            TimeZone tz = TimeZone.getTimeZone((String) options.get("TimeZone"));
                            sdf.setTimeZone(tz);
                            sdf2.setTimeZone(tz);
                            String test3 = sdf2.format(date != null ? date : new Date(millis));
                            // The "Z" offset such as "+0200" is split after three characters and
                            // rejoined as "+02:00".
                            lReturn = sdf.format(date != null ? date : new Date(millis)) + test3.substring(0, 3) + ":" + test3.substring(3);
                        } else {
                            // Any other DateTimeFormat uses CustomDateTimeFormat with Language and
                            // TimeZone.
                            Locale locale = new Locale((String) options.get("Language"));
                            SimpleDateFormat sdf = new SimpleDateFormat((String) options.get("CustomDateTimeFormat"), locale);
                            sdf.setTimeZone(TimeZone.getTimeZone((String) options.get("TimeZone")));
                            lReturn = sdf.format(date != null ? date : new Date(millis));
                        }
                    }
                } catch (Throwable x) {
                    sLogger.debug(iCurrMarker, "Problem applying DATE Format on {}", aValue, x);
                }
            }
        }
        return lReturn;
    }

    /**
     * Loops until FindDelimiterPair finds no more pairs, removing one character per pass.
     */
    private static String OmitFixedChars(String aFormat) {
        String s = aFormat;
        while (true) {
            // Because begin and end token are both an apostrophe, the found pair has the same
            // index twice, so each pass removes a single apostrophe: "HH 'by' mm" becomes "HH by
            // mm". An apostrophe at index 0 is never matched, so "'T'HH" is returned unchanged.
            int[] idx = FindDelimiterPair(s, "'", "'", true);
            if (idx == null) {
                return s;
            }
            s = s.substring(0, idx[0]) + s.substring(idx[1] + 1);
        }
    }

    /**
     * Returns null for unknown names instead of throwing; the matching setter ignores unknown
     * names.
     */
    public String GetLocalised(String aName) {
        String loc = null;
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            loc = (String) ht.get("Localised");
        }
        return loc;
    }

    public void SetLocalised(String aName, String aValue) {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put("Localised", aValue);
        }
    }

    public void SetLocalizationFile(String aName, String aFile) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put(sLocalization, aFile);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String GetLocalizationFile(String aName) throws T_ENoSuchKeyException {
        return (String) GetV(aName, sLocalization);
    }

    /**
     * Collects the distinct LocalizationFile values of all names, in key enumeration order; names
     * without one are skipped.
     */
    public String[] GetLocalizationFiles() {
        Vector v = new Vector(5);
        String[] sns = GetAllKeys();
        String s = null;
        for (int i = 0; i < sns.length; i++) {
            try {
                s = GetLocalizationFile(sns[i]);
            } catch (Throwable th) {
            }
            if (s == null) {
                continue;
            }
            // A file used by several names is listed once.
            if (!v.contains(s)) {
                v.addElement(s);
            }
        }
        String[] lReturn = new String[v.size()];
        v.toArray(lReturn);
        return lReturn;
    }

    /**
     * The set is recorded even when aName is not defined, so RecallVariableSets will still reload
     * it.
     */
    public void SetVarSet(String aName, String aVarSet) {
        if (aVarSet != null) {
            Hashtable ht = (Hashtable) iEnv.get(aName);
            if (ht != null) {
                ht.put(sVarSet, aVarSet);
            }
            AddVariableSet(aVarSet);
        }
    }

    /**
     * Only an exact match of the stored VarSet counts; a null set never matches.
     */
    private boolean BelongsToVarSet(String aName, String aVarSet) {
        boolean belongs = false;
        if (aVarSet != null) {
            Hashtable ht = (Hashtable) iEnv.get(aName);
            if (ht != null) {
                belongs = aVarSet.equals(ht.get(sVarSet));
            }
        }
        return belongs;
    }

    /**
     * Notifies the recall observer first, then under the iEnv lock undefines every name of every
     * recorded set and defines them again from the trees the configuration proxy returns for each
     * set name.
     */
    public int RecallVariableSets(CFS_TProxy aCFS) {
        int count = 0;
        try {
            // The observer gets a null Observable and the text "RecallVariableSets" as argument.
            if (iRecallObserver != null) {
                iRecallObserver.update(null, "RecallVariableSets");
            }
            synchronized (iEnv) {
                // This is the live list, not a copy; redefining names only re-adds sets already
                // present, which AddVariableSet ignores.
                ArrayList<String> tmpVariableSets = iVariableSets;
                Iterator<String> it1 = tmpVariableSets.iterator();
                while (it1.hasNext()) {
                    count += UnDefineVarSet(it1.next());
                }
                String category = null;
                Iterator<String> it2 = tmpVariableSets.iterator();
                while (it2.hasNext()) {
                    String nm = it2.next();
                    BG_TTree tree = (BG_TTree) aCFS.Get(nm);
                    // Names come back tagged with the same set and without a category filter; a
                    // set the proxy returns no tree for defines nothing. Net result example: a set
                    // with 3 names reloaded with 4 gives -3 + 4 = 1.
                    count += Define(tree, category, nm);
                }
            }
        } catch (Throwable th) {
            sLogger.error("RecallVariableSets", th);
        }
        return count;
    }

    /**
     * Returns the previous observer so a caller can chain or restore it.
     */
    public Observer SetRecallObserver(Observer aObserver) {
        Observer tmObserver = iRecallObserver;
        iRecallObserver = aObserver;
        return tmObserver;
    }

    /**
     * On resolve failures this observer receives the message text first and then the exception,
     * each with a null Observable.
     */
    public Observer SetErrorObserver(Observer aObserver) {
        Observer tmpObserver = iErrorObserver;
        iErrorObserver = aObserver;
        return tmpObserver;
    }

    /**
     * A missing attribute gives null, while a missing name throws; most getters build on this
     * split.
     */
    Object GetV(String aName, String aKey) throws T_ENoSuchKeyException {
        Hashtable h = (Hashtable) iEnv.get(aName);
        if (h != null) {
            return h.get(aKey);
        }
        throw new T_ENoSuchKeyException(aName);
    }

    public void setContext(T_TContext aCtx) {
        iContext = aCtx;
    }

    public T_TContext getContext() {
        return iContext;
    }

    /**
     * Synchronized on the instance, so concurrent Increment and Decrement calls on one object do
     * not lose updates; SetValue from other paths does not take this lock.
     */
    public synchronized Integer Increment(String aName)
            throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
        return Crement(aName, +1);
    }

    public synchronized Integer Decrement(String aName)
            throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
        return Crement(aName, -1);
    }

    /**
     * The stored value must be an Integer, e.g. 4 becomes 5; SetValue then checks it against the
     * name's type, so a Name holding an Integer is rejected.
     */
    private synchronized Integer Crement(String aName, int aAmount)
            throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
        Integer integer = new Integer(((Integer) GetV(aName, sValue)).intValue() + aAmount);
        SetValue(aName, integer);
        return integer;
    }

    private void SetTypeHandler(String aName, T_ITypeHandler aHandler) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put("TypeHandler", aHandler);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    /**
     * Wraps the lookup kind in a generic lookup handler for this name.
     */
    private void SetLookupHandler(String aName, Byte aType) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            TGenericLookupHandler generic = new TGenericLookupHandler(aType);
            boolean clearCache = false;
            // Only the cached server-query kind clears the stored value, so its first lookup goes
            // to the server; the uncached kind keeps it.
            if (sServerQuery.equals(aType)) {
                clearCache = true;
            }
            SetLookupHandler(aName, generic, clearCache);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    private void SetLookupHandler(
            String aName, T_ILookupHandler aHandler, boolean aClearCache) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            ht.put("LookupHandler", aHandler);
            if (aClearCache) {
                ht.remove(sValue);
            }
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    /**
     * Up to three parameters are stored as P1 to P3; null ones are left out.
     */
    public void SetServerQuery(
            String aName, boolean aCached, String aHost, String aServer, String aMethod,
            Object aP1, Object aP2, Object aP3) throws T_ENoSuchKeyException {
        Hashtable params = new Hashtable(4);
        if (aP1 != null) {
            params.put("P1", aP1);
        }
        if (aP2 != null) {
            params.put("P2", aP2);
        }
        if (aP3 != null) {
            params.put("P3", aP3);
        }

        SetServerQuery(aName, aCached, aHost, aServer, aMethod, params);
    }

    /**
     * Stores the query settings and switches the name to the cached or uncached server-query
     * lookup.
     */
    private void SetServerQuery(
            String aName, boolean aCached, String aHost, String aServer,
            String aMethod, Hashtable aParams) throws T_ENoSuchKeyException {
        Hashtable ht = (Hashtable) iEnv.get(aName);
        if (ht != null) {
            // A null host keeps any host stored earlier; the lookup later throws "Unknown host"
            // when none is stored.
            if (aHost != null) {
                ht.put("Host", aHost);
            }
            ht.put("Server", aServer);
            ht.put("Method", aMethod);
            if ((aParams != null) && (aParams.size() > 0)) {
                ht.put("Params", aParams);
            }
            // For a cached query this also drops the current value, so settings changed here take
            // effect on the next resolve.
            SetLookupHandler(aName, aCached ? sServerQuery : sServerQueryNoCache);
        } else {
            throw new T_ENoSuchKeyException(aName);
        }
    }

    public String Resolve(String aName) {
        return Resolve(aName, true);
    }

    /**
     * A marked string is returned without its marker and without resolving. Double delimiters take
     * precedence: when both kinds occur, only the << />> tokens are replaced and single ones pass
     * through. Single tokens alone, when allowed, are first converted, e.g. "a<X/>b" to
     * "a<<X/>>b", and resolved again.
     */
    private String Resolve(String aName, boolean aCanHaveSingleBrackets) {
        String lReturn = null;
        if (IsMarked(aName)) {
            lReturn = OmitMarker(aName);
        } else {
            int[] delims = FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false);
            if (delims != null) {
                lReturn = DoResolve(aName, true, delims);
            } else {
                delims = aCanHaveSingleBrackets ? FindDelimiterPair(aName, sBToken, sEToken, false) : null;
                if (delims == null) {
                    // no <name/>- or <<name/>>-pairs
                    lReturn = OmitMarker(aName);
                } else {
                    // <name/>-pairs found. Special case!!
                    // All of them should be handled 1st by converting them to
                    // <<name/>>-pairs.
                    aName = DoConvert2AlternateDelimiters(aName, delims);
                    lReturn = Resolve(aName);
                }
            }
        }
        return lReturn;
    }

    /**
     * Returns the positions of every token, each as the begin-token index and the end-token index
     * in aName; double tokens take precedence, and null means marked or no tokens.
     */
    public static ArrayList<int[]> FindAllTokensToResolve(String aName) {
        ArrayList<int[]> lReturn = null;
        if (!IsMarked(aName)) {
            int[] delims = FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false);
            if (delims != null) {
                lReturn = DoFindAllTokensToResolve(aName, true, delims);
            } else {
                // no double delims: maybe single delims?
                delims = FindDelimiterPair(aName, sBToken, sEToken, false);
                if (delims != null) {
                    lReturn = DoFindAllTokensToResolve(aName, false, delims);
                }
            }
        }
        return lReturn;
    }

    /**
     * Walks the text token by token: text before each token is copied, the token's inside is
     * resolved and appended, and the search continues after its end token. E.g. "a<<X/>>b<<Y/>>"
     * with X resolving to "1" and Y unknown gives "a1b<<Y/>>".
     */
    private String DoResolve(String aName, boolean aIsDoubleChars, int[] aFirstDelims) {
        StringBuilder sb = new StringBuilder(aName.length() * 2 + 5);
        String bToken = aIsDoubleChars ? sAlternateBToken : sBToken;
        String eToken = aIsDoubleChars ? sAlternateEToken : sEToken;
        String s = null;
        int[] delims = aFirstDelims;
        while (true) {
            if (s == null) {
                s = aName;
            } else {
                // Each search runs on the remaining text only, so a resolved value that contains
                // tokens is never searched again here; ResolveToken resolves it itself.
                delims = FindDelimiterPair(s, bToken, eToken, false);
            }
            if (delims == null) {
                sb.append(s);
                break;
            }
            sb.append(s.substring(0, delims[0]));
            // The token inside runs from after the begin token up to the start of the end token.
            String k = s.substring(delims[0] + bToken.length(), delims[1]);
            k = ResolveToken(k, aIsDoubleChars);
            sb.append(k);
            s = s.substring(delims[1] + eToken.length());
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Positions are found in ever shorter remainders and shifted back by offSet so they index the
     * original text.
     */
    private static ArrayList<int[]> DoFindAllTokensToResolve(String aName, boolean aIsDoubleChars, int[] aFirstDelims) {
        ArrayList<int[]> lReturn = new ArrayList<int[]>(20);
        String bToken = aIsDoubleChars ? sAlternateBToken : sBToken;
        String eToken = aIsDoubleChars ? sAlternateEToken : sEToken;
        String s = null;
        int[] delims = aFirstDelims;
        int offSet = 0;
        while (true) {
            if (s == null) {
                s = aName;
            } else {
                delims = FindDelimiterPair(s, bToken, eToken, false);
            }
            if (delims == null) {
                break;
            }
            // Example: in "a<X/>b<Y/>" the first pair is (1,3), the rest "b<Y/>" starts at 5, and
            // its pair (1,3) is returned as (6,8).
            int idx1 = delims[1] + eToken.length();
            s = s.substring(idx1);
            // Shifting in place is fine because FindDelimiterPair returns a new array for each
            // call.
            for (int i = 0; i < delims.length; i++) {
                delims[i] += offSet;
            }
            lReturn.add(delims);
            offSet += idx1;
        }
        return lReturn;
    }

    /**
     * Marked text and text that already contains double tokens are returned unchanged.
     */
    public static String Convert2AlternateDelimiters(String aName) {
        if (IsMarked(aName)) {
            return aName;
        }
        if (FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false) != null) {
            return aName;
        }
        int[] delims = FindDelimiterPair(aName, sBToken, sEToken, false);
        if (delims == null) {
            return aName;
        } else {
            return DoConvert2AlternateDelimiters(aName, delims);
        }
    }

    /**
     * Each single token gets an extra "<" before it and ">" after its "/>"; the +2 steps over the
     * two characters of "/>". E.g. "a<X/>b" becomes "a<<X/>>b".
     */
    private static String DoConvert2AlternateDelimiters(String aName, int[] aFirstDelims) {
        ArrayList<int[]> aList = DoFindAllTokensToResolve(aName, false, aFirstDelims);
        if ((aList != null) && (aList.size() > 0)) {
            StringBuilder sb = new StringBuilder(aName.length() + 2 + (2 * aList.size()));
            int idx = 0;
            Iterator<int[]> it = aList.iterator();
            while (it.hasNext()) {
                int[] first = it.next();
                sb.append(aName.substring(idx, first[0]));
                sb.append(sBToken);
                sb.append(aName.substring(first[0], first[1] + 2));
                sb.append(">");
                idx = first[1] + 2;
            }
            sb.append(aName.substring(idx));
            return sb.toString();
        }
        return aName;
    }

    /**
     * Returns null when the resolved text still contains tokens, is marked, or cannot be turned
     * into a URL.
     */
    public BG_TURL ResolveAsURL(String aName) {
        BG_TURL lReturn = null;
        String ss = Resolve(aName);
        if (IsFullyResolved(ss)) {
            lReturn = AsURL2(ss);
        }
        return lReturn;
    }

    public static BG_TURL AsURL2(String aName) {
        BG_TURL lReturn = null;
        String fileScheme = "file://";
        // Removes ':', '<' and '>' from the path beyond the first path segment before any of the
        // cases below.
        String name = PrepareToAsURL(aName);
        if (name.startsWith(fileScheme)) {
            name = fileScheme + BG_TURL.ToHex(name.substring(fileScheme.length()));
        } else if (name.startsWith("//")) {
            name = "file:" + BG_TURL.ToHex(name);
        } else if (name.startsWith("\\\\")) {
            try {
                lReturn = BG_TURL.LocalToBG_TURL(name);
            } catch (Exception x) {
            }
        }
        try {
            if (lReturn == null) {
                lReturn = new BG_TURL(name);
            }
        } catch (Exception x) {
            sLogger.debug("T_TName:AsURL2 failed for {} -> {}", new Object[]{aName, name, x});
        }
        return lReturn;
    }

    /**
     * The original URL object comes back when nothing changed, when tokens remain unresolved, or
     * when the resolved text cannot be parsed; in the last case the error observer is told.
     */
    public BG_TURL Resolve(BG_TURL aURL) {
        BG_TURL lReturn = null;
        String urlString = aURL.toString2();
        String resolved = Resolve(urlString);
        // Compares the resolved text with the text it came from, so single tokens that came from a
        // value do not count as unresolved.
        if (WasFullyResolved(resolved, urlString)) {
            if (urlString.equals(resolved)) {
                lReturn = aURL;
            } else {
                try {
                    lReturn = BG_TURL.FromString2(resolved);
                } catch (Exception x) {
                    lReturn = aURL;
                    StringBuilder sb = new StringBuilder(80);
                    sb.append("Problem resolving ");
                    sb.append(urlString);
                    String msg = sb.toString();
                    sLogger.debug(iCurrMarker, msg, x);
                    if (iErrorObserver != null) {
                        iErrorObserver.update(null, msg);
                        iErrorObserver.update(null, x);
                    }
                }
            }
        } else {
            lReturn = aURL;
        }
        return lReturn;
    }

    /**
     * Marked text counts as unresolved; otherwise the text is resolved when it holds no token of
     * either kind.
     */
    public static boolean IsFullyResolved(String aName) {
        if (IsMarked(aName)) {
            // does not contain <name/>- or <<name/>>-pairs, but still contains
            // database- or other characters that will hurt us
            return false;
        } else {
            // first of all, search for <<name/>>-pairs
            int[] delims = FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false);
            // still nothing?, then search for <name/>-pairs
            if (delims == null) {
                delims = FindDelimiterPair(aName, sBToken, sEToken, false);
            }
            boolean lReturn = delims == null;
            // When placeholder checking is on, the exact unresolved-XPath and unresolved-XMP
            // placeholder texts also count as unresolved.
            if (sConsiderXPathUnresolved && lReturn) {
                if (sXPathUnresolved.equals(aName) || sXMPXPathUnresolved.equals(aName)) {
                    // the placeholder for an unresolved (XMP) XPath counts as unresolved
                    lReturn = false;
                }
            }
            return lReturn;
        }
    }

    /**
     * Same placeholder rule as IsFullyResolved, applied on top of the comparison with the original
     * text.
     */
    public boolean WasFullyResolved(String aName, String aOrig) {
        boolean lReturn = CalcWasFullyResolved(aName, aOrig);
        if (sConsiderXPathUnresolved && lReturn) {
            if (sXPathUnresolved.equals(aName) || sXMPXPathUnresolved.equals(aName)) {
                // see remarks in <code>IsFullyResolved(final String aName)</code>
                lReturn = false;
            }
        }
        return lReturn;
    }

    /**
     * Example: an original "<<X/>>" that resolves to "a<b/>c" counts as resolved, since the single
     * token came from a value; an original "x<b/>" left as it was counts as unresolved.
     */
    private boolean CalcWasFullyResolved(String aName, String aOrig) {
        int[] delims;
        if (IsMarked(aName)) {
            // does not contain <name/>- or <<name/>>-pairs, but still contains
            // database- or other characters that will hurt us
            return false;
        } else if (IsMarked(aOrig)) {
            // aOrig was marked, but it did not contain <name/>- or <<name/>>-pairs
            // before, so we know aName is free of any hurtful stuff as well.
            return true;
        }
        // first of all, search for <<name/>>-pairs
        delims = FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false);
        if (delims != null) {
            // still <<name/>>-pairs -> be carefull.
            return false;
        }
        // still nothing?, then search for <name/>-pairs
        delims = FindDelimiterPair(aName, sBToken, sEToken, false);
        if (delims == null) {
            // the result does not contain hurtful pairs
            return true;
        }
        // ok, so we have <name/>-pairs in the result, so aOrig must contain the same pairs
        // OR must have a <name/>-pair more.
        delims = FindDelimiterPair(aOrig, sAlternateBToken, sAlternateEToken, false);
        // Single tokens in the result are accepted only when the original had double tokens, i.e.
        // when they may have come from a resolved value.
        if (delims != null) {
            return true;
        } else {
            // <name/>-pairs in the result, but no <<name/>>-pairs in the original
            return false;
        }
    }

    /**
     * Checks for a token with caller-given delimiters, without the marker test, plus the
     * placeholder rule.
     */
    public static boolean IsFullyResolved(String aValue, String aBToken, String aEToken) {
        boolean lReturn = FindDelimiterPair(aValue, aBToken, aEToken, false) == null;
        if (sConsiderXPathUnresolved && lReturn) {
            if (sXPathUnresolved.equals(aValue) || sXMPXPathUnresolved.equals(aValue)) {
                // see remarks in <code>IsFullyResolved(final String aName)</code>
                lReturn = false;
            }
        }
        return lReturn;
    }

    /**
     * A URL counts as resolved only when both host and path do; null gives false.
     */
    public static boolean IsFullyResolved(BG_TURL aURL) {
        if ((aURL != null) && IsFullyResolved(aURL.GetHost())) {
            return IsFullyResolved(aURL.GetPath());
        } else {
            return false;
        }
    }

    /**
     * The marker is added only to text holding single tokens and no double tokens; Resolve then
     * returns it verbatim without the marker instead of expanding those tokens.
     */
    public static String AddMarker(String aName) {
        if (IsMarked(aName)) {
            return aName;
        }
        // does it contain <<name/>>-pairs?
        if (FindDelimiterPair(aName, sAlternateBToken, sAlternateEToken, false) != null) {
            return aName;
        }
        // does it contain <name/>-pairs?
        int[] delims = FindDelimiterPair(aName, sBToken, sEToken, false);
        if (delims == null) {
            return aName;
        }
        // Text without any tokens gets no marker, since Resolve would leave it unchanged anyway.
        return sMarker + aName;
    }

    public static String OmitMarker(String aName) {
        if (IsMarked(aName)) {
            return aName.substring(sMarker.length());
        } else {
            return aName;
        }
    }

    public static boolean IsMarked(String aValue) {
        return aValue != null && aValue.startsWith(sMarker);
    }

    /**
     * Deletes every token including its delimiters, double tokens first, and repeats until none
     * remain: "a<<X/>>b<Y/>c" becomes "ab<Y/>c" and then "abc". Null and marked text are returned
     * as they are.
     */
    public static String OmitUnResolved(String aName) {
        if (aName == null || IsMarked(aName)) {
            return aName;
        }
        String lReturn = aName;
        StringBuilder sb = new StringBuilder(lReturn.length());
        int[] delims;
        while ((delims = FindNextTokenToResolve(lReturn)) != null) {
            sb.setLength(0);
            sb.append(lReturn.substring(0, delims[0]));
            // The found begin token tells which end token length to skip.
            if (lReturn.substring(delims[0]).startsWith(sAlternateBToken)) {
                sb.append(lReturn.substring(delims[1] + sAlternateEToken.length()));
            } else {
                sb.append(lReturn.substring(delims[1] + sEToken.length()));
            }
            lReturn = sb.toString(); // set new lReturn
        }
        return lReturn;
    }

    /**
     * "%" is replaced first, so the escapes added afterwards are not encoded again: "a b%" becomes
     * "a%20b%25".
     */
    public static String Encode(String aName) {
        return aName.replace("%", "%25")
                .replace(" ", "%20")
                .replace("<", "%3C")
                .replace(">", "%3E")
                .replace("/", "%2F");
    }

    /** return all template names referred to */
    public static Vector<String> GetDependencies(String aSN) {
        if (IsMarked(aSN)) {
            return null;
        }
        // Double tokens take precedence: if any exist, single tokens are not listed. Marked text
        // or text without tokens gives null rather than an empty vector.
        int[] di = FindNextTokenToResolve(aSN, sAlternateBToken, sAlternateEToken);
        if (di != null) {
            return GetDependencies(aSN, di, sAlternateBToken, sAlternateEToken);
        }
        di = FindNextTokenToResolve(aSN, sBToken, sEToken);
        if (di != null) {
            return GetDependencies(aSN, di, sBToken, sEToken);
        }
        return null;
    }

    /**
     * Loops over the tokens of one kind, collecting each token's name and continuing in the text
     * after it.
     */
    private static Vector<String> GetDependencies(String aSN, int[] aDI, String aBToken, String aEToken) {
        Vector<String> lVC = new Vector<String>();
        String token = aBToken;
        int[] di = aDI;
        String s = aSN;
        do {
            String tmp = s.substring(di[0] + token.length(), di[1]);
            // Only the part before the first space is kept, dropping inline attributes: "<<A
            // format=\"x\"/>>x<<B/>>" yields A and B.
            tmp = tmp.split(" ")[0];
            //naam van invoerveld eruit
            s = s.substring(di[1] + token.length());
            lVC.add(tmp);
            di = FindNextTokenToResolve(s, token, aEToken);
        } while (di != null);
        return lVC;
    }

    /**
     * Resolves the inside of one token; on failure the token comes back with its delimiters, so
     * the caller's text keeps it for a later attempt.
     */
    private String ResolveToken(String aName, boolean aIsDoubleChars) {
        String lReturn = null;
        boolean delimFound = false;
        Object o = null;
        // the complete token, attributes included
        String original = aName;
        // Format, Extract, ...
        String format = null;
        String elem = null;
        String extr = null;
        String regex = null;
        // rest: Format, Extract, ...
        String rest = null;
        // step 1: aName Format="xxx" Extract="xxx"
        int idx2 = aName.indexOf('=');
        int idx1 = -1;
        // Attributes are only looked for when an '=' occurs after index 0. The split point is a
        // space: when the first space comes before the first '=', the last space before that '='
        // is used instead.
        if (idx2 > 0) {
            // Name Format="xxx" Extract="xxx"
            idx1 = aName.indexOf(' ');
            if (idx1 <= idx2) {
                // move on to the last space before the '='
                int idx0 = idx1;
                while (true) {
                    idx0 = aName.indexOf(' ', idx1 + 1);
                    if (idx0 <= idx1 || idx0 > idx2) {
                        break;
                    }
                    idx1 = idx0;
                }
            }
        }
        // Example: "My Name format=\"x\"" has '=' at 14; the spaces at 2 and 7 both come before
        // it, so the split is at 7, giving the name "My Name" and the rest "format=\"x\"".
        if (idx1 > 0) { // test (1) instead of 0 to avoid names begin with space
            // Name Format="xxx" Extract="xxx"
            rest = aName.substring(idx1 + 1);
            aName = aName.substring(0, idx1);
        }
        // step 2: rest = Format="xxx" Extract="xxx"
        if (rest != null) {
            {
                //
                // Format = "xxx"
                //
                String token = "format=\"";
                // Attribute keys are matched exactly as written here, in lower case with no space
                // around '='; anything else stays in the rest and is ignored.
                idx2 = rest.indexOf(token);
                if (idx2 >= 0) {
                    // rest 'Format', so look 4 closing quote
                    idx1 = rest.indexOf('"', idx2 + token.length());
                    if (idx1 >= 0) {
                        // closing found, so set format
                        format = rest.substring(idx2 + token.length(), idx1);
                        // remove Format="xxx" from rest
                        rest = rest.substring(0, idx2) + rest.substring(idx1 + 1);
                    }
                }
            }
            {
                //
                // ELem = "xxx"
                //
                String token = "elem=\"";
                idx2 = rest.indexOf(token);
                if (idx2 >= 0) {
                    // rest 'ELem', so look 4 closing quote
                    idx1 = rest.indexOf('"', idx2 + token.length());
                    if (idx1 >= 0) {
                        // closing found, so set ELem
                        elem = rest.substring(idx2 + token.length(), idx1);
                        // remove ELem="xxx" from rest
                        rest = rest.substring(0, idx2) + rest.substring(idx1 + 1);
                    }
                }
            }
            {
                //
                // Extract = "xxx"
                //
                String token = "extract=\"";
                idx2 = rest.indexOf(token);
                if (idx2 >= 0) {
                    // rest 'Extract', so look 4 closing quote
                    idx1 = rest.indexOf('"', idx2 + token.length());
                    if (idx1 >= 0) {
                        // closing found, so set extract
                        extr = rest.substring(idx2 + token.length(), idx1);
                        // remove Extract="xxx" from rest
                        rest = rest.substring(0, idx2) + rest.substring(idx1 + 1);
                    }
                }
            }
            {
                //
                // RegEx = "xxx"
                //
                String token = "regex=\"";
                idx2 = rest.indexOf(token);
                if (idx2 >= 0) {
                    // rest 'RegEx', so look 4 closing quote
                    idx1 = rest.indexOf('"', idx2 + token.length());
                    if (idx1 >= 0) {
                        // closing found, so set regex
                        regex = rest.substring(idx2 + token.length(), idx1);
                        // remove RegEx="xxx" from rest
                        rest = rest.substring(0, idx2) + rest.substring(idx1 + 1);
                    }
                }
            }
        }
        Hashtable lTable = null;
        // step 3: aName
        {
            if (aName != null) {
                // A name missing from iEnv gets one chance to be defined by the global user lookup
                // handler, after which the table is read again.
                lTable = (Hashtable) iEnv.get(aName);
                if (lTable == null) {
                    // give the user lookup handler a chance to define the name
                    try {
                        // The value this first call returns is not used; only a definition it
                        // creates in iEnv counts.
                        if (iGlobalUserLH != null) {
                            iGlobalUserLH.Lookup(aName, this);
                        }
                        lTable = (Hashtable) iEnv.get(aName);
                    } catch (Exception x) {
                        sLogger.debug(iCurrMarker, "Problem Lookup for {}", aName, x);
                    }
                }
                if (lTable != null) {
                    if (IsCategoryEnabledForResolving((String) lTable.get(sCategory))) {
                        // The global handlers are preferred; the name's own handlers fill in only
                        // where no global one is set. With neither kind of handler available, a
                        // warning is logged and the token stays unresolved.
                        T_ILookupHandler handlerOverride = iGlobalUserLH;
                        T_ITypeHandler handlerToUse = iGlobalUserTH;
                        T_ILookupHandler tLUH = (T_ILookupHandler) lTable.get("LookupHandler");
                        T_ITypeHandler tTH = (T_ITypeHandler) lTable.get("TypeHandler");
                        if (handlerOverride == null) {
                            handlerOverride = tLUH;
                        }
                        if (handlerToUse == null) {
                            handlerToUse = tTH;
                        }
                        if ((handlerOverride == null) || (handlerToUse == null)) {
                            // critical : we know about name, but the type handler
                            //            or the lookup handler has not been set
                            if (handlerOverride == null) {
                                sLogger.warn(iCurrMarker, "Template: {} no lookup handler", aName);
                            }
                            if (handlerToUse == null) {
                                sLogger.warn(iCurrMarker, "Template: {} no type handler", aName);
                            }
                        } else {
                            String oldFormat = null;
                            String oldJFormat = null;
                            try {
                                // 1. LOOKUP
                                // the global user lookup handler goes first
                                if (iGlobalUserLH != null) {
                                    // The global lookup goes first; the name's own lookup runs
                                    // only when it returns null.
                                    o = iGlobalUserLH.Lookup(aName, this);
                                }
                                // then the embedded local lookup handler
                                if (o == null && tLUH != null) {
                                    o = tLUH.Lookup(aName, this);
                                }
                                sLogger.debug(iCurrMarker, "Lookup for Template: {} : {}", aName,
                                    o != null ? o.toString() : null);
                                // 2. TRANSFORM
                                if (format != null) {
                                    // 1. remember old setting
                                    oldJFormat = (String) GetV(aName, sJFormat);
                                    // An inline format replaces the stored one only for this
                                    // resolve; the finally block restores the stored JFormat or
                                    // Format.
                                    oldFormat = GetFormat(aName);
                                    // 2. set new format
                                    SetFormat(aName, format);
                                }
                                //global override was set
                                if (iGlobalUserTH != null) {
                                    // A non-null text from the global type handler wins; otherwise
                                    // the name's own type handler formats the value.
                                    lReturn = iGlobalUserTH.Handle(aName, this, o);
                                }
                                // Only use embedded local handler when global overruled version was not handle.
                                if (lReturn == null && tTH != null) {
                                    lReturn = tTH.Handle(aName, this, o);
                                }
                                // ok
                                sLogger.debug(iCurrMarker, "TypeHandling for Template: {} : {}", aName, lReturn != null ? lReturn : null);
                                if (lReturn != null) {
                                    //Lookup and TypeHandler ok! Resolving done
                                    delimFound = true;
                                }
                            } catch (Exception x) {
                                StringBuilder sb = new StringBuilder(80);
                                sb.append("Problem Lookup(2) for ");
                                sb.append(aName);
                                String msg = sb.toString();
                                sLogger.debug(iCurrMarker, msg, x);
                                if (iErrorObserver != null) {
                                    iErrorObserver.update(null, msg);
                                    iErrorObserver.update(null, x);
                                }
                                // An exception leaves delimFound false, so step 4 still replaces
                                // this with the delimited original.
                                lReturn = original;
                            } finally {
                                try {
                                    // A stored JFormat is restored in preference to a Format,
                                    // since each setter removes the other.
                                    if (oldJFormat != null) {
                                        SetJFormat(aName, oldJFormat);
                                    } else if (oldFormat != null) {
                                        // reset old setting
                                        SetFormat(aName, oldFormat);
                                    }
                                } catch (Throwable ex) {
                                }
                            }
                        }
                        try {
                            // Inline attributes take precedence; the stored Elem, Extract and
                            // RegEx are only used when the token did not give them.
                            if (elem == null) {
                                elem = GetElem(aName);
                            }
                            if (extr == null) {
                                extr = GetExtract(aName);
                            }
                            if (regex == null) {
                                regex = GetRegEx(aName);
                            }
                        } catch (Exception x) {
                        }
                    } else {
                        sLogger.debug(iCurrMarker, "key disabled for resolving: {}", aName);
                    }
                } else {
                    // name was not defined
                    sLogger.debug(iCurrMarker, "Template not found: {}", aName);
                }
            }
        }
        // step 4: delimFound
        // lReturn is name
        // delimFound is flag
        // Merge Format, Extract (which have to be refreshed!!)
        if (delimFound) {
            // Only a non-null text from a type handler sets delimFound; every other path ends in
            // the else branch below.
            if (lReturn != null) {
                String handled = lReturn;
                // A value containing its own token in single delimiters, with the same attributes,
                // would resolve forever; the exception leaves Resolve uncaught. E.g. X with value
                // "a<X/>" throws here.
                if (lReturn.indexOf(sBToken + original + sEToken) >= 0) {
                    // String cannot contain itself!!
                    throw new IllegalArgumentException("Circular dependency detected in sn " + original);
                } else {
                    // The value is resolved again so it may refer to other names; for names whose
                    // Method is exactly "XPath" single tokens in the value are left alone.
                    lReturn = Resolve(lReturn,
                            //disallow <..> and <<..>> combinations for xpathing
                            !"XPath".equals(lTable.get("Method")));
                }
                // check if it was fully resolved
                boolean fullyResolved = WasFullyResolved(lReturn, handled);
                // Post-processing runs only on fully resolved text, in the order RegEx, Elem,
                // Extract, formatting options. E.g. "ID-042" with regex "ID-(\\d+)" gives "042",
                // and Extract "1,2" then gives "42".
                if (fullyResolved) {
                    if (regex != null) {
                        lReturn = ApplyRegEx(lReturn, regex);
                    }
                    if (elem != null) {
                        lReturn = ApplyElem(lReturn, elem);
                    }
                    if (extr != null) {
                        lReturn = ApplyExtr(lReturn, extr);
                    }
                    lReturn = ApplyFormattingOptions(aName, lReturn);
                }
            }
        } else {
            // something went wrong, return the original
            lReturn = (aIsDoubleChars ? sAlternateBToken : sBToken) + original +
                    (aIsDoubleChars ? sAlternateEToken : sEToken);
        }
        return lReturn;
    }

    /**
     * Marked text has nothing to resolve; otherwise the first double token is preferred to the
     * first single one.
     */
    static int[] FindNextTokenToResolve(String aValue) {
        if (IsMarked(aValue)) {
            return null;
        }
        int[] lDelims = FindDelimiterPair(aValue, sAlternateBToken, sAlternateEToken, false);
        if (lDelims == null) {
            lDelims = FindDelimiterPair(aValue, sBToken, sEToken, false);
        }
        return lDelims;
    }

    //package private static
    static int[] FindNextTokenToResolve(String aValue, String aBToken, String aEToken) {
        // Unlike the one-argument version, this does no marker check.
        int[] lDelims = FindDelimiterPair(aValue, aBToken, aEToken, false);
        return lDelims;
    }

    /**
     * Returns the index of the begin token and the index where the end token starts, e.g. "x<A/>"
     * gives (1,3), or null when no pair is found or aName is null.
     */
    public static int[] FindDelimiterPair(String aName, String aBToken, String aEToken, boolean aFindAll) {
        int[] lReturn = null;
        if (aName == null) {
            return lReturn;
        }
        int lWasAt = 0;
        while (lReturn == null) {
            // The first end token from lWasAt is taken, then the nearest begin token before it, so
            // nested tokens pair from the innermost one.
            int idx1 = aName.indexOf(aEToken, lWasAt);
            // An end token at index 0 ends the search, so "/>x<A/>" gives null.
            if (idx1 > 0) {
                //found braces?
                int idx2 = aName.lastIndexOf(aBToken, idx1);
                if (idx2 >= 0) {
                    // Without aFindAll, a newline between the begin token and the end token
                    // rejects the pair, e.g. "<a\nb/>" gives null, and the search goes on after
                    // that end token.
                    int idx3 = aFindAll ? -1 : aName.indexOf("\n", idx2);
                    if (aFindAll || idx3 <= idx2 || idx3 >= idx1) {
                        lReturn = new int[2];
                        lReturn[0] = idx2;
                        lReturn[1] = idx1;
                        // The loop still stops at the first pair, because lReturn is no longer
                        // null; aFindAll only skips the newline check.
                        if (aFindAll) {
                            lWasAt = idx1 + aEToken.length();
                        } else {
                            break;
                        }
                    } else {
                        // linebreak found after <
                        // <XPath method="abc"
                        // /test">/test
                        // in case of java and Regular Expressions this must be transparent!
                        lWasAt = idx1 + aEToken.length();
                    }
                } else {
                    // no begin brace
                    lWasAt = idx1 + aEToken.length();
                }
            } else {
                // no braces
                break;
            }
        }
        return lReturn;
    }

    /**
     * Passes an "ALWAYS" marker to the log calls that use iCurrMarker, which a logging
     * configuration can match; false passes a null marker.
     */
    public void setDebugOn(boolean aOnOff) {
        iCurrMarker = aOnOff ? MarkerFactory.getMarker("ALWAYS") : null;
    }

    /**
     * Any positive level switches the marker on; zero or less switches it off.
     */
    @Deprecated
    public void SetDebugLevel(int aLevel) {
        setDebugOn(aLevel > 0);
    }

    @Deprecated
    public int GetDebugLevel() {
        return iCurrMarker != null ? 1 : 0;
    }

    private static String PrepareToAsURL(String aStr) {
        String lReturn = aStr;
        // very very very simple test
        int idx0 = lReturn.indexOf("//");
        if (idx0 > 0) {
            // find server name
            int idx1 = lReturn.indexOf('/', idx0 + 2);
            if (idx1 > 0) {
                // find path
                int idx2 = lReturn.indexOf('/', idx1 + 1);
                if (idx2 > 0) {
                    // limit it to a ":<>"
                    lReturn = lReturn.substring(0, idx2 + 1) + OmitChars(lReturn.substring(idx2 + 1), ":<>");
                }
            }
        }
        return lReturn;
    }

    /**
     * The builder is only created at the first character to drop, so text without such characters
     * comes back as the same instance: OmitChars("a:b<c", ":<>") gives "abc".
     */
    public static String OmitChars(String aValue, String aChars) {
        String lReturn = aValue;
        StringBuilder sb = null;
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            if (aChars.indexOf(c) >= 0) {
                if (sb == null) {
                    sb = new StringBuilder(aValue.length());
                    sb.append(aValue.substring(0, i));
                }
                // else swallow it!
            } else {
                if (sb != null) {
                    // add so the next char is NOT in aChars
                    sb.append(c);
                } //else does not contain aChars at all and does not contains aValues< i
                //so keep the orignal aValues lReturn
            }
        }
        if (sb != null) {
            lReturn = sb.toString();
        }
        return lReturn;
    }

    /**
     * aElem is "separator,index": the separator is the first character before the last comma and
     * the index is zero-based; a negative index counts as 0, an index past the last field gives
     * "", and a malformed spec returns aStr after logging.
     */
    private static String ApplyElem(String aStr, String aElem) {
        String lReturn = "";
        try {
            // The last comma is used, so a comma separator works: ",,1" means separator "," and
            // index 1.
            int idx = aElem.lastIndexOf(",");
            String c = aElem.substring(0, idx);
            int elem = Integer.valueOf(aElem.substring(idx + 1));
            if (c.length() > 1) {
                c = c.substring(0, 1);
            }
            if (elem < 0) {
                elem = 0;
            }
            int lLen = 0;
            int cntr = 0;
            // Delimiters are returned as tokens so that empty fields can be counted.
            StringTokenizer st = new StringTokenizer(aStr, c, true);
            while (st.hasMoreTokens()) {
                String test = st.nextToken();
                boolean isDelim = c.indexOf(test) >= 0;
                // A delimiter right after a field only ends that field; a delimiter right after
                // another delimiter stands for an empty field. E.g. "a;;b" with ";,2" has fields
                // "a", "" and "b" and gives "b".
                if (isDelim) {
                    if (lLen > 0) {
                        lLen = 0;
                        continue;
                    }
                    test = "";
                } else {
                    ++lLen;
                }
                if (elem == cntr) {
                    lReturn = test;
                    break;
                }
                ++cntr;
                continue;
            }
        } catch (Exception x) {
            sLogger.error("Problem ApplyElem for {} - {}", new Object[]{aStr, aElem, x});
            lReturn = aStr;
        }
        return lReturn;
    }

    /**
     * aElem is "start,length": a negative start counts as 0, a start past the end gives "", a
     * negative length takes the rest, zero gives "", and an overlong length is cut to the end.
     * E.g. "Hello" with "1,3" gives "ell".
     */
    private static String ApplyExtr(String aStr, String aElem) {
        String lReturn = "";
        try {
            int idx = aElem.lastIndexOf(",");
            int start = Integer.valueOf(aElem.substring(0, idx)).intValue();
            int length = Integer.valueOf(aElem.substring(idx + 1)).intValue();
            if (start < 0) {
                start = 0;
            }
            // A start equal to the length also gives "".
            if (start < aStr.length()) {
                if (length < 0) {
                    lReturn = aStr.substring(start);
                } else if (length > 0) {
                    if (start + length > aStr.length()) {
                        length = aStr.length() - start;
                    }
                    lReturn = aStr.substring(start, start + length);
                }
            }
        } catch (Exception x) {
            sLogger.error("Problem ApplyExtr for {} - {}", new Object[]{aStr, aElem, x});
            lReturn = aStr;
        }
        return lReturn;
    }

    /**
     * The pattern must match the whole text and its first group is returned; no match gives "",
     * and a pattern without a group throws and returns aStr after logging.
     */
    private String ApplyRegEx(String aStr, String aRegEx) {
        String lReturn = "";
        // The pattern may itself contain tokens, which are resolved before it is compiled.
        if (!IsFullyResolved(aRegEx)) {
            aRegEx = Resolve(aRegEx);
        }
        try {
            Matcher m = Pattern.compile(aRegEx).matcher(aStr);
            if (m.matches()) {
                // Make first group subject to Format/Extract
                lReturn = m.group(1);
            }
        } catch (Exception x) {
            sLogger.error("Problem ApplyRegEx for {} - {}", new Object[]{aStr, aRegEx, x});
            lReturn = aStr; //let subsequent resolve fail...
        }
        return lReturn;
    }

    /**
     * Turns a looked-up value into text according to the type given at definition; Intern names
     * always give "" and an unknown type gives null, which leaves the token unresolved.
     */
    private static class T_TGenericTypeHandler implements T_ITypeHandler {

        private Byte iType;

        T_TGenericTypeHandler(Byte aType) {
            iType = aType;
        }

        public String Handle(String aName, T_TName aTName, Object aValue) throws Exception {
            String lReturn = null;
            if (sNumber.equals(iType) || sAutoNumber.equals(iType)) {
                lReturn = HandleNumber(aName, aTName, aValue);
            } else if (sName.equals(iType)) {
                lReturn = HandleName(aName, aTName, aValue);
            } else if (sTime.equals(iType)) {
                lReturn = HandleTime(aName, aTName, aValue);
            } else if (sURL.equals(iType)) {
                lReturn = HandleURL(aName, aTName, aValue);
            } else if (sIntern.equals(iType)) {
                lReturn = "";
            }
            return lReturn;
        }

        /**
         * The value must be an Integer; a null value also ends in an exception, which ResolveToken
         * reports and then returns the token unchanged.
         */
        private String HandleNumber(String aName, T_TName aTName, Object aValue) throws Exception {
            if (!(aValue instanceof Integer)) {
                throw new T_EIncompatibleTypeException(aValue.getClass().getName());
            }
            Object[] args = null;
            Integer integer = (Integer) aValue;
            // An AutoNumber stores the incremented value before formatting, so resolves of a value
            // starting at 0 give "1", then "2".
            if (sAutoNumber.equals(iType)) {
                integer = Integer.valueOf(integer.intValue() + 1);
                aTName.SetValue(aName, integer);
            }
            args = new Object[1];
            args[0] = integer;
            String format = (String) aTName.GetV(aName, sJFormat);
            if (format != null) {
                // the result is not used
                String lReturn = MessageFormat.format(format, args);
            }
            format = (String) aTName.GetV(aName, sFormat);
            if (format == null) {
                format = "%d";
            }
            // The printf-style Format is used, defaulting to "%d".
            return new T_TPrintfFormat(format).sprintf(args);
        }

        /**
         * A null value gives null and leaves the token unresolved; a non-String value throws.
         */
        private String HandleName(String aName, T_TName aTName, Object aValue) throws Exception {
            String lReturn = null;
            if (aValue != null) {
                if (!(aValue instanceof String)) {
                    throw new T_EIncompatibleTypeException(aValue.getClass().getName());
                }
                Object[] args = null;
                String format = (String) aTName.GetV(aName, sJFormat);
                if (format != null) {
                    args = new Object[1];
                    args[0] = aValue;
                    lReturn = MessageFormat.format(format, args);
                }
                // When both formats are present, the printf Format overwrites the MessageFormat
                // result; with neither, the value itself is returned.
                format = (String) aTName.GetV(aName, sFormat);
                if (format != null) {
                    args = new Object[1];
                    args[0] = aValue;
                    lReturn = new T_TPrintfFormat(format).sprintf(args);
                }
                if (lReturn == null) {
                    lReturn = (String) aValue;
                }
            }
            return lReturn;
        }

        private String HandleURL(String aName, T_TName aTName, Object aValue) throws Exception {
            if (aValue == null) {
                return null;
            }
            if (!(aValue instanceof BG_TURL)) {
                throw new T_EIncompatibleTypeException(aValue.getClass().getName());
            }
            return ((BG_TURL) aValue).toString2();
        }

        /**
         * A null value means the current time; the printf-style Format through T_TTimeFormatter
         * overwrites a JFormat result, and with neither format the result is null.
         */
        private String HandleTime(String aName, T_TName aTName, Object aValue) throws Exception {
            if (aValue == null) {
                aValue = new Date();
            } else if (!(aValue instanceof Date)) {
                throw new T_EIncompatibleTypeException(aValue.getClass().getName());
            }
            String lReturn = null;
            String format = (String) aTName.GetV(aName, sJFormat);
            if (format != null) {
                lReturn = new SimpleDateFormat(format).format((Date) aValue);
            }
            format = (String) aTName.GetV(aName, sFormat);
            if (format != null) {
                lReturn = T_TTimeFormatter.format((Date) aValue, format);
            }
            return lReturn;
        }
    }

    /**
     * Non-static, because the server-query lookup uses the enclosing instance's proxy provider and
     * keep-proxies flag.
     */
    private class TGenericLookupHandler implements T_ILookupHandler {

        private Byte iType;

        TGenericLookupHandler(Byte aType) {
            iType = aType;
        }

        /**
         * Picks the lookup by the kind given at definition; an unknown kind gives null.
         */
        public Object Lookup(String aName, T_TName aTName) throws Exception {
            Object lReturn = null;
            if (sTable.equals(iType)) {
                lReturn = LookupTable(aName, aTName);
            } else if (sServerQuery.equals(iType)) {
                lReturn = LookupServerQuery(aName, aTName);
            } else if (sServerQueryNoCache.equals(iType)) {
                lReturn = LookupServerQueryNoCache(aName, aTName);
            } else if (sDBQuery.equals(iType)) {
                lReturn = LookupDBQuery(aName, aTName);
            } else if (sTimeLookup.equals(iType)) {
                lReturn = LookupTime(aName, aTName);
            }
            return lReturn;
        }

        private Object LookupTable(String aName, T_TName aTName) throws Exception {
            return aTName.GetValue(aName);
        }

        /**
         * A stored value is returned without querying; otherwise the uncached query runs and a
         * non-null result is stored and marked so ClearCache can drop it later.
         */
        private Object LookupServerQuery(String aName, T_TName aTName) throws Exception {
            Object lReturn = aTName.GetValue(aName);
            if (lReturn == null) {
                lReturn = LookupServerQueryNoCache(aName, aTName);
                if (lReturn != null) {
                    aTName.SetValue(aName, lReturn);
                    // Must follow SetValue, since ClearCache only removes a value while this
                    // marker is present.
                    aTName.SetCacheFilled(aName);
                }
            }
            return lReturn;
        }

        /**
         * Builds the request table from the stored Host, Server, Method and Params, then either
         * evaluates a conditional locally or sends an RPC through a client from the proxy
         * provider.
         */
        private Object LookupServerQueryNoCache(String aName, T_TName aTName) throws Exception {
            String host = (String) aTName.GetV(aName, "Host");
            String server = (String) aTName.GetV(aName, "Server");
            String method = (String) aTName.GetV(aName, "Method");
            Hashtable params = (Hashtable) aTName.GetV(aName, "Params");
            if (host == null) {
                throw new Exception("Unknown host");
            }
            String host2 = host;
            // The host may contain tokens; it is resolved first and the query fails when any
            // remain.
            host = aTName.Resolve(host2);
            if (!aTName.WasFullyResolved(host, host2)) {
                throw new Exception("host unresolved");
            }
            if (server == null) {
                throw new Exception("Unknown server");
            }
            if (method == null) {
                throw new Exception("Unknown method");
            }
            // The request carries the name under the main smart-name key and the method under "M",
            // followed by the parameters.
            Hashtable p = new Hashtable(5);
            p.put(sMainSmartNameKey, aName);
            p.put("M", method);
            if (params != null) {
                // For the conditional method the definition is passed on as stored and each
                // dependency key is resolved with ResolveKey into a new table keyed by the
                // original key.
                if (sConditionalMethod.equals(method)) {
                    p.put(sConditionalParams[0], params.get(sConditionalParams[0]));
                    Vector aDependencyVC = (Vector) params.get(sConditionalParams[1]);
                    if (aDependencyVC != null) {
                        Hashtable aHT = new Hashtable();
                        p.put(sConditionalParams[1], aHT);
                        Iterator it = aDependencyVC.iterator();
                        String resolvedValue = null;
                        boolean canBeUnresolved = true;
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            resolvedValue = aTName.ResolveKey(key);
                            if (!canBeUnresolved &&
                                    (resolvedValue != null) &&
                                    ((resolvedValue instanceof String))) {
                                if (aTName.WasFullyResolved(resolvedValue, key)) {
                                    // ok
                                } else {
                                    throw new T_EDependencyException(resolvedValue);
                                }
                            }
                            aHT.put(key, resolvedValue);
                        }
                    }
                } else if (sScriptMethod.equals(method)) {
                    // For the script method only P1 is sent, resolved segment by segment around
                    // "&@&1script=".
                    p.put("P1", ResolveP1((String) params.get("P1"), "&@&1script=", aTName));
                } else {
                    // resolve a deep copy so the stored params stay unchanged
                    Hashtable ht = params;
                    // Other methods resolve a copy of the parameters, so the stored Params keep
                    // their tokens for the next lookup.
                    ht = (Hashtable) UTL_TObjectCopier.Copy(ht);
                    ResolveDeep(ht, aTName, true);
                    p.putAll(ht);
                }
            }
            BGM_IClient lClient = null;
            boolean getNew = true;
            Object lReturn = null;
            int iRPCRetries = -1;
            try {
                // A conditional is evaluated by T_TConditionalHandler and never opens a client.
                if (sConditionalMethod.equals(method)) {
                    //resolve the conditional yourself, no server query!!
                    lReturn = new T_TConditionalHandler().EvaluateConditional(
                            p.get(sConditionalParams[0]),
                            (Hashtable) p.get(sConditionalParams[1])
                    );
                } else {
                    // A pooled client is borrowed first; otherwise a new one is created, and with
                    // keep-proxies on it is registered so that it is handed back afterwards.
                    synchronized (iProxies) {
                        lClient = iProxies.BorrowClient(host, server);
                        if (lClient != null) {
                            getNew = false;
                        } else {
                            lClient = iProxies.NewBGMClient(host, server);
                            if (IsKeepProxies()) {
                                getNew = false;
                                iProxies.RegisterBGMClient(host, server, lClient);
                            }
                        }
                    }
                    // The call runs with SetRPCRetries(1); the value that call returns is passed
                    // back to SetRPCRetries afterwards when it is not negative.
                    iRPCRetries = lClient.SetRPCRetries(1);
                    lReturn = lClient.RPC(sRPCTimeout, p);
                }
            } finally {
                if (lClient != null) {
                    if (iRPCRetries >= 0) {
                        lClient.SetRPCRetries(iRPCRetries);
                    }
                    // A new client that was not registered has its connection cancelled; borrowed
                    // or registered clients go back to the provider.
                    if (getNew) {
                        lClient.CancelConnection();
                    } else {
                        iProxies.ReturnClient(host, server, lClient);
                    }
                }
            }
            return lReturn;
        }

        /**
         * Strings are resolved segment by segment; lists and maps are resolved element by element
         * and updated in place, and the same container is returned.
         */
        private Object ResolveDeep(Object aValue, T_TName aTName, boolean aCanBeUnresolved) throws Exception {
            Object lReturn = aValue;
            if (aValue != null) {
                if (aValue instanceof String) {
                    // resolve each part between the &@& delimiters
                    lReturn = ResolveP1((String) aValue, "&@&", aTName);
                    if (!aCanBeUnresolved &&
                            (lReturn != null) &&
                            (lReturn instanceof String)) {
                        if (aTName.WasFullyResolved((String) lReturn, (String) aValue)) {
                            // ok
                        } else {
                            throw new T_EDependencyException((String) lReturn);
                        }
                    }
                } else if (aValue instanceof List) {
                    // The list is emptied and refilled in order with the resolved elements.
                    List l = (List) aValue;
                    Object[] keys = l.toArray();
                    l.clear();
                    for (int i = 0; i < keys.length; i++) {
                        lReturn = ResolveDeep(keys[i], aTName, aCanBeUnresolved);
                        if (!aCanBeUnresolved &&
                                (lReturn != null) &&
                                (lReturn instanceof String)) {
                            if (T_TName.IsFullyResolved((String) lReturn)) {
                                // ok
                            } else {
                                throw new T_EDependencyException((String) lReturn);
                            }
                        }
                        l.add(lReturn);
                    }
                    lReturn = aValue;
                } else if (aValue instanceof Map) {
                    // Keys are copied to an array first so the values can be replaced while going
                    // through them.
                    Map m = (Map) aValue;
                    Object[] keys = m.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        lReturn = ResolveDeep(m.get(keys[i]), aTName, aCanBeUnresolved);
                        // A map value resolving to null throws a dependency exception naming the
                        // original value.
                        if (lReturn == null) {
                            throw new T_EDependencyException(m.get(keys[i]).toString());
                        }
                        if (!aCanBeUnresolved &&
                                (lReturn instanceof String)) {
                            if (T_TName.IsFullyResolved((String) lReturn)) {
                                // ok
                            } else {
                                throw new T_EDependencyException((String) lReturn);
                            }
                        }
                        m.put(keys[i], lReturn);
                    }
                    lReturn = aValue;
                }
            }
            return lReturn;
        }

        /**
         * Splits on each delimiter, resolves every segment separately and rejoins with the
         * delimiter, so a token cannot span segments: "a&@&<<X/>>" becomes Resolve("a") + "&@&" +
         * Resolve("<<X/>>").
         */
        private String ResolveP1(String aVal, String aDelim, T_TName aTName) throws Exception {
            String lReturn = null;
            int idx = aVal.indexOf(aDelim);
            if (idx >= 0) {
                // resolve the part before the delimiter and the rest recursively
                lReturn = aTName.Resolve(aVal.substring(0, idx)) +
                        aDelim +
                        ResolveP1(aVal.substring(idx + aDelim.length()), aDelim, aTName);
            } else {
                // resolve value
                lReturn = aTName.Resolve(aVal);
            }
            return lReturn;
        }

        /**
         * Without a stored Date, each lookup takes the current time.
         */
        private Date LookupTime(String aName, T_TName aTName) throws Exception {
            Date lReturn = (Date) aTName.GetValue(aName);
            if (lReturn == null) {
                lReturn = new Date();
            }
            return lReturn;
        }

        private Object LookupDBQuery(String aName, T_TName aTName) throws Exception {
            return "not yet supported";
        }
    }
    //
    // static elements
    //
    private static Logger sLogger = LoggerFactory.getLogger(T_TName.class);
    //
    // Types I
    //
    public static final Byte sName = Byte.valueOf((byte) 1);
    /**
     * Value types, stored under the Type attribute and read by SetValue and the generic type
     * handler.
     */
    public static final Byte sURL = Byte.valueOf((byte) 2);
    public static final Byte sNumber = Byte.valueOf((byte) 3);
    public static final Byte sTime = Byte.valueOf((byte) 4);
    public static final Byte sAutoNumber = Byte.valueOf((byte) 5);
    /**
     * Intern names always resolve to empty text.
     */
    public static final Byte sIntern = Byte.valueOf((byte) 6);
    //
    // Types II
    //
    public static final Byte sTable = Byte.valueOf((byte) 1);
    /**
     * Lookup kinds share numeric values with the value types above, e.g. sTable and sName are both
     * 1, so a Byte only means something together with the place it is used: the Type attribute or
     * a lookup handler.
     */
    public static final Byte sServerQuery = Byte.valueOf((byte) 2);
    public static final Byte sServerQueryNoCache = Byte.valueOf((byte) 3);
    public static final Byte sDBQuery = Byte.valueOf((byte) 4);
    /**
     * Resolves a time name to its stored Date or to the current time.
     */
    public static final Byte sTimeLookup = Byte.valueOf((byte) 5);
    //
    // PreFix for marking the start of a text-in-text section
    //      that MUST NOT be EVALUATED
    //
    public final static String sMarker = "<<CDATA/>>";
    //
    // Delimiter TOKENS
    //
    public static final String sBToken = "<";
    public static final String sEToken = "/>";
    public static final String sAlternateBToken = "<<";
    public static final String sAlternateEToken = "/>>";
    public static final String sNameDefaultValue = "?";
    //
    // key of the main smart name in server query parameters
    //
    static final String sMainSmartNameKey = "_#$SN$#_";
    //
    // prefix of a category filter that excludes the listed categories
    //
    static final String sExclCatFilter = "@exclcat@,";
    /**
     * Method whose P1 is resolved per "&@&1script=" segment instead of deep-resolving all
     * parameters.
     */
    public final static String sScriptMethod = "ScopeSNScript";
    //
    // conditional
    //
    public final static String sConditionalMethod = "Conditional";
    /**
     * Index 0 is passed to the conditional evaluator as it is; index 1 must be a Vector of keys,
     * each resolved before evaluation.
     */
    public final static String sConditionalParams[] = {
        "Definition",
        "Dependencies" //vector is ASSUMED!
    };
    //combo types
    static final String sTypeName = "Name";
    static final String sTypeTime = "Time";
    static final String sTypeNumber = "Number";
    static final String sTypeAutoNumber = "AutoNumber";
    static final String sTypeURL = "URL";
    //filter
    public static final Byte sFilterNone = Byte.valueOf((byte) 1);
    /**
     * Keeps only definitions with an XPath, XMPXPath, script or conditional method.
     */
    public static final Byte sFilterSnort = Byte.valueOf((byte) 2);
    //
    // statics for XML parsing
    //
    public static final String sValue = "Value";
    public static final String sFormat = "Format";
    private static final String sType = "Type";
    private static final String sCategory = "Category";
    private static final String sTags = "Tags";
    private static final String sVisibility = "Visibility";
    private static final String sDescription = "Description";
    private static final String sUserDescription = "UserDescription";
    private static final String sLocalization = "LocalizationFile";
    /**
     * A MessageFormat or SimpleDateFormat pattern, depending on type; Format and JFormat never
     * coexist through the setters.
     */
    static final String sJFormat   = "JFormat";
    // read/update all below keys as a group (use setFormattingOptions)
    private static final String sFormattingOptions = "FormattingOptions";
    //wccoc: TEXT, NUMBER or DATETIME
    private static final String sDataFormat = "DataFormat";
    //dft false
    private static final String sRemoveSpaces = "RemoveSpaces";
    //wccoc: None, UPPERCASE or LOWERCASE
    private static final String sTransformation = "Transformation";
    //wccoc: NONE, XML, URL or CUSTOM
    private static final String sEncoding = "Encoding";
    /**
     * A negative value keeps as many fraction digits as the input had.
     */
    private static final String sDecimals = "Decimals";
    private static final String sDecimalSeparator = "DecimalSeparator";
    private static final String sThousandsSeparator = "ThousandsSeparator";
    //for parsing
    private static final String sInputDecimalSeparator = "InputDecimalSeparator";
    private static final String sInputThousandsSeparator = "InputThousandsSeparator";
    private static final String sPreferredIntegerLength = "PreferredIntegerLength";
    //
    private static final String sInfo = "Info";
    private static final String sUserInfo = "UserInfo";
    private static final String sTypeHandler = "TypeHandler";
    private static final String sLookupHandler = "LookupHandler";
    private static final String sElem = "Elem";
    private static final String sExtract = "Extract";
    private static final String sRegEx = "RegEx";
    private static final String sLocalised = "Localised";
    private static final String sCacheFilled = "CacheFilled";
    private static final String sVarSet = "VarSet";
    private static final String sTypeUI = "TypeUI";
    //
    // rpc timeout
    //
    private static int sRPCTimeout = 30000;
    /**
     * Switches on the placeholder checks in the IsFullyResolved and WasFullyResolved methods; the
     * static block below sets its real value.
     */
    private static boolean sConsiderXPathUnresolved = true;
    private static String sXPathUnresolved;
    private static String sXMPXPathUnresolved;

    static {
        try {
            // The timeout is passed to every RPC; the system property overrides the default.
            sRPCTimeout = Integer.getInteger("tname.rpc.timeout", 30000).intValue();
            // With the property absent the default "1" makes this false, so only the value "0"
            // enables the placeholder checks.
            sConsiderXPathUnresolved = "0".equals(System.getProperty("xpath.unresolved.handling", "1"));
            sXPathUnresolved = System.getProperty("xml.xpath.unresolved");
            // The literal text "null" removes the placeholder; an absent property gives the
            // built-in default text. The XMP placeholder below follows the same rule.
            if ("null".equals(sXPathUnresolved)) {
                sXPathUnresolved = null;
            } else if (sXPathUnresolved == null) {
                sXPathUnresolved = "xpath_unresolved";
            }
            sXMPXPathUnresolved = System.getProperty("xmp.xpath.unresolved");
            if ("null".equals(sXMPXPathUnresolved)) {
                sXMPXPathUnresolved = null;
            } else if (sXMPXPathUnresolved == null) {
                sXMPXPathUnresolved = "xmp_unresolved";
            }
        } catch (Throwable th) {
            // keep the defaults
        }
    }

    //
    // Instance
    //
    private Marker iCurrMarker;
    /** hashtable with names, where key is name, value is hashtable of attributes.*/
    private Hashtable iEnv = new Hashtable(20);
    /**
     * Global handlers set through the public setters; see ResolveToken for their precedence over
     * per-name handlers.
     */
    private T_ILookupHandler iGlobalUserLH;
    private T_ITypeHandler iGlobalUserTH;
    private String iDisabledCategories;
    /**
     * Supplies, pools and takes back RPC clients for server queries; never null after
     * construction, since the setter rejects null.
     */
    private T_IProxyProvider iProxies = new T_TDefaultProxyProvider();
    private boolean iKeepProxies = false;
    /**
     * Names of all variable sets seen, without duplicates, in the order first recorded.
     */
    private ArrayList<String> iVariableSets = new ArrayList<String>(5);
    private Observer iRecallObserver;
    /**
     * Told about resolve failures of tokens and URLs, with a message followed by the exception.
     */
    private Observer iErrorObserver;
    private T_TContext iContext;
}
