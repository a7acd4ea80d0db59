/*
 * Finds every open task whose filtered task-manager column equals Approve, and stores one approval
 * record per listed document version in the approval database. migrate borrows a pooled resource
 * for the task-manager and config-server proxies, collects the task IDs page by page, and hands
 * each one to migrateApproveTask. migrateApproveTask reads the approve and publish tickets and
 * looks up the WebCenter configuration, which is cached for the length of one run. When a ticket
 * lists more than one version, fillApprovalStatus asks WebCenter through getApprovalStatus and
 * writes the answers into the ticket's result maps. Those maps are then read back into
 * ApprovalDocument records, and the task is finished only when its ticket status is 127.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.print.publish.utils.WCRError;
import com.ralletor.bg.print.publish.utils.WCRExceptions;
import com.ralletor.bg.print.publish.utils.WCRResponseParser;
import com.ralletor.bg.print.publish.utils.WCRSession;
import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.MultiPartFormOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Migrator detects and migrates running Approve tasks.
 *
 */
class Migrator
{
    /**
     * Keys into the approve ticket's parameters (PublishTaskID, DocumentVersionIDs), into its
     * results (Approvals), and into each per-version result map (Name).
     */
    private static final String sPublishTaskID = "PublishTaskID";
    private static final String sDocumentVersionIDs = "DocumentVersionIDs";
    private static final String sApprovals = "Approvals";
    private static final String sDocumentName = "Name";

    private static final Logger sLogger = Logger.getLogger(Migrator.class);

    private final ProxyProvider iProxyProvider;
    private final ApprovalDatabase iApprovalDatabase;
    /**
     * Shared by every WCRResponseParser built in fillApprovalStatus; being a ThreadLocal, each
     * thread gets its own DocumentBuilder.
     */
    private final ThreadLocal<DocumentBuilder> iDocumentBuilder;
    private final TW_ITaskFactory iTaskFactory;
    /**
     * Maps a WebCenter instance ID to its configuration, so one run reads each found instance from
     * the config server only once; migrate clears it at the end of every run.
     */
    private final HashMap<String, ConfigInstance> iWebCenterCache;
    private final H_TPoster.TConnectionConfigurator iConnectionConfigurator;

    /**
     * Constructor
     * @param aProxyProvider
     * @param anApprovalDatabase
     * @param aDocumentBuilder
     * @param aTaskFactory
     * @param aConnectionConfigurator
     */
    public Migrator(ProxyProvider aProxyProvider, ApprovalDatabase anApprovalDatabase, ThreadLocal<DocumentBuilder> aDocumentBuilder,
                    TW_ITaskFactory aTaskFactory, H_TPoster.TConnectionConfigurator aConnectionConfigurator)
    {
        super();

        iProxyProvider = aProxyProvider;
        iApprovalDatabase = anApprovalDatabase;
        iDocumentBuilder = aDocumentBuilder;
        iTaskFactory = aTaskFactory;
        iWebCenterCache = new HashMap<String, ConfigInstance> (1);
        iConnectionConfigurator = aConnectionConfigurator;
    }

    /**
     * Process all running Approve tasks.
     *
     * @return number of tasks that has been migrated successfully.
     */
    public int migrate()
    {
        // Counts every task whose migrateApproveTask returned without throwing, including tasks it
        // skipped by returning early.
        int aTaskCount = 0;

        ProxyProvider.TResource aResource = null;

        try
        {
            aResource = iProxyProvider.borrowResource();

            final TM_TProxy aTMProxy = aResource.getTMProxy();
            // If listing the tasks throws, the outer catch logs it and 0 is returned.
            final List<String> aTasks = retrieveApproveTasks(aTMProxy);

            if (!aTasks.isEmpty())
            {
                sLogger.info("Starting migration of " + aTasks.size() + " approve tasks");

                final CFS_TProxy aCFSProxy = aResource.getCFSProxy();

                for (String aTaskID : aTasks)
                {
                    // Each task has its own try, so a failing task is logged and the loop goes on
                    // with the next one.
                    try
                    {
                        migrateApproveTask(aTMProxy, aCFSProxy, aTaskID);
                        ++aTaskCount;
                    }
                    catch (Exception ex)
                    {
                        sLogger.error("Migrating task failed:" + aTaskID, ex);
                    }
                }

                sLogger.info("Successfully migrated " + aTaskCount + " approve tasks");
            }
        }
        catch (Exception ex)
        {
            sLogger.error("Migrating tickets failed", ex);
            if (aResource != null)
            {
                iProxyProvider.giveUpResource(aResource);
            }
        }
        finally
        {
            if (aResource != null)
            {
                iProxyProvider.returnResource(aResource);
            }
            // Cleared after every run, whether it succeeded or not, so cached WebCenter
            // configurations never outlive one call to migrate.
            iWebCenterCache.clear();
        }

        return aTaskCount;
    }

    /**
     * Get all running Approve tasks.
     *
     * @return List of task IDs.
     *
     * @throws Exception
     */
    private ArrayList<String> retrieveApproveTasks(TM_TProxy aTMProxy) throws Exception
    {
        ArrayList<String> aTaskIDs = new ArrayList<String> ();

        try
        {
            // The filter compares the task-manager column name returned for index 3 with Approve,
            // and an empty short array is passed as the second argument of QueryTasksOpen.
            final String aColumn = TM_TProxy.ColumnName((short) 3);

            short[] anEmpty = new short[0];
            DB_TFilterSet aFilterSet = new DB_TFilterSet();
            aFilterSet.Add(new DB_TFilter(aColumn, " = ", "Approve"));
            // QueryTasksOpen returns the number of matching rows, and that number bounds the
            // paging loop below.
            int aNumberOfTasks = aTMProxy.QueryTasksOpen(aFilterSet, anEmpty);

            // Rows are fetched in pages of 100 starting at 1: with 250 tasks aStart takes the
            // values 1, 101 and 201, and the loop ends when it reaches 301.
            int aPageSize = 100;
            int aStart = 1;
            while (aStart <= aNumberOfTasks)
            {
                Object[][] aResult = aTMProxy.Query(aStart, aStart + aPageSize);
                // Index 0 of each returned page is never read, null rows are skipped, and element
                // 0 of each row is taken as the task ID.
                for (int i = 1; i < aResult.length; ++i)
                {
                    final Object[] aRecord = aResult[i];
                    if (aRecord != null)
                    {
                        aTaskIDs.add((String)aRecord[0]);
                    }
                }
                aStart += aPageSize;
            }
        }
        finally
        {
            // The query is closed in every case, and a failure to close is swallowed so that it
            // neither hides an exception from the query nor discards the IDs already collected.
            try
            {
                aTMProxy.QueryTasksClose();
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        return aTaskIDs;
    }

    /**
     * Try to retrieve approval status for a given document.
     *
     * @param aWCRResponseParser
     * @param aWebSite
     * @param aSessionID
     * @param aProject
     * @param aDocumentName
     * @param aDocumentVersionID
     *
     * @return Object array containing status (of type String) and has annotation (of type Boolean).
     * @throws IOException
     * @throws WCRExceptions.LoginFailedException
     * @throws WCRExceptions.MaxOpenSessionsException
     * @throws WCRExceptions.InsufficientPrivileges
     * @throws WCRExceptions.DocumentNotFound
     * @throws WCRExceptions.WebCenterException
     */
    private Object[] getApprovalStatus(WCRResponseParser aWCRResponseParser, String aWebSite, String aSessionID,
                                       String aProject, String aDocumentName, String aDocumentVersionID, boolean aSolveByVersion)
        throws IOException, WCRExceptions.LoginFailedException, WCRExceptions.MaxOpenSessionsException, WCRExceptions.InsufficientPrivileges,
        WCRExceptions.DocumentNotFound, WCRExceptions.WebCenterException
    {
        // These defaults are returned when the response holds no version whose docVersionID
        // matches aDocumentVersionID.
        String aStatus = "Pending";
        boolean aDocHasAnnots = false;

        HttpURLConnection aConnection = null;
        try
        {
            /*
             * Setup a POST connection to retrieve document info using SessionID.
             */

            final StringBuffer aBuf = new StringBuffer(80);
            aBuf.append(aWebSite);
            // A slash is added only when missing, so a site value with or without a trailing slash
            // yields the same page path.
            if (!aWebSite.endsWith("/"))
            {
                aBuf.append("/");
            }
            aBuf.append("GetDocumentHistory.jsp");
            // Path without the session ID, used for logging
            final String aLogPath = aBuf.toString();
            // The session ID is URL-encoded and attached as a path parameter; aLogPath was taken
            // before this step, so the connection log lines do not show it.
            aBuf.append(";jsessionid=").append(URLEncoder.encode(aSessionID, "UTF-8"));
            final String aPath = aBuf.toString();

            H_TPoster aPoster = new H_TPoster(new URL(aPath));
            aPoster.setConnectionConfigurator(iConnectionConfigurator);
            final String aBoundary = MultiPartFormOutputStream.createBoundary();
            // The boundary created here must be the same one given to MultiPartFormOutputStream
            // below, since it appears both in the content type and between the fields.
            aConnection = aPoster.GetConnForPost(false, MultiPartFormOutputStream.getContentType(aBoundary));

            sLogger.debug("Connecting to " + aLogPath);
            aConnection.connect();
            sLogger.debug("Connected to " + aLogPath);

            MultiPartFormOutputStream aMultiPartFormOutputStream =
                    new MultiPartFormOutputStream(aConnection.getOutputStream(), aBoundary);
            // aSolveByVersion chooses how WebCenter looks up the document: by version ID, or by
            // project and document name. The three flags that follow are sent in both cases.
            if (aSolveByVersion)
            {
                aMultiPartFormOutputStream.writeField("docversionid", aDocumentVersionID);
            }
            else
            {
                aMultiPartFormOutputStream.writeField("projectname", aProject);
                aMultiPartFormOutputStream.writeField("documentname", aDocumentName);
            }
            aMultiPartFormOutputStream.writeField("approvalinfo", "1");
            aMultiPartFormOutputStream.writeField("annotationinfo", "1");
            aMultiPartFormOutputStream.writeField("limitdocversions", "1");
            aMultiPartFormOutputStream.close();

            InputStream aWCRResultStream;
            // With debug logging on, the whole response is read into memory so it can be logged,
            // then wrapped in a ByteArrayInputStream so the parser still gets the same bytes;
            // otherwise the connection stream is parsed directly.
            if (sLogger.isDebugEnabled())
            {
                final byte[] aBuffer = aPoster.ReadResponse(aConnection);
                final String aLog = new String(aBuffer);

                sLogger.debug("DocumentVersionID:" + aDocumentVersionID);
                sLogger.debug("DocumentName:" + aDocumentName);
                sLogger.debug(aLog);
                aWCRResultStream = new ByteArrayInputStream(aBuffer);
            }
            else
            {
                aWCRResultStream = aConnection.getInputStream();
            }

            Document aResult = null;
            try
            {
                sLogger.debug("Parsing response from " + aLogPath);
                aResult = aWCRResponseParser.parse(aWCRResultStream);
            }
            catch (SAXException e)
            {
                // SAXException is not in this method's throws list, so a malformed response
                // surfaces as an unchecked RuntimeException; fillApprovalStatus catches it like
                // any other failure.
                throw new RuntimeException(e);
            }
            finally
            {
                // The response stream is closed whether parsing succeeds or fails.
                aWCRResultStream.close();
            }

            // An error element becomes a typed exception: code 001 maps to LoginFailedException,
            // 006 to MaxOpenSessionsException, 005 to InsufficientPrivileges and 021 to
            // DocumentNotFound, and any other code to WebCenterException carrying that code.
            final WCRError aError = aWCRResponseParser.getError(aResult);
            if (aError != null)
            {
                if ("001".equals(aError.getCode()))
                {
                    throw new WCRExceptions.LoginFailedException(aError.getMessage());
                }
                else if ("006".equals(aError.getCode()))
                {
                    throw new WCRExceptions.MaxOpenSessionsException(aError.getMessage());
                }
                else if ("005".equals(aError.getCode()))
                {
                    throw new WCRExceptions.InsufficientPrivileges(aError.getMessage());
                }
                else if ("021".equals(aError.getCode()))
                {
                    throw new WCRExceptions.DocumentNotFound(aError.getMessage());
                }
                else
                {
                    throw new WCRExceptions.WebCenterException(aError.getCode(), aError.getMessage());
                }
            }

            // Only the first document_info element is read. Within it, each document_version is
            // checked in order, and the first one whose docVersionID text equals
            // aDocumentVersionID supplies the result, even when the request was made by project
            // and name.
            final NodeList aDocumentInfoNodes = aResult.getElementsByTagName("document_info");
            if (aDocumentInfoNodes.getLength() > 0)
            {
                final Element aDocumentInfo = (Element)aDocumentInfoNodes.item(0);
                final NodeList aDocumentVersionNodes = aDocumentInfo.getElementsByTagName("document_version");

                for (int j = 0; j < aDocumentVersionNodes.getLength(); j++)
                {
                    Element aDocumentVersion = (Element)aDocumentVersionNodes.item(j);

                    final NodeList aDocVersionIdList = aDocumentVersion.getElementsByTagName("docVersionID");
                    if (aDocVersionIdList.getLength() > 0)
                    {
                        String aDocVersionID = aDocVersionIdList.item(0).getTextContent();

                        if (aDocumentVersionID.equals(aDocVersionID))
                        {
                            final NodeList aApprovalStatusNodes = aDocumentVersion.getElementsByTagName("document_approval_status");
                            // Only the first document_approval_status text is used; when it is
                            // absent the status stays Pending.
                            if (aApprovalStatusNodes.getLength() > 0)
                            {
                                aStatus = aApprovalStatusNodes.item(0).getTextContent();
                            }

                            final NodeList anAnnotationInfoNodes = aDocumentVersion.getElementsByTagName("annotations");
                            // A version counts as annotated when its first annotations element
                            // contains at least one annotation element; getElementsByTagName also
                            // finds nested descendants.
                            if (anAnnotationInfoNodes.getLength() > 0)
                            {
                                Element anAnnotationInfo = (Element)anAnnotationInfoNodes.item(0);
                                final NodeList anAnnotationNodes = anAnnotationInfo.getElementsByTagName("annotation");
                                aDocHasAnnots = anAnnotationNodes.getLength() > 0;
                            }

                            // Stopping at the first match keeps later versions with the same ID
                            // from overwriting the result.
                            break;
                        }
                    }
                }
            }
        }
        finally
        {
            // The connection is dropped even when a WebCenter error was thrown above.
            if (aConnection != null)
            {
                aConnection.disconnect();
            }
        }

        // aDocHasAnnots is autoboxed to Boolean here, and fillApprovalStatus unboxes it from index
        // 1.
        return new Object[] {aStatus, aDocHasAnnots};
    }

    /**
     * Complete the approval status by sending document version IDs to WebCenter to retrieve a new document info
     * containing versions for each document.
     *
     * @param aTicket Approve task ticket
     * @param aConfig configuration instance of webcenter.
     * @param aDocumentIds document version IDs which are known.
     * @param aDocuments ticket parameters which will be completed with approval status.
     * @throws Exception
     */
    private void fillApprovalStatus(AT_TTicket aTicket, ConfigInstance aConfig, List<String> aDocumentIds, List<Map<String, Object>> aDocuments)
        throws Exception
    {
        // The factory result is cast to Task, so the ticket must produce that type. Its resolved
        // user name, password and project are used for the WebCenter session and for the lookup by
        // name.
        final Task aTask = (Task) iTaskFactory.CreateTask(aTicket);

        final String aUserName = aTask.getResolvedUserName(aTicket);
        final String aPassword = aTask.getResolvedPassword(aTicket);
        final String aProject = aTask.resolve(aTask.getProject(aTicket));

        WCRResponseParser aWCRResponseParser = new WCRResponseParser(iDocumentBuilder);
        WCRSession aSession = new WCRSession(aConfig.getWebSite(), aUserName, aPassword, aWCRResponseParser);
        aSession.setConnectionConfigurator(iConnectionConfigurator);
        // If opening the session fails, the exception goes up to migrateApproveTask and no
        // document is filled; once the session is open, the finally below closes it.
        aSession.open();

        try
        {
            // aDocumentIds and aDocuments are paired by index, so aDocuments must hold at least as
            // many entries as there are IDs.
            for (int i = 0; i < aDocumentIds.size(); ++i)
            {
                final String aDocumentVersionID = aDocumentIds.get(i);
                final Map<String, Object> aVersion = aDocuments.get(i);
                final String aDocumentName = (String) aVersion.get(sDocumentName);

                Object[] aResult;
                try
                {
                    // The lookup by version ID is tried first, and any exception from it triggers
                    // a second lookup by project and document name over the same session.
                    aResult = getApprovalStatus(aWCRResponseParser, aConfig.getWebSite(), aSession.getSessionID(), aProject,
                                                aDocumentName, aDocumentVersionID, true);
                }
                catch (Exception ex)
                {
                    sLogger.error("Failed to retrieve approval status from WebCenter for " + aDocumentName + " "
                                  + aDocumentVersionID, ex);
                    try
                    {
                        aResult = getApprovalStatus(aWCRResponseParser,
                                          aConfig.getWebSite(),
                                          aSession.getSessionID(),
                                          aProject,
                                          aDocumentName,
                                          aDocumentVersionID,
                                          false);
                    }
                    catch (Exception aNestedEx)
                    {
                        sLogger.error("Failed to retrieve approval status from WebCenter for " + aDocumentName + " "
                                      + aDocumentVersionID, ex);
                        // After both lookups fail this document counts as Pending without annotations, so
                        // its ticket entry is left as it was.
                        aResult = new Object[] {"Pending", Boolean.FALSE};
                    }
                }

                final String aStatus = (String) aResult[0];
                final boolean aHasAnnotations = (Boolean) aResult[1];
                boolean anApproved = false;
                boolean anApprovedWithCondition = false;
                boolean aOverrule = false;

                // Approved and Forced Approved count as approved, Rejected and Forced Rejected as
                // rejected, and Approved with Comments as approved with a condition. Any other
                // text, Pending included, sets aOverrule, and the entry is left unchanged.
                if ("Approved".equals(aStatus) || "Forced Approved".equals(aStatus))
                {
                    anApproved = true;
                    anApprovedWithCondition = false;
                }
                else if ("Rejected".equals(aStatus) || "Forced Rejected".equals(aStatus))
                {
                    anApproved = false;
                    anApprovedWithCondition = false;
                }
                else if ("Approved with Comments".equals(aStatus))
                {
                    anApproved = true;
                    anApprovedWithCondition = true;
                }
                else
                {
                    aOverrule = true;
                }

                if (!aOverrule)
                {
                    // Set approval status for given document version
                    Vector aPages = (Vector) aVersion.get("Info");
                    // Each missing level of the nested Info structure is created so the status can
                    // be written: the page list, its first page, that page's first body, and the
                    // Approval table. Existing levels and their other keys are kept.
                    if (aPages == null)
                    {
                        aPages = new Vector();
                        aVersion.put("Info", aPages);
                    }
                    if (aPages.isEmpty())
                    {
                        aPages.add(new Vector());
                    }
                    Vector aPage1 = (Vector) aPages.get(0);
                    Hashtable aBody1 = aPage1.isEmpty() ? null : (Hashtable) aPage1.get(0);
                    if (aBody1 == null)
                    {
                        aBody1 = new Hashtable();
                        aPage1.add(aBody1);
                    }
                    Hashtable anApproval1 = (Hashtable) aBody1.get("Approval");
                    if (anApproval1 == null)
                    {
                        anApproval1 = new Hashtable();
                        aBody1.put("Approval", anApproval1);
                    }
                    // Only a two-valued Status and the condition flag are stored. For example,
                    // Approved with Comments is written as Status Approved with
                    // ApprovedWithCondition true, which migrateApproveTask later reads as
                    // APPROVEDWITHCONDITION.
                    anApproval1.put("Status", anApproved ? "Approved" : "Rejected");
                    anApproval1.put("ApprovedWithCondition", anApprovedWithCondition);

                    // HasAnnotations is written only for versions whose status was decided above.
                    aVersion.put("HasAnnotations", aHasAnnotations);
                }
            }
        }
        finally
        {
            aSession.close();
        }
    }

    /**
     * Reads the task's tickets and WebCenter configuration, inserts one ApprovalDocument per
     * listed version, and finishes the task when its ticket status is 127. It throws when either
     * ticket is missing. It returns without recording anything when the publish ticket's status is
     * not 127 or the WebCenter instance is not found, and migrate still counts such a return as a
     * success.
     */
    private void migrateApproveTask(TM_TProxy aTMProxy, CFS_TProxy aCFSProxy, String aTaskID)
        throws Exception
    {
        // Read task ticket ...
        AT_TTicket aTaskTicket = TW_TTask.GetTaskticket(aTaskID);
        if (aTaskTicket == null)
        {
            throw new Exception("Approve Ticket for task " + aTaskID + " not found");
        }

        boolean aCompleteTask = true;
        // With any other status the documents are still recorded below, but the task is not
        // finished.
        if (aTaskTicket.ExecutionStatus() != 127)
        {
            aCompleteTask = false;
            sLogger.debug("Approval result already known:" + aTaskID);
        }

        // Read publish ticket ...
        String aPublishTaskId = (String)aTaskTicket.Parameters().get(sPublishTaskID);
        AT_TTicket aPublishTicket = TW_TTask.GetTaskticket(aPublishTaskId);
        if (aPublishTicket == null)
        {
            throw new Exception("Publish Ticket for task " + aPublishTaskId + " not found");
        }
        // Unlike a non-127 approve ticket, a publish ticket with any other status ends the
        // migration of this task before anything is written.
        if (aPublishTicket.ExecutionStatus() != 127)
        {
            sLogger.debug("Skipping publish task since status is not async:" + aPublishTaskId);
            return;
        }

        // Read web center instance ...
        Hashtable<String, Object> aDeliveryContact = (Hashtable<String, Object>)aPublishTicket.Parameters().get("DeliveryContact");
        // The Engine entry of the publish ticket's DeliveryContact table names the WebCenter
        // instance.
        final String aWebCenterInstanceID = (String)aDeliveryContact.get("Engine");
        // The config server is consulted only on a cache miss. An instance that is not found is
        // not cached, so each later task that names it reads the config server again in the same
        // run.
        ConfigInstance aWebCenterInstance = iWebCenterCache.get(aWebCenterInstanceID);
        if (aWebCenterInstance == null)
        {
            aWebCenterInstance = ConfigInstance.readFromCFS(aCFSProxy, aWebCenterInstanceID);
            if (aWebCenterInstance == null)
            {
                sLogger.warn("Skipping publish task since webcenter instance does not exist:" + aWebCenterInstanceID);
                return;
            }
            iWebCenterCache.put(aWebCenterInstanceID, aWebCenterInstance);
        }

        // Version IDs come from the ticket parameters and the per-version maps from its results;
        // the loop below pairs them by index.
        final List<String> aDocumentIDs = (List<String>)aTaskTicket.Parameters().get(sDocumentVersionIDs);
        final List<Map<String, Object>> aResults = (List<Map<String, Object>>)aTaskTicket.Results().get(sApprovals);

        // With more than one version, the approval status is retrieved from WebCenter first.
        if (aDocumentIDs.size() > 1)
        {
            fillApprovalStatus(aTaskTicket, aWebCenterInstance, aDocumentIDs, aResults);
        }

        for (int i = 0; i < aDocumentIDs.size(); ++i)
        {
            final String aDocumentVersionID = aDocumentIDs.get(i);
            final Map<String, Object> aVersion = aResults.get(i);
            final String aDocumentName = (String) aVersion.get(sDocumentName);

            ApprovalStatus aStatus = ApprovalStatus.PENDING;
            // Reads back the structure fillApprovalStatus writes. With no Approval table the
            // status stays PENDING. Status Approved with ApprovedWithCondition true gives
            // APPROVEDWITHCONDITION, Approved alone gives APPROVED, and any other Status value
            // gives REJECTED.
            List<List<Map<String, Object>>> aPages = (List<List<Map<String, Object>>>) aVersion.get("Info");
            if (aPages != null && !aPages.isEmpty())
            {
                List<Map<String, Object>> a1stPage = aPages.get(0);
                if (a1stPage != null && !a1stPage.isEmpty())
                {
                    Map<String, Object> aBody1 = a1stPage.get(0);
                    if (aBody1 != null)
                    {
                        Map<String, Object> anApproval1 = (Map<String, Object>) aBody1.get("Approval");
                        if (anApproval1 != null)
                        {
                            boolean aApproved = "Approved".equals(anApproval1.get("Status"));
                            // Boolean.TRUE.equals treats a missing or non-Boolean flag as false.
                            boolean anApprovedWithCondition = Boolean.TRUE.equals(anApproval1.get("ApprovedWithCondition"));
                            if (aApproved && anApprovedWithCondition)
                            {
                                aStatus = ApprovalStatus.APPROVEDWITHCONDITION;
                            }
                            else
                            {
                                aStatus = aApproved ? ApprovalStatus.APPROVED : ApprovalStatus.REJECTED;
                            }
                        }
                    }
                }
            }

            // A missing HasAnnotations value counts as false.
            final boolean aHasAnnotations = Boolean.TRUE.equals(aVersion.get("HasAnnotations"));

            ApprovalDocument aDocument = new ApprovalDocument(aWebCenterInstance.getID(),
                                                                 aDocumentVersionID,
                                                                 aDocumentName,
                                                                 aPublishTaskId,
                                                                 aStatus,
                                                                 aHasAnnotations);
            // Records are inserted one by one before the task is finished, so a failing insert
            // leaves the task unfinished, keeps the earlier inserts, and makes migrate log the
            // task as failed.
            iApprovalDatabase.insertApprovalDocument(aDocument);
        }

        if (aCompleteTask)
        {
            // FinishTask is called with 5 only when the approve ticket's status was 127 and every
            // insert above succeeded.
            aTMProxy.FinishTask(aTaskID, 5);
        }
    }
}
