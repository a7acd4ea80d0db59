/*
 * Ties one configured site (ConfigInstance) to a remote approval service. Approval event messages
 * arrive through the ApprovalListener, are filtered by source ID, parsed from XML into an
 * ApprovalEvent and passed to the Task that owns the matching ApprovalDocument in the
 * ApprovalDatabase; parse or handling failures fail that task. Tasks register documents through
 * startFollowUp, and stopApprovalCycles ends cycles through their tasks and then clears this
 * source's documents. When a connector URL is configured, a client tunnel with a downstream
 * binding back to the task server runs alongside the listener. start opens the tunnel before the
 * listener, stop closes them in that same order, and each step is guarded so one failure does not
 * skip the other.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.WCRTransportFactory;
import com.dorviza.wcrwf.ApprovalListener;
import com.dorviza.wcrwf.WebCenterConfigBuilder;
import com.dorviza.wcrwf.WebCenterNamingProviderInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class WebCenterService {
	private static final Logger sLogger = Logger.getLogger(WebCenterService.class);
	private final ProxyProvider iProxyProvider;
	private final ApprovalDatabase iApprovalDatabase;
	private final ConfigInstance iConfigInstance;
	private final WebCenterMessageListener iWebCenterMessageListener;
	private final Main.BSTaskFactory iTaskFactory;
	private final ApprovalListener iApprovalListener;
	private final Manager.ApprovalEventExceptionListener iApprovalEventExceptionListener;
	private final WebCenterTunnel iWebCenterTunnel;
	
	  /**
	   * iConfigInstance must be assigned before the config builder reads it, and the message
	   * listener must exist before the ApprovalListener that receives it. The builder's last
	   * argument is true exactly when no connector URL is set, the same condition under which
	   * WebCenterTunnel.start opens nothing.
	   */
	  public WebCenterService(final ApprovalDatabase pApprovalDatabase,
	      final ConfigInstance pConfigInstance, final Main.BSTaskFactory pTaskFactory,
	      final Manager.ApprovalEventExceptionListener pApprovalEventExceptionListener,
	      final ThreadLocal<DocumentBuilder> pDocumentBuilder,ProxyProvider pProxyProvider) {
	    iProxyProvider=pProxyProvider;
	    iApprovalDatabase = pApprovalDatabase;
	    iConfigInstance = pConfigInstance;
	    iTaskFactory = pTaskFactory;
	    iWebCenterMessageListener = new WebCenterMessageListener(pDocumentBuilder);
	    final WebCenterConfigBuilder configBuilder = new WebCenterConfigBuilder(iConfigInstance.getWebSite(), iConfigInstance.getID(),
	        iConfigInstance.getName(), iConfigInstance.getConnectorUserName(), iConfigInstance.getConnectorPassword(), iConfigInstance.getConnectorURL() == null);
	    iApprovalListener = new ApprovalListener(configBuilder, iWebCenterMessageListener);
	    iApprovalEventExceptionListener = pApprovalEventExceptionListener;
	    iWebCenterTunnel = new WebCenterTunnel();
	  }
	  
	  ConfigInstance getConfigInstance() {
		    return iConfigInstance;
		  }
	  
	  ApprovalListener getApprovalListener() {
		    return iApprovalListener;
		  }
	  /**
	   * Gathers diagnostics; the failure cause is added only while the listener reports it is not
	   * connected, and the tunnel entry comes from WebCenterTunnel.toString.
	   */
	  Map getDebugInfo() {
		    final Map ret = new HashMap();
		    ret.put("Config", String.valueOf(iConfigInstance));
		    ret.put("Connected", iApprovalListener.isConnected());
		    if (!(iApprovalListener.isConnected()))
		      ret.put("ConnectionFailure", String.valueOf(iApprovalListener.getConnectionFailure()));
		    ret.put("Tunnel", String.valueOf(iWebCenterTunnel));
		    return ret;
		  }
	  
	  /**
	   * IDs and names are paired by index, so pNames must be at least as long as pIDs or
	   * IndexOutOfBoundsException is thrown; extra names are ignored. Each document is inserted on
	   * its own, so a failure part way through leaves the earlier inserts in place.
	   */
	  void startFollowUp(final List<String> pIDs, final List<String> pNames, final String pTaskID) throws Exception {
		    for (int i = 0; i < pIDs.size(); i++) {
		      final String id = pIDs.get(i);
		      final String name = pNames.get(i);
		      final ApprovalDocument doc = new ApprovalDocument(iConfigInstance.getID(), id, name, pTaskID);
		      iApprovalDatabase.insertApprovalDocument(doc);
		    }
		  }
	  void stopApprovalCycles(final Collection<ApprovalDocument> pDocuments, final String pTaskID)
		      throws Exception {
		    // One Task is created from the ticket of pTaskID and stops every given document's
		    // cycle in a single call.
		    final AT_TTicket ticket = TW_TTask.GetTaskticket(pTaskID);
		    final Task task = (Task) iTaskFactory.CreateTask(ticket);
		    task.stopApprovalCycles(pDocuments, iConfigInstance, ticket);
		  }
	  /**
	   * Runs in two phases: the observer stops each stored cycle for this source, then all
	   * documents of this source are removed even when the first phase failed. Neither phase
	   * throws; failures are only logged.
	   */
	  void stopApprovalCycles() {
		    final ApprovalDocumentObserver documentObserver = new ApprovalDocumentObserver();
		    try {
		      iApprovalDatabase.iterateApprovalDocuments(iConfigInstance.getID(), documentObserver);
		    } catch (final Exception e) {
		      sLogger.error("Stopping approval cycles failed", e);
		    }
		    try {
		      iApprovalDatabase.removeApprovalDocumentsBySourceID(iConfigInstance.getID());
		    } catch (final Exception e) {
		      sLogger.error("Removing approval documents failed for " + iConfigInstance.getID());
		    }
		  }
	  
	  WebCenterNamingProviderInfo checkConnection() throws Exception {
		    // The naming info is created from the site before the listener is checked, and is
		    // returned only when that check does not throw.
		    final WebCenterNamingProviderInfo ret = WebCenterNamingProviderInfo.create(iConfigInstance.getWebSite());
		    iApprovalListener.checkConnection();
		    return ret;
		  }
	  void start() {
		    // The tunnel is started first; its start logs exceptions rather than throwing them, so
		    // a tunnel failure does not keep the listener from starting.
		    iWebCenterTunnel.start();
		    iApprovalListener.start();
		  }
	  void stop() {
	    try {
	      iWebCenterTunnel.stop();
	    } catch (final Exception e) {
	      sLogger.warn("Failed to stop tunnel:" + iConfigInstance.getName(), e);
	    }
	    try {
	      // Each part is stopped in its own try, so a tunnel failure still lets the listener stop;
	      // the listener is stopped only if it was started.
	      if (iApprovalListener.isStarted())
	        iApprovalListener.stop();
	    } catch (final Exception e) {
	      sLogger.warn("Failed to stop listening for approval events:" + iConfigInstance.getName(), e);
	    }
	  }
	  
	  void unsubscribe() {
		    try {
		      // Unsubscribing is attempted only for a started listener, and failures are logged,
		      // not thrown.
		      if (iApprovalListener.isStarted())
		        iApprovalListener.unsubscribe();
		    } catch (final Exception e) {
		      sLogger.error("Failed to unsubscribe for approval events:" + iConfigInstance.getName(), e);
		    }
		  }
	  
	  /**
	   * Receives each stored document as the update argument while stopApprovalCycles iterates
	   * them, and asks that document's task to stop its cycle. Exceptions are logged inside update
	   * and never thrown from it.
	   */
	  private class ApprovalDocumentObserver implements Observer {
		    @Override
		    public void update(final Observable pO, final Object pArg) {
		      String taskID = null;
		      AT_TTicket ticket = null;
		      try {
		        final ApprovalDocument doc = (ApprovalDocument) pArg;
		        taskID = doc.getTaskID();
		        ticket = TW_TTask.GetTaskticket(taskID);
		        final Task task = (Task) iTaskFactory.CreateTask(ticket);
		        task.stopApprovalCycle(doc, iConfigInstance.getWebSite(), ticket);
		      } catch (final Exception e) {
		        sLogger.error("Failed to stop the approval cycle for " + pArg, e);
		      } finally {
		        // Cancel the task when its ticket is left in execution status 127
		        try {
		          // taskID and ticket stay null when the failure came before the ticket lookup,
		          // and then no finish is attempted.
		          if (taskID != null && ticket != null) 
		            if (ticket.ExecutionStatus() == 127)
		              TW_TTask.FinishTask(taskID, 5);
		        } catch (final Exception e) {
		          sLogger.error("Failed to cancel approval cycle for " + pArg, e);
		        }
		      }
		    }
		  }
	  /**
	   * Consumes approval event messages; only those whose SourceID property equals this site's ID
	   * are handled, and the tag names below are the XML elements that parseMessageText and
	   * parseApproval read.
	   */
	  private class WebCenterMessageListener implements MessageListener {
		    private static final String sDocVersionID = "DocVersionID";

		    private static final String sSourceID = "SourceID";

		    private static final String sApprovalOverviewTagName = "approval_overview";

		    private static final String sApprovalSuccessTagName = "approval_succes";

		    private static final String sApprovedWithConditionTagName = "approved_with_condition";

		    private static final String sApprovalInfoTagName = "approvalInfo";

		    private static final String sApprovalUserTagName = "approvalUser";

		    private static final String sApprovalStatusTagName = "approvalStatus";

		    private static final String sApprovalCommentTagName = "approvalComment";

		    private static final String sApprovalDateTagName = "approvalDate";

		    private static final String sFirstNameTagName = "firstName";

		    private static final String sLastNameTagName = "lastName";

		    private static final String sMailTagName = "email";

		    private static final String sHasAnnotationsTagName = "has_annotation";

		    private static final String sApprovalCancelledTagName = "approval_cancelled";

		    private final ThreadLocal<DocumentBuilder> iDocumentBuilder;

		    public WebCenterMessageListener(final ThreadLocal<DocumentBuilder> pDocumentBuilder) {
		      iDocumentBuilder = pDocumentBuilder;
		    }

		    @Override
		    public void onMessage(final Message pMessage) {
		      sLogger.debug("Message received:" + pMessage);
		      try {
		        final String id = pMessage.getStringProperty(sSourceID);
		        // Messages for other sources are acknowledged without further work.
		        if (iConfigInstance.getID().equals(id)) {
		          final String docVersionID = pMessage.getStringProperty(sDocVersionID);
		          // A message that is not a TextMessage fails this cast and is reported through
		          // the general catch below.
		          final String messageText = ((TextMessage) pMessage).getText();
		          handleApprovalEvent(docVersionID, messageText);
		        }
		        // Acknowledgement is reached only when handling returned normally; on any
		        // exception the message is left unacknowledged and, except for a JMSException,
		        // passed to the exception listener.
		        pMessage.acknowledge();
		      } catch (final JMSException e) {
		        sLogger.error("JMSException while consuming the"
		            + " WebCenter Approval event", e);
		      } catch (final Exception e) {
		        sLogger.error("Failed to handle the WebCenter approval event:" + pMessage, e);
		        iApprovalEventExceptionListener.onException(pMessage, e);
		      }
		    }

		    /**
		     * The DocumentBuilder comes from the thread-local holder, so each thread reuses its
		     * own builder, and reset clears state left by its previous parse. The root element
		     * must be approval_overview or a RuntimeException is thrown.
		     */
		    private ApprovalEvent parseMessageText(final String pText) throws SAXException, IOException {
		      final InputSource is = new InputSource(new StringReader(pText));
		      final DocumentBuilder docBuilder = iDocumentBuilder.get();
		      docBuilder.reset();
		      final Document doc = docBuilder.parse(is);
		      final ApprovalEvent ret = new ApprovalEvent();
		      final Element rootElm = doc.getDocumentElement();
		      if (!(sApprovalOverviewTagName.equals(rootElm.getNodeName())))
		        throw new RuntimeException("Unknown root element found:" + rootElm.getNodeName());

		      boolean cancelled = false;
		      // Only the first match counts, and Boolean.parseBoolean treats anything other than
		      // "true" in any case as false; an absent element also means false.
		      final NodeList cancelledList = rootElm.getElementsByTagName(sApprovalCancelledTagName);
		      if (cancelledList.getLength() > 0)
		        cancelled = Boolean.parseBoolean(cancelledList.item(0).getTextContent());
		      ret.setCancelled(cancelled);

		      boolean hasAnnotations = false;
		      // has_annotation holds a count: "2" gives true, "0" gives false, and non-numeric
		      // text throws NumberFormatException, which handleApprovalEvent treats as a failed
		      // event.
		      final NodeList annotationsList = rootElm.getElementsByTagName(sHasAnnotationsTagName);
		      if (annotationsList.getLength() > 0)
		        hasAnnotations = Integer.parseInt(annotationsList.item(0).getTextContent()) > 0;
		      ret.setHasAnnotations(hasAnnotations);

		      final NodeList approvedElmList = rootElm.getElementsByTagName(sApprovalSuccessTagName);
		      final int approvedCount = approvedElmList.getLength();
		      // Exactly one approval_succes element is required; zero or several make the whole
		      // event invalid.
		      if (approvedCount != 1)
		        throw new RuntimeException("Number of approval_succes must be one:" + approvedCount);
		      ret.setApproved(Boolean.parseBoolean(approvedElmList.item(0).getTextContent()));

		      boolean approvedWithCondition = false;
		      final NodeList approvedWithConditionList = rootElm.getElementsByTagName(sApprovedWithConditionTagName);
		      if (approvedWithConditionList.getLength() > 0)
		        approvedWithCondition = Integer.parseInt(approvedWithConditionList.item(0).getTextContent()) > 0;
		      ret.setApprovedWithCondition(approvedWithCondition);

		      // Every approvalInfo element anywhere in the document becomes one Approval, in
		      // document order.
		      final NodeList approvalInfoList = doc.getElementsByTagName(sApprovalInfoTagName);
		      final int approvalCount = approvalInfoList.getLength();
		      final List<ApprovalEvent.Approval> approvals = new ArrayList<ApprovalEvent.Approval>();
		      for (int i = 0; i < approvalCount; i++) {
		        final Node approvalInfoNode = approvalInfoList.item(i);
		        if (approvalInfoNode.getNodeType() != Node.ELEMENT_NODE)
		          continue;
		        final Element approvalInfoElm = (Element) approvalInfoNode;
		        final ApprovalEvent.Approval approval = parseApproval(approvalInfoElm);
		        if (approval != null)
		          approvals.add(approval);
		      }
		      ret.setApprovals(approvals);
		      return ret;
		    }

		    /**
		     * getElementsByTagName searches all descendants, and only the first match of each tag
		     * is read; fields whose element is missing or blank are left unset on the Approval.
		     */
		    private ApprovalEvent.Approval parseApproval(final Element pElement) {
		      final ApprovalEvent.Approval ret = new ApprovalEvent.Approval();
		      final Node approvalUserNode = pElement.getElementsByTagName(sApprovalUserTagName).item(0);
		      if (approvalUserNode != null && approvalUserNode.getNodeType() == Node.ELEMENT_NODE) {
		        final Element userEle = (Element) approvalUserNode;
		        final Node firstNameNode = userEle.getElementsByTagName(sFirstNameTagName).item(0);
		        if (firstNameNode != null)
		          ret.setFirstName(firstNameNode.getTextContent());
		        final Node lastNameNode = userEle.getElementsByTagName(sLastNameTagName).item(0);
		        if (lastNameNode != null)
		          ret.setFamilyName(lastNameNode.getTextContent());
		        final Node mailNode = userEle.getElementsByTagName(sMailTagName).item(0);
		        if (mailNode != null)
		          ret.setMail(mailNode.getTextContent());
		      }

		      final Node statusNode = pElement.getElementsByTagName(sApprovalStatusTagName).item(0);
		      if (statusNode != null) {
		        final String statusCode = statusNode.getTextContent();
		               // The text must be an exact ApprovalStatus constant name; any other
		               // non-blank text makes valueOf throw IllegalArgumentException.
		               if (statusCode != null && !statusCode.trim().isEmpty())
		          ret.setApprovalStatus(ApprovalStatus.valueOf(statusCode));
		      }

		      final Node commentNode = pElement.getElementsByTagName(sApprovalCommentTagName).item(0);
		      if (commentNode != null) {
		        final String comment = commentNode.getTextContent();
		        if (comment != null && comment.trim().length() > 0)
		          ret.setComment(comment);
		      }

		      final Node dateNode = pElement.getElementsByTagName(sApprovalDateTagName).item(0);
		      if (dateNode != null) {
		        final String dateTextContent = dateNode.getTextContent();
		               // The date is read as milliseconds since the epoch, so the text must be a
		               // whole number or NumberFormatException is thrown.
		               if (dateTextContent != null && !dateTextContent.trim().isEmpty())
		          ret.setApprovalDate(new Date(Long.parseLong(dateTextContent)));
		      }

		      return ret;
		    }

		    /**
		     * With no stored document for this source and version, or one without a task ID, the
		     * event is dropped and the message is still acknowledged. Failures to look up the
		     * document or create the task propagate to onMessage unchanged.
		     */
		    private void handleApprovalEvent(final String pDocVersionID, final String pApprovalEventXML)
		        throws Exception {
		      // Get Pending approval document
		      final ApprovalDocument doc = iApprovalDatabase.retrieveApprovalDocument(iConfigInstance.getID(), pDocVersionID);
		      final String taskID = doc == null ? null : doc.getTaskID();
		      if (taskID == null)
		        return;
		      final Task task = (Task) iTaskFactory.CreateTask(taskID);
		      try {
		        // Each catch below records a fatal error on the task and finishes it with status
		        // 2. The original exception is rethrown only when finishing fails; otherwise
		        // onMessage goes on to acknowledge the message.
		        final ApprovalEvent approvalEvent = parseMessageText(pApprovalEventXML);
		        task.handleApprovalEvent(pDocVersionID, approvalEvent);
		      } catch (final SAXException e) {
		        task.log(0,
		            "Invalid XML Approval message received from WebCenter:" + pApprovalEventXML, e);
		        task.error("publish.fatal.error", e.getMessage());
		        try {
		          TW_TTask.FinishTask(task.TaskID(), 2);
		        } catch (final Exception e2) {
		          task.log(0, "Failed to finish task", e2);
		          throw e;
		        }
		      } catch (final IOException e) {
		        task.log(0, "Parsing XML message from WebCenter failed:" + pApprovalEventXML, e);
		        task.error("publish.fatal.error", e.getMessage());
		        try {
		          TW_TTask.FinishTask(task.TaskID(), 2);
		        } catch (final Exception e2) {
		          task.log(0, "Failed to finish task", e2);
		          throw e;
		        }
		      } catch (final Exception e) {
		        task.log(0, "Failed to handle approval event:" + pApprovalEventXML, e);
		        task.error("publish.fatal.error", new Date(), e.getMessage());
		        try {
		          TW_TTask.FinishTask(task.TaskID(), 2);
		        } catch (final Exception e2) {
		          task.log(0, "Failed to finish task", e2);
		          throw e;
		        }
		      }
		    }
		  }
	  /**
	   * Holds the tunnel objects; all three stay null unless start ran with a connector URL, and
	   * stop resets each to null once it closes.
	   */
	  private class WebCenterTunnel {

		    private TunnelManger iTunnelManager;

		    private Tunnel iClientTunnel = null;

		    private Binding iBinding = null;

		    public WebCenterTunnel() {
		    }

		    public void start() {
		      try {
		        if (iConfigInstance.getConnectorURL() != null) {
		          iTunnelManager = TunnelMgrFactory.tunnelMananger();
		          final WCRTransportFactory transportFactory = WCRTransportFactory
		              .newTransportFactory(iConfigInstance.getWebSite(), iConfigInstance.getConnectorUserName(), iConfigInstance.getConnectorPassword());
		          iClientTunnel = iTunnelManager.clientTunnel(transportFactory, iConfigInstance.getConnectorUserName());
		          // The port is taken from a borrowed proxy's JMF web address; if that fails the
		          // resource is given up instead of returned, and 4411 is used as the port.
		          ProxyProvider.TResource res = null;
		          final String taskServerName = TW_TTask.BGServerHost();
		          int port = 0;
		          try{
		            res=iProxyProvider.borrowResource();
		            port = res.getJDFProxy().GetJMFWebAddress().getPort();
		          }catch(final Exception e){
		            if(res!=null){
		              iProxyProvider.giveUpResource(res);
		              // Clearing res keeps the finally block from also returning a resource
		              // already given up.
		              res=null;
		            }
		            sLogger.warn("Failed to retrieve JMF Web Address", e);
		            port = 4411;
		          }finally{
		            if(res!=null){
		              iProxyProvider.returnResource(res);
		            }
		          }
		          // The binding targets the host from TW_TTask.BGServerHost and the chosen port
		          // through an unresolved address, so no name lookup happens here.
		          iBinding = iClientTunnel.createDownStreamBinding(InetSocketAddress
		              .createUnresolved(taskServerName, port), "ae.jmf");
		        }
		      } catch (final Exception ex) {
		        // Any failure is only logged; objects created before it stay in the fields, so
		        // stop can still close them.
		        sLogger.warn("Failed to start tunnel:" + iConfigInstance.getName(), ex);
		      }
		    }

		    public void stop() {
		      // Closes in reverse order of creation, each in its own try with errors ignored so
		      // later closes still run. A field is cleared only after its close succeeds, so a
		      // repeated stop retries only what failed.
		      try {
		        if (iBinding != null) {
		          iBinding.close();
		          iBinding = null;
		        }
		      } catch (final Exception ex) {
		      }
		      try {
		        if (iClientTunnel != null) {
		          iClientTunnel.close();
		          iClientTunnel = null;
		        }
		      } catch (final Exception ex) {
		      }
		      try {
		        if (iTunnelManager != null) {
		          iTunnelManager.close();
		          iTunnelManager = null;
		        }
		      } catch (final Exception ex) {
		      }
		    }

		    @Override
		    public String toString() {
		      return "WebCenterTunnel [iTunnelManager=" + iTunnelManager + ", iClientTunnel=" + iClientTunnel
		          + ", iBinding=" + iBinding + "]";
		    }
		  }
	  
}
