package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITicketVisitor;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Visitor used by the ticket crawler to process a single ticket. The
 * objects used by the ticket are passed to the provided T_TObjectProcessor.
 */
class T_TTicketVisitor implements AT_ITicketVisitor {
    private T_TObjectProcessor mProcessor;
    /**
     * Maps a task name to the parameter names to skip for that task. It stays empty unless
     * setConfigureProxy finds an "Ignore" branch.
     */
    private HashMap<String, HashSet<String>> mIgnoreAttributes = new HashMap<String, HashSet<String>>();

    @Override
    public void visitTicket(Element ticketNode, AT_TTicket ticket) {
        // get info about the Ignore settings for the tasks in the ticket so we can skip some ticket parameters
        HashSet<String> tasksIgnoreAttr = mIgnoreAttributes.get(ticket.TaskName());

        for (Map.Entry<String, Object> e : ticket.Parameters().entrySet()) {
            // if this is actually an ignored parameter from a task - continue, else process
            if (!(tasksIgnoreAttr != null && tasksIgnoreAttr.contains(e.getKey())) && !"SequenceTickets".equals(e.getKey())) {
                mProcessor.processObject(e.getValue());
            }
        }
        Vector pubParams = ticket.PublicParameters();
        if (pubParams != null) {
            mProcessor.processObject(pubParams);
        }
        // TaskInfo is processed for every ticket, regardless of the ignore settings.
        mProcessor.processObject(ticket.TaskInfo());
    }

    @Override
    public void visitReferencedTicket(Element node, String id) {
        mProcessor.processObject(id);
    }

    @Override
    public void visitWorkflowControl(Element node, Element stylesheet) {
        try {
            if (stylesheet != null) {
                // "*" matches every descendant element. getTextContent includes the text of nested
                // elements, so text in nested elements is processed once for each ancestor.
                NodeList rows = stylesheet.getElementsByTagName("*");
                if (rows != null) {
                    for (int nodeCount = 0; nodeCount < rows.getLength(); nodeCount++) {
                        String text = rows.item(nodeCount).getTextContent();
                        if (text != null){
                            mProcessor.processObject(text);
                        }
                    }
                }
            }
        }catch(Exception e){
            // A failure here ends the scan of this stylesheet, but the rest of the ticket
            // traversal carries on.
            e.printStackTrace();
        }
    }

    /**
     * This must be called before visiting tickets. Any error leaves whatever ignore settings were
     * read up to that point.
     */
    public void setConfigureProxy(CFS_TProxy proxy) {
        try {
            BG_TTree snMainTree = (BG_TTree)proxy.Get("Tasks/Dependencies/SmartNames");
            if (snMainTree == null) {
                // no Smart Names installed. nothing to check.
                return;
            }

            // get info about Ignore settings
            BG_TTree ignoreTree = snMainTree.GetChild("Ignore");
            if (ignoreTree != null) {
                for (String taskName : ignoreTree.GetChildrenList()) {
                    BG_TTree taskTree = ignoreTree.GetChild(taskName);
                    if (taskTree != null) {
                        String[] attributesList = taskTree.GetChildrenList();
                        mIgnoreAttributes.put(taskName, new HashSet<String>(Arrays.asList(attributesList)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProcessor(T_TObjectProcessor processor) {
        this.mProcessor = processor;
    }

}
