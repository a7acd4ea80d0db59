package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Workflow handler that also builds tokens, outputs and operations from an audit document through
 * AuditContentHandler. It keeps the operation tables across wf elements.
 */
public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
    /**
     * Source of task statuses for token tasks. Tokens and queued tokens only get status and
     * outputs for tasks it returns a status for.
     */
    private TGFS_TSWFTTaskMonitor iTaskMonitor;

    /**
     * A private inner class used to parse the Audit file received
     */
    private class AuditContentHandler extends DefaultHandler
    {
        //workflow members
        private String mWorkflowTaskId;
        // List of operations that were already cancelled when their
        // associated tokens were being parsed.
        private Set<String> mCancelledOperationIds;
        // Maps one operation id to a List of associated token ids
        // that stumbled on the problem of a pending parent token.
        private Map<String, List<String>> mPendingOperationIds;
        // Maps a token id to its rejected URLs, for tokens whose task
        // outputs could not all be set yet.
        private Map<String, Set<String>> mPendingTaskIds;

        //channel members
        private WFE_TChannel mChannel;
        private WFE_TFeedback mChannelFeedback;
        private List<WFE_TToken> mChannelTokens;

        //token members
        private String mTokenId;
        private List<String> mTokenParentTokenIds;
        private String mTokenCloneId;
        private ArrayList<WFE_TOutput> mTokenOutputs;
        private String mTokenFirstTaskID;
        private ArrayList<String> mTokenTriggeredTaskIds;
        private Boolean mTokenIsStranded;
        private Object mTokenData;
        private String mTokenOperationId;
        private String mTokenOpstate;
        private HashSet<String> mTokenRejectedUrlsSet; //for tokens without bstaskid
        private String mTaskTaskId;
        private List<String> mTaskTriggeredUrls;
        private HashMap<String, List<String>> mTokenTriggersUrlsMap; //for tokens with bstaskid list
        private HashMap<String, String> mOutputsAttributes;

        //output members
        private TGFS_TSWFTOutput mOutput;
        private HashMap<String, String> mOutputAttributes;

        private HashMap<String, String> mUrlParentAttributes;

        private StringBuilder mCharacters;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException
        {
            // Per-workflow state lives from here to the wf end tag. Token elements rely on these
            // collections being present.
            if ("wf".equals(qName))
            {
                // Create a new Workflow id
                this.mWorkflowTaskId = atts.getValue("id");
                this.mCancelledOperationIds = new HashSet<String>();
                this.mPendingOperationIds = new HashMap<String, List<String>>();
                this.mPendingTaskIds = new HashMap<String, Set<String>>();
            }
            else if ("place".equals(qName))
            {
                // prepare data structures for tokens
                this.mChannelTokens = new ArrayList<WFE_TToken>();

                // Channel is referred to as a "place". Extract the
                // associated node path and channel id and attempt to
                // get the channel right away. This may fail, but it
                // has to be done at the beginning so that substitutes
                // can be taken into account.
                String nodeName = atts.getValue("node");
                // With an unknown node or channel, mChannel stays null and place end does nothing.
                WFE_TWFNode w = getWFNode(nodeName);
                if (w == null)
                    // skipped in endElement(), for now just leave
                    return;
                String channelName = atts.getValue("channel");
                // A substitute channel takes precedence over the channel of that name.
                WFE_TChannel channel = w.getChannelSubstitute(channelName);
                if (channel == null)
                    channel = w.getChannel(channelName);
                if (channel == null)
                    // skipped in endElement(), for now just leave
                    return;

                this.mChannel = channel;
                WFE_TFeedback feedb = channel.getFeedback();
                // A new feedback is not attached to the channel here. That happens at place end,
                // and only if tokens were found.
                if (feedb == null)
                    feedb = new WFE_TFeedback();
                this.mChannelFeedback = feedb;
            }
            else if ("token".equals(qName))
            {
                //determine whether the current token is hidden
                if ("1".equals(atts.getValue("import"))) return;
                // Imported or hidden tokens are ignored completely. mTokenId stays null, which
                // every child element handler checks.
                if ("1".equals(atts.getValue("hide"))) return;

                // prepare data structures for outputs and debug info
                this.mTokenOutputs = new ArrayList<WFE_TOutput>();
                this.mTokenId = atts.getValue("id");

                this.mTokenParentTokenIds = new ArrayList<String>();
                // A single parent may come as an attribute. More come as nested parent elements.
                // The first entry is the one used for operation outputs.
                String singleTokenParentId = atts.getValue("parentid");
                if (singleTokenParentId != null)
                    this.mTokenParentTokenIds.add(singleTokenParentId);

                // Follow the branches related to this token's
                // operation.
                this.mTokenOperationId = atts.getValue("opid");
                if (this.mTokenOperationId != null)
                {
                    this.mTokenOpstate = atts.getValue("opstate");
                    if ("R".equals(this.mTokenOpstate))
                    {
                        // An operation is created only once per id, and never for an id already
                        // seen as cancelled: a "C" token may come before the "R" token of the same
                        // operation, and without this check the cancelled operation would be
                        // created again.
                        if (iIDToOperation.get(this.mTokenOperationId) == null &&
                                !this.mCancelledOperationIds.contains(this.mTokenOperationId))
                        {
                            // Now create a fully empty operation
                            TGFS_TSWFTOperation operation =
                                    new TGFS_TSWFTOperation(this.mTokenOperationId);
                            WFE_TStatus status = new WFE_TStatus();
                            operation.setStatus(status);
                            // The operation joins the feedback of the place being parsed.
                            // iOperationToFeedback keeps that pairing so a later cancel can remove
                            // it from the right feedback.
                            this.mChannelFeedback.addOperation(operation);

                            // The operation's outputs are completed
                            // later, when the token element ends.
                            iIDToOperation.put(this.mTokenOperationId, operation);
                            iOperationToFeedback.put(operation, this.mChannelFeedback);
                        }
                    }
                    else if ("C".equals(this.mTokenOpstate))
                    {
                        // Locate the operation and cancel it.
                        TGFS_TSWFTOperation operation =
                                iIDToOperation.get(this.mTokenOperationId);
                        if (operation != null)
                        {
                            WFE_TFeedback feedb = iOperationToFeedback.get(operation);
                            if (feedb != null)
                            {
                                // Removal uses the feedback recorded at creation, which may belong
                                // to an earlier place than the current one.
                                feedb.removeOperation(operation);
                                iOperationToFeedback.remove(operation);
                            }
                            // getID() is the audit-file id, the same key used for put.
                            iIDToOperation.remove(operation.getID());
                        }
                        else
                        {
                            // Operation not known yet: remember it
                            // as cancelled so that it is not created
                            // later on.
                            this.mCancelledOperationIds.add(
                                    this.mTokenOperationId);
                        }
                    }
                }

                this.mTokenCloneId = atts.getValue("cloneid");
                // Anything but "1", including a missing attribute, gives false.
                this.mTokenIsStranded = "1".equals(atts.getValue("stranded"));
                this.mTokenTriggeredTaskIds = new ArrayList<String>();
                this.mTokenTriggersUrlsMap = new HashMap<String, List<String>>();
                this.mTokenRejectedUrlsSet = new HashSet<String>();
            }
            else if ("parent".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                String parentTokenId = atts.getValue("id");
                this.mTokenParentTokenIds.add(parentTokenId);
            }
            else if ("trigger".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                String taskId = atts.getValue("id");
                this.mTokenTriggeredTaskIds.add(taskId);
            }
            else if ("rejected".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                // Store all possible global URL parents for this token:
                // default or other directory.
                this.mUrlParentAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mUrlParentAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }
            else if ("url".equals(qName))
            {
                // url elements are only read inside rejected or bstaskid of an open token.
                if (this.mUrlParentAttributes == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mCharacters = new StringBuilder();

                String dirAttribute = atts.getValue("dir");
                if (dirAttribute != null)
                {
                    if (!"abs".equals(dirAttribute))
                    {
                        String parentURL = this.mUrlParentAttributes.get(dirAttribute);
                        this.mCharacters.append(parentURL);
                        this.mCharacters.append("/");
                    }
                }
                else
                {
                    String parentURL = this.mUrlParentAttributes.get("default");
                    if (parentURL != null)
                    {
                        this.mCharacters.append(parentURL);
                        this.mCharacters.append("/");
                    }

                }
            }
            else if ("bstaskid".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mTaskTaskId = atts.getValue("taskid");
                // Only the first bstaskid of a token becomes its task id. It is reset at token
                // end.
                if (this.mTokenFirstTaskID == null)
                {
                    this.mTokenFirstTaskID = this.mTaskTaskId;
                }
                // Store all possible global URL parents for this token:
                // default or other directory.
                this.mUrlParentAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mUrlParentAttributes.put(atts.getQName(i), atts.getValue(i));
                }
                // A new list per bstaskid element. It is stored under its task id at bstaskid end.
                this.mTaskTriggeredUrls = new ArrayList<String>();

                // Task ids from bstaskid are added to the triggered list too, so they get a status
                // and outputs at token end like plain trigger ids.
                this.mTokenTriggeredTaskIds.add(this.mTaskTaskId);
            }

            else if ("outputs".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mOutputsAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mOutputsAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }

            else if ("output".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mOutput = new TGFS_TSWFTOutput();
                this.mCharacters = new StringBuilder();
                this.mOutputAttributes = new HashMap<String, String>();

                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Don't mess with qualified names vs. local names
                    this.mOutputAttributes.put(atts.getQName(i), atts.getValue(i));
                }
            }
            else if ("data".equals(qName))
            {
                this.mCharacters = new StringBuilder();
            }
        }

        /**
         * Text is collected only while a url, output or data element has set up mCharacters.
         * Content elsewhere is dropped.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Content may arrive in several chunks: accumulate it.
            if (this.mCharacters != null)
                this.mCharacters.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if ("wf".equals(qName))
            {
                // Patch all the operations that still miss their
                // outputs.
                if (!this.mPendingOperationIds.isEmpty())
                {
                    // Operations whose first parent token was not known when the child token
                    // ended. By now all tokens of the workflow are registered. An operation
                    // cancelled in the meantime is no longer in iIDToOperation and is skipped.
                    for (Map.Entry<String, List<String>> e : this.mPendingOperationIds.entrySet())
                    {
                        String opId = e.getKey();
                        List<String> ids = e.getValue();

                        TGFS_TSWFTOperation op = iIDToOperation.get(opId);
                        if (op != null)
                        {
                            for (String id : ids)
                            {
                                TGFS_TSWFTToken t = (TGFS_TSWFTToken)getToken(id);
                                String[] pids = t.getPreviousIDs();
                                if (pids.length == 0)
                                    continue;
                                String pid = pids[0];
                                t = (TGFS_TSWFTToken)getToken(pid);
                                // A clone carries no outputs of its own here: follow the clone id
                                // so the outputs of the cloned token are used. The same rule is
                                // applied at token end.
                                if ((t != null) && (t.getCloneID() != null))
                                {
                                    t = (TGFS_TSWFTToken)getToken(t.getCloneID());
                                }
                                if (t != null)
                                {
                                    ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(op.getOutputs());
                                    outputs.addAll(t.getOutputs());
                                    op.setOutputs(outputs);
                                }
                            }
                        }
                    }
                }

                // Patch all the tokens whose outputs were NOT stored
                // in because of pending task ids.
                if (!this.mPendingTaskIds.isEmpty())
                {
                    // Retry for tokens queued at their own end: every triggered task with a known
                    // status gets setTaskOutputs again, now with a null URL list and the rejected
                    // URLs stored for the token.
                    for (Map.Entry<String, Set<String>> e : this.mPendingTaskIds.entrySet())
                    {
                        String tokId = e.getKey();
                        Set<String> rejected = e.getValue();

                        TGFS_TSWFTToken tok = (TGFS_TSWFTToken)getToken(tokId);
                        if (tok != null)
                        {
                            for (String triggered : tok.getTriggeredTaskIDs())
                            {
                                if (iTaskMonitor.getTaskStatus(triggered) != null)
                                    tok.setTaskOutputs(triggered, null, rejected);
                            }
                        }
                    }
                }

                // Clean up state that is no longer needed.
                this.mWorkflowTaskId = null;
                // Cancelled and pending ids are scoped to one wf element. The operation tables of
                // the outer handler are not cleared here.
                this.mCancelledOperationIds = null;
                this.mPendingOperationIds = null;
                this.mPendingTaskIds = null;
            }
            else if ("place".equals(qName))
            {
                // Nothing special to do if the channel is null.
                if (this.mChannel == null)
                    return;

                // this is the point where we finally know we'll have
                // to set a feedback
                if ((this.mChannelTokens.size() > 0) && (this.mChannel.getFeedback() == null))
                {
                    addFeedback(mChannel, mChannelFeedback);
                    this.mChannel.setFeedback(mChannelFeedback);
                    // A channel that can be an edge target shows its feedback on its pin node as
                    // well, when there is one.
                    if (this.mChannel.isPotentialEdgeTarget())
                    {
                        WFE_INode n = getPinNode(this.mChannel);
                        if (n != null)
                        {
                            //we can set this
                            n.setFeedback(mChannelFeedback);
                        }
                    }
                }
                // Finally, set the tokens. This piece of code has to
                // be taken care of properly in case a feedback
                // already existed.

                WFE_TToken[] tokens = new WFE_TToken[mChannelTokens.size()];
                mChannelTokens.toArray(tokens);
                // Tokens are added in both cases: to a fresh feedback or to one the channel
                // already had.
                this.mChannelFeedback.addTokens(tokens);

                // Reset members corresponding to tags
                this.mChannel = null;
                this.mChannelFeedback = null;
                this.mChannelTokens = null;
            }
            else if ("token".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                // Complete outstanding operations

                // The incomplete operations have already been created
                // in startElement() when the "token" element carries
                // an operation id: they are in iIDToOperation (and
                // iOperationToFeedback).
                //
                // Here their outputs are completed from the parent
                // token, or the token is remembered for later if its
                // parent is not known yet.

                if (this.mTokenOperationId != null)
                {
                    if ("R".equals(this.mTokenOpstate))
                    {
                        // Outputs are completed only from the first parent token. They are
                        // appended, so several tokens that name the same operation add up their
                        // parents' outputs.
                        if (!this.mTokenParentTokenIds.isEmpty())
                        {
                            // Take the first parent token only.
                            TGFS_TSWFTOperation operation =
                                    iIDToOperation.get(this.mTokenOperationId);
                            if (operation != null)
                            {
                                TGFS_TSWFTToken t = (TGFS_TSWFTToken)getToken(this.mTokenParentTokenIds.get(0));
                                if ((t != null) && (t.getCloneID() != null))
                                {
                                    t = (TGFS_TSWFTToken)getToken(t.getCloneID());
                                }
                                if (t != null)
                                {
                                    // In this case we can complete
                                    // the operation from the matching
                                    // parent token: its outputs are
                                    // added to the operation's ones.
                                    ArrayList<WFE_TOutput> outputs = new ArrayList<WFE_TOutput>(operation.getOutputs());
                                    outputs.addAll(t.getOutputs());
                                    operation.setOutputs(outputs);
                                }
                                else
                                {
                                    // Parent token is not yet known
                                    // - remember this operation to
                                    // patch it later on.
                                    List<String> ids = this.mPendingOperationIds
                                            .get(this.mTokenOperationId);
                                    if (ids == null)
                                    {
                                        ids = new ArrayList<String>();
                                        this.mPendingOperationIds.put(this.mTokenOperationId, ids);
                                    }
                                    ids.add(this.mTokenId);
                                }
                            }
                        }
                    }
                    else if ("C".equals(this.mTokenOpstate))
                    {
                        // The operation has been cancelled. Just
                        // remove it from the pending ids.
                        this.mPendingOperationIds.remove(this.mTokenOperationId);
                    }
                }


                // A token without outputs gets one empty output
                if (this.mTokenOutputs.isEmpty())
                {
                    TGFS_TSWFTOutput e = new TGFS_TSWFTOutput();
                    e.setEmpty();
                    this.mTokenOutputs.add(e);
                }
                String[] ps = new String[mTokenParentTokenIds.size()];
                ps = mTokenParentTokenIds.toArray(ps);
                TGFS_TSWFTToken token = new TGFS_TSWFTToken(mTokenId, ps, this.mTokenCloneId);
                token.setOutputs(mTokenOutputs);
                token.setTaskID(mTokenFirstTaskID);
                token.setWorkflowTaskID(this.mWorkflowTaskId);
                token.setTriggeredTaskIDs(mTokenTriggeredTaskIds);
                token.setStranded(mTokenIsStranded);
                token.setData(mTokenData);

                boolean ok = true;

                for (String taskId : this.mTokenTriggeredTaskIds)
                {
                    TGFS_TTaskStatus tStatus = iTaskMonitor.getTaskStatus(taskId);

                    if (tStatus != null)
                    {
                        // Make sure the token has a status - independently of
                        // the outputs.
                        token.setTaskStatus(taskId, tStatus);
                        if (ok == true)
                        {
                            // The map is always created at token start, so this branch is taken.
                            // Task ids that came only from trigger elements have no entry and pass
                            // a null URL list.
                            if (this.mTokenTriggersUrlsMap != null)
                            {
                                ok = token.setTaskOutputs(taskId, mTokenTriggersUrlsMap.get(taskId),
                                                          this.mTokenRejectedUrlsSet);
                            }
                            else
                            {
                                ok = token.setTaskOutputs(taskId, null,
                                                          this.mTokenRejectedUrlsSet);
                            }
                        }
                    }
                }
                // The first failed setTaskOutputs sets ok to false. Later tasks still get their
                // status but no further outputs are attempted. The token is then queued with its
                // rejected URLs, and the whole set of task outputs is retried when the wf element
                // ends.
                if (!ok)
                {
                    // Some task outputs could not be set yet. Remember
                    // this token so that it is patched when the workflow
                    // element ends.
                    this.mPendingTaskIds.put(this.mTokenId, this.mTokenRejectedUrlsSet);
                }
                this.mChannelTokens.add(token);
                TGFS_TSWFTHandler.this.addToken(mChannel, token);
                for (WFE_TOutput out : mTokenOutputs)
                {
                    TGFS_TSWFTHandler.this.addOutput(token, out);
                }

                // Reset members corresponding to tags
                this.mTokenId = null;
                this.mTokenParentTokenIds = null;
                this.mTokenCloneId = null;
                this.mTokenOutputs = null;
                this.mTokenFirstTaskID = null;
                this.mTokenTriggeredTaskIds = null;
                this.mTokenIsStranded = null;
                this.mTokenData = null;
                this.mTokenRejectedUrlsSet = null;
                this.mTokenOperationId = null;
                this.mTokenOpstate = null;
                this.mTokenTriggersUrlsMap = null;
            }
            else if ("rejected".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mUrlParentAttributes = null;
            }
            else if ("bstaskid".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;
                this.mTokenTriggersUrlsMap.put(this.mTaskTaskId, this.mTaskTriggeredUrls);
                this.mTaskTaskId = null;
                this.mTaskTriggeredUrls = null;
                this.mUrlParentAttributes = null;
            }
            else if ("url".equals(qName))
            {

                // A url inside bstaskid goes to that task's URL list, otherwise to the rejected
                // set. The bstaskid check comes first and mTaskTriggeredUrls is cleared at
                // bstaskid end, so a url in a later rejected element is not taken for the previous
                // task.
                if (this.mTaskTriggeredUrls != null)
                {
                    String u = this.mCharacters.toString();
                    this.mTaskTriggeredUrls.add(u);
                    this.mCharacters = null;
                }
                else if (this.mTokenRejectedUrlsSet != null)
                {
                    String u = this.mCharacters.toString();
                    this.mTokenRejectedUrlsSet.add(u);
                    this.mCharacters = null;
                }

            }
            else if ("outputs".equals(qName))
            {
                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                this.mOutputsAttributes = null;
            }

            else if ("output".equals(qName))
            {

                if (this.mTokenId == null)
                    // Token has been ignored, then skip the rest.
                    return;

                String value = this.mCharacters.toString();
                String matchesAttribute = this.mOutputAttributes.get("matches");

                if (matchesAttribute != null)
                {
                    // The text is a pattern with a match count. Integer.parseInt throws
                    // NumberFormatException for a non-numeric count, which ends the parse.
                    int matches = Integer.parseInt(matchesAttribute);
                    this.mOutput.setPattern(value, matches);
                }
                else
                {
                    String dirAttribute = this.mOutputAttributes.get("dir");
                    if (dirAttribute != null)
                    {
                        if (dirAttribute.equals("abs"))
                        {
                            this.mOutput.setURL(value);
                        }
                        else
                        {
                            // The dir value names an attribute of the enclosing outputs element.
                            // setURL receives the parent and the value separately, unlike url
                            // elements, which are joined with "/".
                            String parentURL = this.mOutputsAttributes.get(dirAttribute);
                            this.mOutput.setURL(parentURL, value);
                        }
                    }
                    else
                    {
                        String parentURL = this.mOutputsAttributes.get("default");
                        if (parentURL != null)
                        {
                            this.mOutput.setURL(parentURL, value);
                        }
                        else
                        {
                            this.mOutput.setURL(value);
                        }

                    }
                }
                // On an output, "2" marks it rejected. The stranded flag on the token itself uses
                // "1".
                if ("2".equals(this.mOutputAttributes.get("stranded")))
                {
                    this.mOutput.setRejected(true);
                }

                this.mTokenOutputs.add(mOutput);

                // Reset Output members corresponding to tags
                this.mOutputAttributes = null;
                this.mCharacters = null;
                this.mOutput = null;
            }
            else if ("data".equals(qName))
            {
                String data = this.mCharacters.toString();
                BG_THumanReadableInputStream stream =
                        new BG_THumanReadableInputStream(new StringReader(data));
                try
                {
                    // On any failure the trace is printed and mTokenData keeps its previous value.
                    this.mTokenData = stream.ReadObject();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                this.mCharacters = null;
            }
        }
    }

    /**
     * Maps the operation ID as it appears in the audits file to its
     * operation, and the operation to its feedback, as several token
     * elements may reference the same operation.
     */
    private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();
    /**
     * Handler-wide tables: an operation id resolves to its operation, and the operation to the
     * feedback it was added to. Both entries are removed together on cancel.
     */
    private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = new Hashtable<TGFS_TSWFTOperation, WFE_TFeedback>();

    /**
     * An operation that can undo itself and re-create a workflow parameter.
     */
    private class CreateWorkflowParameterEdit extends AbstractUndoableEdit
    {

        private final TGFS_TSWFTParameter iParameter;

        public CreateWorkflowParameterEdit(TGFS_TSWFTParameter parameter)
        {
            iParameter = parameter;
        }

        @Override
        public void undo() throws CannotUndoException
        {
            // The base call first throws CannotUndoException when the edit cannot be undone, so
            // the parameter is removed only after a valid state change.
            super.undo();
            removeWorkflowParameter(iParameter.getWorkflowPath(), iParameter);
        }

        @Override
        public void redo() throws CannotRedoException
        {
            // Same order as undo: the redo state is checked before the parameter is added back.
            super.redo();
            addWorkflowParameter(iParameter);
        }

        @Override
        public String getPresentationName()
        {
            return Loc.translate("tgf.wfp.wfparam.add");
        }

    }

    /**
     * Operation identified by the id from the audit file. That id is its key in iIDToOperation.
     */
    public class TGFS_TSWFTOperation extends WFE_TOperation
    {

        private String mID;

        /**
         * Constructor
         *
         * @param id ID of this operation
         */
        public TGFS_TSWFTOperation(String id)
        {
            mID = id;
        }

        /**
         * Getter
         * @return The ID of this operation
         */
        public String getID()
        {
            return mID;
        }

    }
}
