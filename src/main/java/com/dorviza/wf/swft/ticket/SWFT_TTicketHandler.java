/*
 * Loads the workflow-definition XML carried in a workflow ticket's WorkFlowDefinition parameter,
 * lets callers list and fetch the sub-tickets its resource elements describe, collects parameter
 * changes for those resources, and writes the adjusted XML back into the ticket. Calls must follow
 * the order setSWFTTicket, then any List, FetchResource or UpdateResource calls, then
 * unsetSWFTTicket. The parsed document, its resources element, a per-id cache of fetched tickets
 * and two tables of pending updates are instance state shared between these calls. Inline
 * sub-tickets are read from element text, and referenced ones are loaded through proxies borrowed
 * from the provider. On unset, StreamAdaptedWFDesc rewrites the affected resource elements before
 * the document is serialised back.
 */
package com.dorviza.wf.swft.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.utl.mime.Base64;
import com.dorviza.utl.xml.XML_TSimpleValueLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class SWFT_TTicketHandler implements AT_ISWFTPPHelper {
    private static final String sParWFDesc = "WorkFlowDefinition";
    /**
     * Prefix of job ticket references; any other AT_TTICKETREF text is loaded as a global ticket.
     * The job id runs from this prefix to the next separating slash.
     */
    private static final String sJFTicketPrefix = "jft://";
    /**
     * Value of the enc attribute that marks AT_TTICKET text as Base64 encoded, so that it is read
     * with Base64GZip2Ticket.
     */
    private static final String sEncGZIP = "GZIP";
    private static final String sPublicParams = "publicparams";
    private static final String sWFParams = "workflowparameters";
    
    private AT_ISWFTPPHelperFactory iFactory;
    private DocumentBuilder iParser;
    /**
     * Export mode, set through setExp. When on, unsetSWFTTicket rebuilds every resource, stores
     * inline tickets and the workflow definition as plain text, and unzips the Audit result and
     * the RelaunchReport parameter.
     */
    private boolean iExp = false;
    /**
     * Set by setResourceCacheDirty; makes StreamAdaptedWFDesc write each cached inline ticket back
     * into its resource. unsetSWFTTicket does not reset it.
     */
    private boolean iResourceCacheDirty = false;
    
    private SWFT_ITicketProxyProvider iTicProxyProvider;

    private AT_TTicket iSWFTTicket;
    /**
     * Records whether WorkFlowDefinition arrived in zipped form, so that unsetSWFTTicket stores it
     * back the same way unless export mode is on.
     */
    private boolean iIsZipped = false;
    private Document iWFDesc;
    private Element iResources;
    /**
     * Tickets already returned by FetchResource, keyed by resource id. Later fetches return the
     * same object, so changes made to it in place are kept until the ticket is unset.
     */
    private Hashtable<String, AT_TTicket> iResourceCache;
    /**
     * Pending public-parameter updates per resource id. UpdateResource fills it, and it is created
     * on first use.
     */
    private Hashtable<String,Hashtable> iUpdatedResources;
    /**
     * Pending workflow-parameter entries per resource id, each holding workflowpath, name and
     * value keys. UpdateResource2 fills it, and it is created on first use.
     */
    private Hashtable<String, ArrayList<Hashtable<String, String>>> iUpdatedResources2;

    /**
     * 
     * @param iFactory - Factory used to perform successive serialisations/deserialisations and/or to produce new AT_THelpers to perform public parameter to value translations
     * @param iParser - DocumentBuilder instance used to parse the supplied swftTicket
     * @param iTicProxyProvider - Provides access to tickets in other jobs or global tickets
     */
    public SWFT_TTicketHandler(AT_ISWFTPPHelperFactory iFactory, DocumentBuilder iParser, SWFT_ITicketProxyProvider iTicProxyProvider) {
        // The factory, parser and provider are passed unchanged to the nested handlers that
        // ListResources creates, so they are shared with them; the parser is locked during each
        // parse.
        this.iFactory = iFactory;
        this.iParser = iParser;
        this.iTicProxyProvider = iTicProxyProvider;

        // Only the cache exists from the start; the two update tables stay null until the first
        // update call.
        this.iResourceCache = new Hashtable<String, AT_TTicket>(10);
    }

    /**
     * 
     * @param pExp - Whether to continue storing tickets in unencoded form
     */
    public void setExp(boolean pExp) {
        iExp = pExp;
    }
    
    public void setResourceCacheDirty() {
        // Needed when a caller changes a ticket from FetchResource in place; otherwise, with
        // export mode off and no pending updates, unsetSWFTTicket leaves the XML as it was.
        iResourceCacheDirty = true;
    }

    /**
     * 
     * @param swftTicket - Instance of a type=SWFT AT_TTicket containing a WorkFlowDefinition parameter
     * @throws Exception
     */
    public void setSWFTTicket(AT_TTicket swftTicket) throws Exception {
        String wfd;
        byte[] agzp;

        // All state left from an earlier ticket is dropped first, so one handler can serve several
        // tickets in turn.
        iResourceCache.clear();
        if (iUpdatedResources != null) {
            iUpdatedResources.clear();
        }
        if (iUpdatedResources2 != null) {
            iUpdatedResources2.clear();
        }

        agzp = null;

        // The zipped form is tried first. A null result means the parameter is not held zipped,
        // and the plain string value is used instead.
        agzp = swftTicket.getParameterUnZipped(sParWFDesc);
        if (agzp != null) {
            wfd = new String(agzp, "UTF-8");
            iIsZipped = true;
        }
        else {
            wfd = (String)swftTicket.Parameters().get(sParWFDesc); 
            iIsZipped = false;
        }
        
        // Neither form is present, so the call fails before taking the ticket or replacing the
        // parsed document.
        if (wfd == null) {
            throw new Exception("WorkFlowDefinition option not found in supplied " + swftTicket.TaskName() + " ticket.");
        }

        iSWFTTicket = swftTicket;
        
        iWFDesc = String2XMLDocument(iParser, wfd);
        // A definition without a resources element leaves iResources null, and the List methods
        // then return null.
        iResources = GetChildEl(iWFDesc.getDocumentElement(), "resources", null, null);
    }

    /**
     * 
     * @return updated swftTicket
     * @throws Exception
     */
    public AT_TTicket unsetSWFTTicket() throws Exception {
        AT_TTicket swftTicket;

        // The same ticket object is returned, changed in place; the field itself is cleared in the
        // finally block.
        swftTicket = iSWFTTicket;
        // In export mode every resource is queued as an update, so StreamAdaptedWFDesc re-encodes
        // each one. A resource is queued with the parsed contents of its publicparams element, or
        // with an empty table when it has none, which re-serialises an inline ticket without
        // changing its parameters.
        if (iExp) {
            try {
                Hashtable pubfilt = new Hashtable(1);

                for (Node rn = iResources.getFirstChild(); rn != null; rn = rn.getNextSibling()) {
                    if (rn.getNodeType() == Node.ELEMENT_NODE && "resource".equals(rn.getNodeName())) {
                        String id = ((Element) rn).getAttribute("id");
                        Element pp = GetChildEl((Element) rn, "publicparams", null, null);
                        Hashtable pubpardone;
                        if (pp != null) {
                            pubpardone = (Hashtable) ParsePubParamsElem(pp);
                        }
                        else {
                            pubpardone = pubfilt;
                        }

                        UpdateResource(id, pubpardone);
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            // Each unzip step has its own try block, so a failure is printed and the next step
            // still runs; none of these steps makes unset fail.
            try {
                byte[] agzp = iSWFTTicket.getResultUnZipped("Audit");
                if (agzp != null) {
                    iSWFTTicket.Results().put("Audit", new String(agzp, "UTF-8"));
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                byte[] agzp = iSWFTTicket.getParameterUnZipped("RelaunchReport");
                if (agzp != null) {
                    iSWFTTicket.Parameters().put("RelaunchReport", new String(agzp, "UTF-8"));
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        try {
            // The definition is serialised again only when something may have changed: export
            // mode, a dirty cache, or at least one pending update of either kind. Because && binds
            // before ||, each null check guards only its own size test.
            if (iExp || iResourceCacheDirty || ((iUpdatedResources != null) && (iUpdatedResources.size() > 0) || (iUpdatedResources2 != null) && (iUpdatedResources2.size() > 0))) {
                String wfd = StreamAdaptedWFDesc();

                // Example: a definition that arrived zipped and is unset with export mode off is
                // stored through putParameterZipped again; with export mode on it is always stored
                // as a plain string.
                if (iExp || (!iIsZipped)) {
                    iSWFTTicket.Parameters().put(sParWFDesc, wfd);
                }
                else {
                    iSWFTTicket.putParameterZipped(sParWFDesc, wfd.getBytes("UTF-8"));
                }
            }

        }
        finally {
            // Cleared even when serialisation throws, so a failed unset still leaves the handler
            // ready for the next setSWFTTicket.
            iSWFTTicket = null;
            iWFDesc = null;
            iResources = null;
            if (iResourceCache != null) {
                iResourceCache.clear();
            }
            if (iUpdatedResources != null) {
                iUpdatedResources.clear();
            }
            if (iUpdatedResources2 != null) {
                iUpdatedResources2.clear();
            }
        }

        return swftTicket;
    }

    public Vector<Element> ListFilterResources() throws Exception {
        Vector<Element> result;

        // Returns null, not an empty list, when no ticket is set or the definition has no
        // resources element.
        if (iResources == null) {
            return null;
        }
        
        result = new Vector<Element>(20);

        for (Node rn = iResources.getFirstChild(); rn != null; rn = rn.getNextSibling()) {
            if (rn.getNodeType() == Node.ELEMENT_NODE && "resource".equals(rn.getNodeName())) {
                // Each resource contributes at most one element, tried in the order filter,
                // sorter, tkupd, m2f; a resource with both a filter and a sorter yields only the
                // filter.
                Element filt = GetChildEl(rn, "filter", null, null);
                if (filt == null) {
                    filt = GetChildEl(rn, "sorter", null, null);
                }

                if (filt == null) {
                    filt = GetChildEl(rn, "tkupd", null, null);
                }

                if (filt == null) {
                    filt = GetChildEl(rn, "m2f", null, null);
                }

                if (filt != null) {
                    result.addElement(filt);
                }
            }
        }

        return result;
    }

    /**
     * 
     * @return List of resource id strings having inline ticket definitions
     * @throws Exception
     */
    public Vector<String> ListInLineResources() throws Exception {
        return ListResources("AT_TTICKET", true);
    }

    /**
     * 
     * @return List of resource id strings each having a referenced to ticket location
     * @throws Exception
     */
    public Vector<String> ListRefResources() throws Exception {
        return ListResources("AT_TTICKETREF", false);
    }

    /**
     * 
     * @return List of resource ids (pIds true) or of element texts (pIds false) for resources having an elName element
     * @throws Exception
     */
    private Vector<String> ListResources(String elName, boolean pIds) throws Exception {
        Vector<String> result;

        if (iResources == null) {
            return null;
        }

        result = new Vector<String>(20);

        for (Node rn = iResources.getFirstChild(); rn != null; rn = rn.getNextSibling()) {
            if (rn.getNodeType() == Node.ELEMENT_NODE && "resource".equals(rn.getNodeName())) {
                Element el = GetChildEl(rn, elName, null, null);

                if (el != null) {
                    // For inline tickets the resource id is listed; for references the element
                    // text, which is the ticket location, is listed instead.
                    if (pIds) {
                        result.addElement(((Element) rn).getAttribute("id"));
                    }
                    else {
                        String t = GetElText(el);
                        if (t != null) {
                            result.addElement(t);
                        }
                        else {
                            // A reference element without text is only reported on standard output
                            // and is left out of the result.
                            String n;
                            if (iSWFTTicket != null) {
                                n = iSWFTTicket.Name();
                            }
                            else {
                                n = " unknown";
                            }
                            System.out.println("SWFT_TTicketHandler: Problem in ListResources for " + n + " " + elName + " element without text in " + ((Element) rn).getAttribute("id"));
                        }
                    }
                }
            }
        }

        /*
         * Now check jobs called by swfts in this swft
         */
        if (iWFDesc != null) {
            // Only top-level node elements are scanned. A node whose bstask action names the task
            // swft and points through resourceref at an inline resource holds a nested workflow,
            // and that workflow's own references are added.
            for (Node nd = iWFDesc.getDocumentElement().getFirstChild(); nd != null; nd = nd.getNextSibling()) {
                if (nd.getNodeType() == Node.ELEMENT_NODE && "node".equals(nd.getNodeName())) {
                    Element nodedef = (Element) nd;
                    Element act = GetChildEl(nodedef, "action", "class", "bstask");
                    if (act != null) {
                        Element taskname = GetChildEl(act, "taskname", null, null);
                        if (taskname != null && "swft".equals(GetElText(taskname))) {
                            Element resref = GetChildEl(act, "resourceref", null, null);
                            if (resref != null) {
                                if (iResources != null) {
                                    String resId = GetElText(resref);
                                    Element tickrff = GetChildEl(iResources, "resource", "id", resId);
                                    if (tickrff != null && GetChildEl(tickrff, "AT_TTICKET", null, null) != null) {
                                        AT_TTicket t = FetchResource(resId);
                                        if (t != null) {
                                            // A fresh handler parses the nested ticket, so this
                                            // handler's state is untouched. It has default flags,
                                            // so its unsetSWFTTicket writes nothing into the
                                            // fetched ticket and only clears its state; the
                                            // recursion reaches nested workflows at any depth.
                                            SWFT_TTicketHandler hd = new SWFT_TTicketHandler(iFactory, iParser, iTicProxyProvider);
                                            hd.setSWFTTicket(t);

                                            // The nested results come from ListRefResources
                                            // whichever element name this call asked for, so they
                                            // are always reference texts.
                                            Vector<String> nsted = hd.ListRefResources();
                                            if (nsted != null) {
                                                result.addAll(nsted);
                                            }
                                            hd.unsetSWFTTicket();
                                            hd = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 
     * @param id - Id associated with ticket reference
     * @return Referenced ticket
     * @throws Exception
     */
    public AT_TTicket FetchResource(String id) throws Exception {
        AT_TTicket tic;

        // A cache hit returns the same object as the first fetch, without reading the XML again.
        tic = iResourceCache.get(id);
        if (tic != null) {
            return tic;
        }

        Element res = GetChildEl(iResources, "resource", "id", id);
        if (res != null) {
            Element tf, el;
            String ticstr;
            // An inline ticket is read from the element text. Public parameters of the resource
            // are read only in the reference branch below, so they are not applied to inline
            // tickets here.
            el = GetChildEl(res, "AT_TTICKET", null, null);
            if (el != null) {
                ticstr = GetElText(el);
                tf = el;
                // Only an enc attribute equal to GZIP selects Base64 decoding; when the attribute
                // is missing, the text is read as a plain human-readable ticket.
                if (sEncGZIP.equals(tf.getAttribute("enc"))) {
                    tic = Base64GZip2Ticket(ticstr);
                }
                else {
                    tic = String2Ticket(ticstr);
                }
            }
            else {
                // A reference is resolved through a borrowed proxy. Any publicparams element of
                // the resource is then parsed and its values are written into the loaded ticket
                // through the factory.
                el = GetChildEl(res, "AT_TTICKETREF", null, null);
                if (el != null) {
                    ticstr = GetElText(el);
                    tic = TicRef2Ticket(ticstr);
                }
                
                if (tic != null) {
                    el = GetChildEl(res, sPublicParams, null, null);
                    if (el != null) {
                        AT_TPublicParameterHelper.putParameterValues(tic, ParsePubParamsElem(el), iFactory);
                    }
                }
            }
        }

        // A resource id that is absent, or whose resource has neither ticket element, returns null
        // and is not cached, so a later call looks again.
        if (tic != null) {
            iResourceCache.put(id, tic);
        }

        return tic;
    }
    
    /**
     * 
     * @param id - Id associated with ticket reference
     * @param pubpars - Hashtable with param names (keys) and values (values)
     */
    public void UpdateResource(String id, Hashtable pubpars) {
        Hashtable upd;

        // A null table is ignored and creates nothing.
        if (pubpars == null) {
            return;
        }

        if (iUpdatedResources == null) {
            iUpdatedResources = new Hashtable<String,Hashtable>(10);
        }

        upd = iUpdatedResources.get(id);
        // The first table for an id is stored itself, not copied. Later tables for the same id are
        // merged into it, so a name given twice keeps its latest value and the first caller's
        // table is changed.
        if (upd == null) {
    		iUpdatedResources.put(id, pubpars);
    	}   
        else {
            upd.putAll(pubpars);
        }
    }
    
    /**
     * 
     * @param pubpars - List of Hashtables each holding a workflowpath, name, value and workflowname entry
     */
    public void UpdateResource2(ArrayList<Hashtable<String, String>> pubpars) {

        if (pubpars == null) {
            return;
        }

        if (iUpdatedResources2 == null) {
            iUpdatedResources2 = new Hashtable<String,ArrayList<Hashtable<String, String>>>(10);
        }

	    for (Hashtable<String, String> hashtable : pubpars) {
	        String workflowpath = hashtable.get("workflowpath");
	        String name = hashtable.get("name");
            String value = hashtable.get("value");
            String workflowname = hashtable.get("workflowname");
            
            
            // Entries without a workflowpath are skipped.
            if (workflowpath == null) {
            	continue;
            }
            
            //take the second entry & strip
            String[] split = workflowpath.split("/");
            
            // A path of at most two segments, such as a/b, targets this workflow, and a ticket
            // must be set. Name and value go into its WorkFlowParameters table, which is created
            // even when the entry is then skipped for a null name or value.
            if (split.length <= 2) {
            	Hashtable<String, String> iPar = (Hashtable<String, String>)iSWFTTicket.Parameters().get("WorkFlowParameters");
            	if (iPar == null) {
            		iPar = new Hashtable<String, String>(10);
            	    iSWFTTicket.Parameters().put("WorkFlowParameters", iPar);
            	}
            	
            	if ((name == null) || (value == null)) {
            		continue;
            	}
            	iPar.put(name, value);
            	continue;
            }           
            
            // Example: top/swft/res1/p splits into four parts, so the resource id is res1 and the
            // remaining parts join back to res1/p.
            String id = split[2];
            
            String substring = split[2];
            for (int i=3;i<split.length; i++) {
            	substring += "/" + split[i];
            }
            
            ArrayList<Hashtable<String, String>> physicalelement = iUpdatedResources2.get(id);
            if (physicalelement == null) {			
            	physicalelement = new ArrayList<Hashtable<String, String>>(10);
            	iUpdatedResources2.put(id, physicalelement);
            }
            
            // In that example the caller's entry itself is rewritten to swft/res1/p and queued
            // under the resource id; entries for the same id keep their order.
            hashtable.put("workflowpath", "swft/" + substring);
            physicalelement.add(hashtable);
   	    }
    }

    /**
     * 
     * @return For use during unsetting of SWFT ticket to update parameters with new references
     * @throws Exception
     */
    private String StreamAdaptedWFDesc() throws Exception {
        ByteArrayOutputStream baos;
        String tt, id;
        Set ids = null;
        Iterator ii = null;
        AT_TTicket tic;
        
        // One buffer serves every serialisation in this call. AsString and XMLDoc2Str reset it
        // each time, so each result is turned into a String before the next use.
        baos = new ByteArrayOutputStream(8192);

        // Runs before the update pass. A cached inline ticket is written back as plain text
        // without an enc attribute, so a public-parameter update for the same id below reads this
        // fresh text with String2Ticket and applies its values on top.
        if(iResourceCacheDirty){
            Enumeration iter = iResourceCache.keys();
            while(iter.hasMoreElements()) {
             id = (String)iter.nextElement();
             tic = iResourceCache.get(id);
             Element res = GetChildEl(iResources, "resource", "id", id);
             if (res != null) {
                Element el = GetChildEl(res, "AT_TTICKET", null, null);
                if (el != null) {
                    tt = AsString(tic, baos);
                    // The old element is removed and a new one appended, so the ticket element
                    // moves to the end of its resource.
                    res.removeChild(el);
                    el = iWFDesc.createElement("AT_TTICKET");
                    el.appendChild(iWFDesc.createTextNode(tt));
                    res.appendChild(el);
                }
               }
            }
        }

        // The ids to rewrite are the union of both update tables. When only workflow-parameter
        // updates exist, their live key set is used, since nothing is added to it in that case.
        Set ids1= null;
        if (iUpdatedResources != null) {
            // Copy, as a Hashtable key set view does not support adding
            ids = new HashSet(iUpdatedResources.keySet());
            
            if (iUpdatedResources2 != null) {
	            ids1 = iUpdatedResources2.keySet();
	            ids.addAll(ids1);
            }
        }
        else {
            if (iUpdatedResources2 != null) {
	            ids1 = iUpdatedResources2.keySet();
	            ids = ids1;
            }
        	
        }
        

        if (ids != null) {
            ii = ids.iterator();
        }

        // Ids with no matching resource element are passed over.
        while ((ii != null) && ii.hasNext()) {
            id = (String) ii.next();
            Element res = GetChildEl(iResources, "resource", "id", id);
            if (res != null) {
                // Public parameters to be inserted
                Hashtable iPublicParameters = iUpdatedResources != null? iUpdatedResources.get(id):null;
                //workflow parameters to be inserted
                ArrayList<Hashtable<String, String>> iWorkflowParameters = (iUpdatedResources2 != null)? iUpdatedResources2.get(id):null;
                Element ticee = null;
                Element el = GetChildEl(res, "AT_TTICKET", null, null);
                // A resource with neither ticket element is skipped even when updates are pending
                // for it.
                if (el == null) {
                    el = GetChildEl(res, "AT_TTICKETREF", null, null);
                    if (el == null) {
                        //No sub ticket, skip
                        continue;
                    }
                }
                else {
                    ticee = el;
                }
                // Inline tickets take only public-parameter updates here; workflow-parameter
                // entries are written only for referenced tickets in the else branch.
                if (ticee != null) {
                    if (iPublicParameters != null) {
                    	boolean iZipped = false;
                        // Adjust public parameters
                        tic = null;
                        
                        String ticsrc = GetElText(el);
                        if (sEncGZIP.equals(el.getAttribute("enc"))) {
                            tic = Base64GZip2Ticket(ticsrc);
                            iZipped = true;
                        }
                        else {
                        	iZipped = false;
                            tic = String2Ticket(ticsrc);
                        }
                        // An empty table, as queued in export mode, still forces the ticket to be
                        // decoded and written again, which changes its encoding when export mode
                        // is on.
                        if (iPublicParameters.size() > 0) {
                            AT_TPublicParameterHelper.putParameterValues(tic, iPublicParameters, iFactory);
                        }

                        tt = AsString(tic, baos);

                        // A ticket that arrived Base64 encoded is encoded again and keeps its enc
                        // attribute, unless export mode is on, which leaves it as plain text.
                        if ((iZipped) && (!iExp)) {
                            tt = Base64.encodeBytes(tt.getBytes("UTF-8"), 10);
                        }
   
                        res.removeChild(el);
                        el = iWFDesc.createElement("AT_TTICKET");
                        el.appendChild(iWFDesc.createTextNode(tt));
                        if ((iZipped) && (!iExp)) {
                            el.setAttribute("enc", sEncGZIP);
                        }
                        res.appendChild(el);
                    }                    
                }
                else {
                    /* Deal with tickets referenced from elsewhere (could be Global or ticket variable) */
                    if (iPublicParameters != null) {
                        // Any existing publicparams element is replaced whole, so parameters not
                        // in the pending table are dropped from it.
                        Element ppel = GetChildEl(res, sPublicParams, null, null);
                        if (ppel != null) {
                            res.removeChild(ppel);
                        }
                        ppel = iWFDesc.createElement(sPublicParams);
                        res.appendChild(ppel);

                        // Each value is written as its human-readable serialisation, the same form
                        // that ParsePubParamsElem reads back.
                        for (Iterator kk = iPublicParameters.keySet().iterator(); kk.hasNext();) {
                            String pnnm = (String) kk.next();
                            Object pnval = iPublicParameters.get(pnnm);
                            el = iWFDesc.createElement("pp");
                            el.setAttribute("id", pnnm);
                            el.appendChild(iWFDesc.createTextNode(AsString(pnval, baos)));
                            ppel.appendChild(el);
                        }
                    }
                    // Entries are matched by workflowpath: an existing wfp with that path has its
                    // name and value overwritten; otherwise a new wfp is appended.
                    if (iWorkflowParameters != null) {
                    	boolean add = false;
                    	
                    	//Get the workflow parameters element, creating it when missing
                    	Element actualelement = GetChildEl(res, sWFParams, null, null);
                    	if (actualelement == null) {
                    		add = true;
                        	actualelement = iWFDesc.createElement(sWFParams);
                    		res.appendChild(actualelement);
                    	}

                    	for (Hashtable<String, String> iWFP : iWorkflowParameters) {
                            String path = iWFP.get("workflowpath");
                            
                            el = null;
                            boolean allocate = false;                            
                            // A workflowparameters element that was just created has no children,
                            // so the lookup for an existing entry is skipped.
                            if (add == true) {
                            	//new parameters element
                            	 el = iWFDesc.createElement("wfp");
                            	 el.setAttribute("workflowpath", path);
                            	 allocate = true;
                            	
                            }
                            else {
                            	//reuse the existing entry for this path, if any
                            	el = XML_TSimpleValueLookup.GetChildEl(actualelement, "wfp", "workflowpath", path);
                            	if (el == null) {
                            		el = iWFDesc.createElement("wfp");
                            		allocate = true;
                            		el.setAttribute("workflowpath", path);
                            	}
                            	
                            }
                            el.setAttribute("name", iWFP.get("name"));
                            el.setAttribute("value", iWFP.get("value"));
                            if ((add) || allocate){
                            	//newly created entry
                            	actualelement.appendChild(el);
                            }  
                    	}
                        
                    }
                    
                }
            }
        }

        // The whole document, including every change made above, is returned as a string for the
        // WorkFlowDefinition parameter.
        return XMLDoc2Str(iWFDesc, baos);
    }

    /**
     * 
     * @param el - pubparams XML stream element
     * @return  Hashtable containing name values
     * @throws Exception
     */
    private static Map<String, Object> ParsePubParamsElem(Element el) throws Exception {
        // When pp ids repeat, the last value read is kept.
        Map<String, Object> pubpardone = new Hashtable<String, Object>(8);
        String pnm = null;

        for (Node nd = el.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
            if (nd.getNodeType() == Node.ELEMENT_NODE && "pp".equals(nd.getNodeName())) {
                try {
                    Element ppEl = (Element) nd;
                    pnm = ppEl.getAttribute("id");
                    String ppv = GetElText(ppEl);
                    // Each value is read back as an object from the pp element's text. A pp
                    // without text, or any read failure, ends in the wrapping exception below;
                    // Hashtable refuses null values, so a value that reads as null fails the same
                    // way.
                    pubpardone.put(pnm, new BG_THumanReadableInputStream(new StringReader(ppv)).ReadObject());

                    pnm = null;
                }
                catch (Throwable t) {
                    // The id is still set when a read fails, so the message names the failing
                    // parameter.
                    throw new Exception("Problem parsing value for pp " + pnm, t);

                }
            }
        }

        return pubpardone;
    }

    /**
     * 
     * @param pn - parent node
     * @param el - element name
     * @param attrnm - attribute name
     * @param attrval - attribute value
     * @return First element in parent with specified tag and optionally first with matching attributes
     */
    private static Element GetChildEl(Node pn, String el, String attrnm, String attrval) {
        Element result = null;

        // Only direct children are searched, and the first match in document order wins.
        for (Node nd = pn.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
            if (nd.getNodeType() == Node.ELEMENT_NODE && el.equals(nd.getNodeName())) {
                // A null attribute name matches any element with the tag; when a name is given,
                // attrval must not be null.
                if ((attrnm == null) || attrval.equals(((Element) nd).getAttribute(attrnm))) {
                    result = (Element) nd;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 
     * @param el
     * @return Text from text node or null if no text node associated
     */
    private static String GetElText(Element el) {
        Text t;
        String result;

        result = null;
        t = GetElTextAsEl(el);
        if (t != null) {
            result = t.getNodeValue();
        }

        return result;
    }

    /**
     * 
     * @param el
     * @return Text as DOM element
     */
    private static Text GetElTextAsEl(Element el) {
        Text result;
        Node nd;

        result = null;

        if (el != null) {
            nd = el.getFirstChild();
            // Only the first text child is returned, so text broken up by other nodes comes back
            // only in part; CDATA sections have their own node type and are not matched.
            while ((result == null) && (nd != null)) {
                if (nd.getNodeType() == Node.TEXT_NODE) {
                    result = (Text) nd;
                }
                else {
                    nd = nd.getNextSibling();
                }
            }

        }

        return result;
    }

    private static Document String2XMLDocument(DocumentBuilder parser, String XMLstring) throws Exception {
        Document XMLdoc = null;
        InputSource src = null;
        try {
            src = new InputSource(new StringReader(XMLstring));
            //This one is not thread safe
            synchronized (parser) {
				// Locking on the parser, which is shared with nested handlers, keeps two parses
				// from using it at once, since DocumentBuilder is not thread safe.
				XMLdoc = parser.parse(src);
				parser = null;
			}
        }
        finally {
            src = null;
            parser = null;
        }

        return XMLdoc;
    }

    /**
     * 
     * @param doc - Document to serialise
     * @param baos - Instance of ByteArrayOutputStream which must only be used by other calls that are already synchronized
     * @return Serialised string
     * @throws Exception
     */
    private static String XMLDoc2Str(Document doc, ByteArrayOutputStream baos) throws Exception {
    	String result = null;

    	//This one is not thread safe
    	synchronized (baos) {
            /* Allow for multi byte characters */
            baos.reset();

            // An indent of zero serialises the document without added indentation.
            OutputFormat of = new OutputFormat(doc);
            of.setIndent(0);
            XMLSerializer serializer = new XMLSerializer(baos, of);
            serializer.serialize(doc);
            baos.flush();
            baos.close();
		
            // The buffered bytes are decoded as UTF-8. Closing a ByteArrayOutputStream has no
            // effect, so the buffer is still readable here.
            result = baos.toString("UTF-8");
		}
		return result;
    }

    /**
     * 
     * @param XMLstring - Ticket contents
     * @return AT_TTicket object from String
     * @throws Exception
     */
    private static AT_TTicket String2Ticket(String XMLstring) throws Exception {
        AT_TTicket tic = null;

        StringReader r = null;
        try {
            r = new StringReader(XMLstring);
            tic = (AT_TTicket) new BG_THumanReadableInputStream(r).ReadObject();

        }
        finally {
            r = null;
        }

        return tic;
    }

    /**
     * 
     * @param b64GZIP - base64 encoding of GZIP encoded ticket contents
     * @return AT_TTicket object from base64 encoded GZIP
     * @throws Exception
     */
    private static AT_TTicket Base64GZip2Ticket(String b64GZIP) throws Exception {
        AT_TTicket tic = null;

        // The text is decoded with Base64.decode, and the resulting bytes are read as a
        // human-readable ticket stream.
        byte[] barr = Base64.decode(b64GZIP);
        ByteArrayInputStream baos = new ByteArrayInputStream(barr);
        tic = (AT_TTicket) new BG_THumanReadableInputStream(baos).ReadObject();

        return tic;
    }

    /**
     * 
     * @param o - Object to serialise, e.g. an AT_TTicket
     * @param baos - Instance of ByteArrayOutputStream
     * @return Human readable string encoding of the object
     * @throws Exception
     */
    private static final String AsString(Object o, ByteArrayOutputStream baos) throws Exception {
        String result = null;
        synchronized (baos) {
            // The buffer is reset so that only this object's text is returned; the lock makes the
            // reset, write and read one step on the shared buffer.
            baos.reset();
            new BG_THumanReadableOutputStream(baos).WriteObject(o);
            // Unlike XMLDoc2Str, this decodes the bytes with the platform default charset.
            result = baos.toString();
        }

        return result;
    }

    /**
     * Convert a ticket reference to a AT_TTicket instance
     * @param TicketRef a ticket reference in the form of a Job Ticket Reference or Global Ticket URL
     * @return AT_TTicket instance
     * @throws Exception
     */
    private AT_TTicket TicRef2Ticket(String TicketRef) throws Exception {
        String JID = null;
        AT_TTicket tic = null;
        JID = JIDFromTicketSpec(TicketRef);
        if (JID != null) {
            tic = JobTicRef2Ticket(JID, TicketRef);
        }
        else {
            tic = GlobalTicRef2Ticket(TicketRef);
        }

        return tic;
    }

    private AT_TTicket JobTicRef2Ticket(String JID, String TTicketURL) throws Exception {

        AT_TTicket result = null;
        J_TProxy cli = null;
        try {
            cli = iTicProxyProvider.BorrowJobProxy();
            result = cli.LoadJobTicket(JID, TTicketURL.substring(JID.length() + 1 + sJFTicketPrefix.length()));
        }
        finally {
            // The proxy is returned in finally, so it goes back to the provider even when loading
            // throws.
            if (cli != null) {
                iTicProxyProvider.ReturnJobProxy(cli);
        }
        }

        return result;
    }

    private AT_TTicket GlobalTicRef2Ticket(String TTicketURL) throws Exception {

        AT_TTicket result = null;
        AT_TProxy cli = null;
        try {
            cli = iTicProxyProvider.BorrowATProxy();
            // The full reference string is given to the global proxy as the ticket location.
            result = cli.Load(TTicketURL);
        }
        finally {
            if (cli != null) {
                iTicProxyProvider.ReturnATProxy(cli);
        }
        }

        return result;
    }

    /**
     * 
     * @param jxparspec - Job Ticket reference
     * @return Job id
     */
    private static String JIDFromTicketSpec(String jxparspec) {
        int p1 = -1;
        String jid = null;

        // p1 stays -1 unless the prefix is present, so references without it give a null job id.
        if (jxparspec.startsWith(sJFTicketPrefix)) {
            p1 = sJFTicketPrefix.length();
        }

        if (p1 > 0) {
            // The job id ends at the next separating slash; a reference with no slash after the id
            // makes substring throw.
            jid = jxparspec.substring(p1, NextSlash(jxparspec, p1));
        }

        return jid;
    }

    private static int NextSlash(String s, int frm) {
        int p0 = s.indexOf('/', frm);

        if ((p0 >= 0) && (p0 < s.length() - 1) && (s.charAt(p0 + 1) == '>')) {
            return NextSlash(s, p0 + 1);
        }

        return p0;
    }
}
