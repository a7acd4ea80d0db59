/*
 * Keeps a persistent XML report of migration progress for tasks, dispatchers and tickets, held
 * under one root element that carries a version attribute. A constructor either loads an existing
 * report or builds an empty skeleton, and flattens each section into a "from XML" list. Callers
 * then pass live objects through the getUpdated methods, which copy saved state back and take
 * matched entries out of that list, while unmatched objects go onto a pending "to XML" list. The
 * update methods append the pending entries to the DOM, and writeXMLFile writes the DOM back over
 * the same file; entries still left in the from-XML lists are returned as unconfigured devices or
 * unknown tickets.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FRMT_MigrationReport {
    private static String sFlexRipMigrate = "FlexRipMigrate";
    private static String sVersion = "Version";
    /**
     * Compared with the root's Version attribute when the server-name constructor loads a report;
     * any other value makes it discard the file's content and rebuild an empty skeleton.
     */
    public static String sVersionValue = "14.0.1";
    private static String sTasks = "Tasks";
    private static String sDispatchers = "Dispatchers";
    private static String sTickets = "Tickets";
    private static String sHost = "Host";
    private static String sName = "Name";
    private static String sStatus = "Status";
    private static String sTask = "Task";
    private static String sTaskType = "Type";
    private static String sDispatcher = "Dispatcher";
    private static String sFlavour = "Flavour";
    private static String sRipClass = "RipClass";
    private static String sTicket = "Ticket";
    private static String sTaskname = "TaskName";
    private static String sTicketname = "TicketName";
    private static String sCreationDate = "CreationDate";
    private static String sTicketType = "TicketType";
    private static String sFeature = "Feature";
    private static String sFeatureKey = "Key";
    private static String sFeatureValue = "Value";
    private static String sFeatureStatus = "Status";
    private static String sFeatureDescription = "Description";
    
    /**
     * The three section elements below are the only parents that the update and remove methods
     * change; they come from the parsed file or from createBasicReport.
     */
    private File iXMLFile;
    private Document iXMLDoc;
    private Element iTasks;
    private Element iDispatchers;
    private Element iTickets;
    
    /**
     * The from-XML lists shrink as getUpdated calls claim matching entries, while the to-XML lists
     * grow with objects that are not yet in the DOM.
     */
    private Vector<FRMT_Task> iTasksFromXML;
    private Vector<FRMT_Task> iTasksToXML;
    private Vector<FRMT_Dispatcher> iDispatchersFromXML;
    private Vector<FRMT_Dispatcher> iDispatchersToXML;
    private Vector<FRMT_Ticket> iTicketsFromXML;
    private Vector<FRMT_Ticket> iTicketsToXML;
    /**
     * Static, so the whole class holds one reference to the lock on the lock file.
     */
    private static FileLock sLock;
    private RandomAccessFile iRaf;
    public FRMT_MigrationReport(String serverName) throws Exception {
        // check if another instance of this class is already running:
        boolean lockVerified = false;
        // The path is a UNC share on the given server, e.g. server "srv1" gives
        // \\srv1\AutomationEngineTmpFolder\MigrationReport.lck.
        File locFile = new File("\\\\"+serverName+"\\AutomationEngineTmpFolder\\MigrationReport.lck");
        // make sure the lock file exists, then try to lock it ...
        if (locFile.exists() || locFile.createNewFile()) {
            // try to lock the file ...
            iRaf = new RandomAccessFile(locFile, "rw");
            FileChannel channel = iRaf.getChannel();
            try {
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already holds it; both cases end in
                // the same exception.
                sLock = channel.tryLock();
 
                if (sLock == null) {
                    // File is lock by other application
                    throw new Exception("Another version of the tool is already running");
                }
            } catch (OverlappingFileLockException e) {
                // File is already locked in this thread or virtual machine
                throw new Exception("Another version of the tool is already running");
            }
            
            lockVerified = true;
        }
        
        // Reached only when the lock file neither exists nor can be created.
        if (! lockVerified)
            throw new Exception("not possible to create any file at " + locFile.getParent());

        iXMLFile = new File("\\\\"+serverName+"\\AutomationEngineTmpFolder\\MigrationReport.xml");
        // Pending lists start empty whichever branch below builds the document.
        iTasksToXML = new Vector<FRMT_Task>();
        iDispatchersToXML = new Vector<FRMT_Dispatcher>();
        iTicketsToXML = new Vector<FRMT_Ticket>();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // With this parser feature set, a report that contains a DOCTYPE declaration fails to
        // parse and the constructor throws.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // An empty file is created first so that createBasicReport can write the skeleton into it
        // right away.
        if (!iXMLFile.exists()) {
            if (!iXMLFile.createNewFile())
                throw new Exception("XML file could not be created at following location: " + iXMLFile.getAbsolutePath());
            createBasicReport(dBuilder);
        } else {
            iXMLDoc = dBuilder.parse(iXMLFile);
            iXMLDoc.getDocumentElement().normalize();
            // The file must contain a FlexRipMigrate element, because its Version attribute is
            // read without a null check.
            Element xmlRoot = (Element)iXMLDoc.getElementsByTagName(sFlexRipMigrate).item(0);
            String version = xmlRoot.getAttribute(sVersion);
            // A report whose version differs, or is missing so getAttribute gives "", is not read:
            // createBasicReport replaces it and writes the empty skeleton to disk.
            if (sVersionValue.equals(version)) {
                iTasks = (Element)iXMLDoc.getElementsByTagName(sTasks).item(0);
                iDispatchers = (Element)iXMLDoc.getElementsByTagName(sDispatchers).item(0);
                iTickets = (Element)iXMLDoc.getElementsByTagName(sTickets).item(0);
                
                iTasksFromXML = createListOfXMLTasks();
                iDispatchersFromXML = createListOfXMLDispatchers();
                iTicketsFromXML = createListOfXMLTickets();
            } else
                createBasicReport(dBuilder);
        }
    }    
    
    /**
     * Opens a given report file without taking the lock file and without checking the version
     * attribute; a file that does not exist makes it throw.
     */
    public FRMT_MigrationReport(File file) throws Exception {
        if (file.exists()) {
            iXMLFile = file;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            iXMLDoc = dbFactory.newDocumentBuilder().parse(iXMLFile);
            iXMLDoc.getDocumentElement().normalize();        
            Element xmlRoot = (Element)iXMLDoc.getElementsByTagName(sFlexRipMigrate).item(0);

            // Each section is the first element of that name anywhere in the document.
            iTasks = (Element)iXMLDoc.getElementsByTagName(sTasks).item(0);
            iDispatchers = (Element)iXMLDoc.getElementsByTagName(sDispatchers).item(0);
            iTickets = (Element)iXMLDoc.getElementsByTagName(sTickets).item(0);
            
            iTasksFromXML = createListOfXMLTasks();
            iDispatchersFromXML = createListOfXMLDispatchers();
            iTicketsFromXML = createListOfXMLTickets();
        } else {
            throw new Exception("Invalid file specified as argument");
        }
    }
    
    /**
     * Builds the root with its version attribute and three empty sections and resets the from-XML
     * lists to empty. It then writes at once, so the newly created or outdated file on disk holds
     * the skeleton.
     */
    private void createBasicReport(DocumentBuilder dBuilder) throws Exception {
        iXMLDoc = dBuilder.newDocument();
        // root element
        Element xmlRoot = iXMLDoc.createElement(sFlexRipMigrate);
        xmlRoot.setAttribute(sVersion, sVersionValue);
        iXMLDoc.appendChild(xmlRoot);
        
        iTasks = iXMLDoc.createElement(sTasks);
        xmlRoot.appendChild(iTasks);
        iDispatchers = iXMLDoc.createElement(sDispatchers);
        xmlRoot.appendChild(iDispatchers);
        iTickets = iXMLDoc.createElement(sTickets);
        xmlRoot.appendChild(iTickets);
        
        iTasksFromXML = new Vector<FRMT_Task>();
        iDispatchersFromXML = new Vector<FRMT_Dispatcher>();
        iTicketsFromXML = new Vector<FRMT_Ticket>();
        
        writeXMLFile();
    }
    
    public String getGeneralInfo()
    {
        String output = new String("");
        output += "FlexRip Migration Tool:\n";
        output += "----------------------\n";
        output += "Version: "+sVersionValue+"\n";
        return output;
    }
    
    /**
     * Matches on host name and task type, ignoring case. On a match the saved status is copied
     * into the passed object, and the saved entry is removed so it is no longer left over. For
     * example, saved ("HOSTA","Backup") with status "Done" and passed ("hosta","backup") returns
     * the passed task with status "Done". With no match the task is queued for updateTasksInXML
     * and returned unchanged.
     */
    public FRMT_Task getUpdatedTask(FRMT_Task task)
    {
        for (int i = 0; i< iTasksFromXML.size(); i++)
        {
            FRMT_Task fromXML = iTasksFromXML.get(i);
            
            if (fromXML.getHostName().equalsIgnoreCase(task.getHostName()) && fromXML.getTaskType().equalsIgnoreCase(task.getTaskType()))
            {
                task.setStatus(fromXML.getStatus());
                iTasksFromXML.remove(i);
                return task;
            }
        }
        // if it cannot be found, it should be added ... 
        iTasksToXML.add(task);
        return task;
    }
    
    /**
     * First writes the status into a matching Task element that is already in the DOM; XMLToTask
     * rebuilds each element only so it can be compared. A task that is not yet in the DOM replaces
     * the equal entry in the pending list instead. A task found in neither place changes nothing.
     */
    public void setUpdatedTask(FRMT_Task task)
    {
        NodeList xmlDispList = iTasks.getElementsByTagName(sHost);
        Element xmlHostName;
        boolean found = false;
        
        // The !found condition stops both loops at the first match, so only one Task element is
        // changed.
        for (int i = 0; i < xmlDispList.getLength() && ! found; i++)
        {
            xmlHostName = (Element)xmlDispList.item(i);
            String deviceName = xmlHostName.getAttribute(sName);
            NodeList listTasks = xmlHostName.getElementsByTagName(sTask);
            Element xmlTask;
            for (int j = 0; j < listTasks.getLength() && ! found; j++)
            {
                xmlTask = (Element)listTasks.item(j);
                FRMT_Task taskFromXML = XMLToTask(xmlTask,deviceName);
                if (task.getHostName().equalsIgnoreCase(taskFromXML.getHostName()) && task.getTaskType().equalsIgnoreCase(taskFromXML.getTaskType()))
                {
                    xmlTask.setAttribute(sStatus, task.getStatus());
                    found = true;
                }
            }
        }
        
        // if it is not in the XML yet, replace it in the tasks still to be written ... 
        if (! found)
        {
        
            for (int i = 0; i < iTasksToXML.size() && ! found; i++ )
            {
                FRMT_Task taskToXML = iTasksToXML.get(i);
                if (task.getHostName().equalsIgnoreCase(taskToXML.getHostName()) && task.getTaskType().equalsIgnoreCase(taskToXML.getTaskType()))
                {
                    iTasksToXML.remove(i);
                    // Removing and then inserting at the same index keeps the pending order, so
                    // updateTasksInXML appends tasks in the order they were first queued.
                    iTasksToXML.insertElementAt(task, i); // replace ...
                    found = true;
                }
            }
        }
    }
    
    /**
     * Same scheme as getUpdatedTask, but a dispatcher must match host name, type and device name,
     * all ignoring case.
     */
    public FRMT_Dispatcher getUpdatedDispatcher(FRMT_Dispatcher disp)
    {
        for (int i = 0; i< iDispatchersFromXML.size(); i++)
        {
            FRMT_Dispatcher fromXML = iDispatchersFromXML.get(i);
            
            if (fromXML.getHostName().equalsIgnoreCase(disp.getHostName()) && fromXML.getType().equalsIgnoreCase(disp.getType()) && fromXML.getDeviceName().equalsIgnoreCase(disp.getDeviceName()))
            {
                disp.setStatus(fromXML.getStatus());
                iDispatchersFromXML.remove(i);
                return disp;
            }
        }
        iDispatchersToXML.add(disp);
        return disp;
    }
    
    /**
     * Tickets match on ticket name and task name, ignoring case. The saved entry is kept as it is
     * only when both creation dates are known and the passed one is strictly later, e.g. one
     * second after the saved date. Equal dates, an older date or a missing date on either side
     * remove the saved Ticket element and queue the passed ticket, which is then written again
     * with its current features.
     */
    public FRMT_Ticket getUpdatedTicket(FRMT_Ticket ticket) {
        for (int i = 0; i < iTicketsFromXML.size(); i++) {
            FRMT_Ticket fromXML = iTicketsFromXML.get(i);
            
            if (fromXML.getName().equalsIgnoreCase(ticket.getName()) && fromXML.getTask().equalsIgnoreCase(ticket.getTask()) )
            {
                Date ticketDate = ticket.getCreationDate();
                if ( ticketDate != null ) {
                    Date dateFromXML  = fromXML.getCreationDate();
                    if(dateFromXML != null)
                    {
                        if(ticketDate.after(dateFromXML)) {
                            // do not overwrite this ticket
                            iTicketsFromXML.remove(i);
                            return ticket;
                        }
                    }
                }
                // remove old ticket from XML report
                iTicketsFromXML.remove(i);
                removeTicketFromXML(ticket);
                // prepare adding new ticket to XML report
                iTicketsToXML.add(ticket);
                return ticket;
            }
        }
        iTicketsToXML.add(ticket);
        return ticket;
    }
    
    /**
     * Removes only the first Ticket element whose TicketName and TaskName attributes match,
     * ignoring case.
     */
    private void removeTicketFromXML(FRMT_Ticket ticket) {
        NodeList xmlTicketList = iTickets.getElementsByTagName(sTicket);
        for (int i = 0; i < xmlTicketList.getLength(); i++) {
            Element xmlTicket = (Element)xmlTicketList.item(i);
            String xmlTicketName = xmlTicket.getAttribute(sTicketname);
            String xmlTaskName = xmlTicket.getAttribute(sTaskname);
            
            if(xmlTicketName.equalsIgnoreCase(ticket.getName()) && xmlTaskName.equalsIgnoreCase(ticket.getTask()))
            {
                // Removal goes through the parent node, so it works wherever the element is
                // nested.
                xmlTicket.getParentNode().removeChild(xmlTicket);
                return;
            }
        }
    }
    
    /**
     * Returns the live list, so after all getUpdatedDispatcher calls it holds the saved
     * dispatchers that no call matched.
     */
    public Vector<FRMT_Dispatcher> getUnconfiguredDevices()
    {
        return iDispatchersFromXML;
    }
    
    /**
     * Likewise the live list, holding the saved tickets that no getUpdatedTicket call claimed.
     */
    public Vector<FRMT_Ticket> getUnknownTickets()
    {
        return iTicketsFromXML;
    }
    
    /**
     * Puts each pending task as a Task element under the Host element whose Name matches the
     * task's host name, ignoring case, or under a new Host element when none matches. This changes
     * only the DOM; writeXMLFile must follow to save it.
     */
    public void updateTasksInXML()
    {
        for(FRMT_Task task : iTasksToXML)
        {
            Element newTask = TaskToXML(task);
            boolean found = false;
            
            // The query runs again for each task, so a Host created for an earlier task in this
            // loop is found and reused.
            NodeList xmlDispList = iTasks.getElementsByTagName(sHost);
            
            for(int j = 0; j < xmlDispList.getLength();j++)
            {
                Element xmlHostName = (Element)xmlDispList.item(j);
                String deviceName = xmlHostName.getAttribute(sName);
                
                if (deviceName.equalsIgnoreCase(task.getHostName())) {
                    xmlHostName.appendChild(newTask);
                    found = true;
                }
            }
            if (! found) {
                // create new host ... 
                Element newHostName = iXMLDoc.createElement(sHost);
                newHostName.setAttribute(sName, task.getHostName());
                iTasks.appendChild(newHostName);
                newHostName.appendChild(newTask);
                found = true;
            }            
        }
    }
    
    /**
     * Dispatchers are nested as Host, then Flavour named by the dispatcher's type, then
     * Dispatcher. A missing Flavour is added to the matching Host, and a missing Host is created
     * together with its Flavour.
     */
    public void updateDispatchersInXML()
    {
        for(FRMT_Dispatcher disp : iDispatchersToXML)
        {
            Element newDisp = DispatcherToXML(disp);
            boolean found = false;
            
            NodeList xmlDispList = iDispatchers.getElementsByTagName(sHost);
            
            for (int i = 0; i < xmlDispList.getLength(); i++)
            {
                Element xmlHostName = (Element)xmlDispList.item(i);
                String deviceName = xmlHostName.getAttribute(sName);
                
                if (deviceName.equalsIgnoreCase(disp.getHostName()))
                {
                    // check the type:
                    NodeList xmlTypeList = xmlHostName.getElementsByTagName(sFlavour);
                    for (int j = 0; j < xmlTypeList.getLength(); j++)
                    {
                        Element xmlFlavour = (Element)xmlTypeList.item(j);
                        String flavourName = xmlFlavour.getAttribute(sName);
                        
                        if (flavourName.equalsIgnoreCase(disp.getType()))
                        {
                            xmlFlavour.appendChild(newDisp);
                            found = true;
                        }
                    }
                    
                    // When the host matches but none of its Flavour elements has the dispatcher's
                    // type, a new Flavour is created under that host.
                    if (!found)
                    {
                        // create new flavour and add it to the hostName
                        Element newFlavour = iXMLDoc.createElement(sFlavour);
                        newFlavour.setAttribute(sName, disp.getType());
                        xmlHostName.appendChild(newFlavour);
                        newFlavour.appendChild(newDisp);
                        found = true;
                    }
                }
            }
            
            if (! found)
            {
                // create new host element
                Element newHostName = iXMLDoc.createElement(sHost);
                newHostName.setAttribute(sName, disp.getHostName());
                iDispatchers.appendChild(newHostName);
                // create new flavour element
                Element newFlavour = iXMLDoc.createElement(sFlavour);
                newFlavour.setAttribute(sName, disp.getType());
                newHostName.appendChild(newFlavour);
                // add dispatcher to flavour
                newFlavour.appendChild(newDisp);
            }
        }
    }
    
    /**
     * Tickets are appended straight under the Tickets section, with no host grouping. Unsupported
     * features come before the features to check, as Feature children. A ticket that replaced a
     * saved one had its old element removed in getUpdatedTicket, so it is added here only once.
     */
    public void updateTicketsInXML()
    {
        for (FRMT_Ticket ticket : iTicketsToXML)
        {
            Element newTicket = TicketToXML(ticket);
            // add the features to the ticket ...
            for(FRMT_Feature feature : ticket.getUnsupportedFeatures()) {
                appendFeature(newTicket, feature);
            }
            for(FRMT_Feature feature : ticket.getFeaturesToCheck()) {
                appendFeature(newTicket, feature);
            }
            iTickets.appendChild(newTicket);
        }
    }
    
    /**
     * Status is written with the enum's toString. The Value attribute is set only when the value
     * is a String; otherwise it is left out, and XMLToTicket then reads the value as "".
     */
    private void appendFeature(Element rootFeature, FRMT_Feature feature) {        
        
        Element newFeature = iXMLDoc.createElement(sFeature);
        newFeature.setAttribute(sFeatureStatus, feature.status.toString());
        newFeature.setAttribute(sFeatureKey, feature.key);
        Object value = feature.value;
        if(value instanceof String) {
            newFeature.setAttribute(sFeatureValue, value.toString());
            
        }
        newFeature.setAttribute(sFeatureDescription, feature.description);
        rootFeature.appendChild(newFeature);
    }
    
    /**
     * Serialises the whole DOM with a default identity transformer and overwrites the report file.
     * Changes made by the update methods reach the disk only through this call.
     */
    public void writeXMLFile() throws Exception
    {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        DOMSource domSource = new DOMSource(iXMLDoc);
        StreamResult sResult = new StreamResult(iXMLFile);

        tf.transform(domSource, sResult);
    }
    
    /**
     * Flattens Host/Task elements into task objects, each given the Name of its enclosing Host.
     */
    private Vector<FRMT_Task> createListOfXMLTasks()
    {
        Vector<FRMT_Task> taskList = new Vector<FRMT_Task>();
        NodeList listHosts = iTasks.getElementsByTagName(sHost);
        for (int i = 0; i < listHosts.getLength(); i++)
        {
            Element xmlHost = (Element)listHosts.item(i);
            String deviceName = xmlHost.getAttribute(sName);
            // getElementsByTagName searches all descendants, not only direct children.
            NodeList listTasks = xmlHost.getElementsByTagName(sTask);
            for (int j = 0; j < listTasks.getLength(); j++)
            {
                Element elemTask = (Element)listTasks.item(j);
                taskList.add(XMLToTask(elemTask,deviceName));
            }
        }
        return taskList;
    }
    /**
     * Flattens Host/Flavour/Dispatcher elements; each dispatcher gets the host's Name and its
     * flavour's Name.
     */
    private Vector<FRMT_Dispatcher> createListOfXMLDispatchers()
    {
        Vector<FRMT_Dispatcher> dispList = new Vector<FRMT_Dispatcher>();
        
        NodeList listHosts = iDispatchers.getElementsByTagName(sHost);
        for (int i = 0; i < listHosts.getLength(); i++)
        {
            Element elemHost = (Element)listHosts.item(i);
            // get the device name:
            String deviceName = elemHost.getAttribute(sName);
            
            // iterate all the flavours
            NodeList listFlavours = elemHost.getElementsByTagName(sFlavour);
            for (int j = 0; j < listFlavours.getLength(); j++)
            {
                Element elemFlavour = (Element)listFlavours.item(j);
                String typeName = elemFlavour.getAttribute(sName);
                
                // iterate all dispatchers ...
                NodeList listDispatchers = elemFlavour.getElementsByTagName(sDispatcher);
                for (int k = 0; k < listDispatchers.getLength();k++)
                {
                    Element elemDisp = (Element)listDispatchers.item(k);
                    dispList.add(XMLToDispatcher(elemDisp,deviceName,typeName));
                }
            }
        }
        return dispList;
    }
    
    /**
     * Every Ticket element under the Tickets section becomes a ticket object; none are filtered
     * out.
     */
    private Vector<FRMT_Ticket> createListOfXMLTickets()
    {
        Vector<FRMT_Ticket> list = new Vector<FRMT_Ticket>();
        NodeList listTickets = iTickets.getElementsByTagName(sTicket);
        for (int i = 0; i < listTickets.getLength(); i++)
        {
            Element elem = (Element)listTickets.item(i);
            list.add(XMLToTicket(elem));
        }
        return list;
    }
    
    /**
     * A missing Status attribute gives an empty status string.
     */
    private FRMT_Task XMLToTask(Element element, String hostName)
    {
        String taskType = element.getAttribute(sTaskType);
        String status = element.getAttribute(sStatus);
        FRMT_Task task = new FRMT_Task(hostName,taskType);
        task.setStatus(status);
        return task;
    }
    
    private Element TaskToXML(FRMT_Task task)
    {
        Element result = iXMLDoc.createElement(sTask);
        result.setAttribute(sTaskType, task.getTaskType());
        result.setAttribute(sStatus, task.getStatus());
        return result;
    }
    
    /**
     * The RipClass attribute is passed as the flavor argument, while the name of the enclosing
     * Flavour element becomes the type.
     */
    private FRMT_Dispatcher XMLToDispatcher(Element element, String hostName, String type)
    {
        String devName = element.getAttribute(sName);
        String flavor = element.getAttribute(sRipClass);
        String status = element.getAttribute(sStatus);
        FRMT_Dispatcher disp = new FRMT_Dispatcher(devName, hostName, flavor, type);
        disp.setStatus(status);
        return disp;
    }
    
    /**
     * Reverse of XMLToDispatcher: getFlavor goes into RipClass, and host and type are carried by
     * the enclosing Host and Flavour elements.
     */
    private Element DispatcherToXML(FRMT_Dispatcher disp)
    {
        Element result = iXMLDoc.createElement(sDispatcher);
        result.setAttribute(sName, disp.getDeviceName());
        // status ...
        result.setAttribute(sStatus, disp.getStatus());
        // ripclass:
        result.setAttribute(sRipClass, disp.getFlavor());
        return result;
    }
    
    private Element TicketToXML(FRMT_Ticket ticket)
    {
        Element result = iXMLDoc.createElement(sTicket);
        result.setAttribute(sTicketname, ticket.getName());
        result.setAttribute(sTaskname, ticket.getTask());
        // Any ticket that is not a workflow ticket is written as "Saved Ticket", which XMLToTicket
        // reads back as not a workflow ticket.
        result.setAttribute(sTicketType, ticket.isWorkflowTicket()?"Workflow" : "Saved Ticket");
        
        Date ticketDate = ticket.getCreationDate();
        if(ticketDate != null)
        {
            // Same pattern as XMLToTicket, so written dates parse back, but only to whole seconds:
            // a date with 500 ms is read back 500 ms earlier, which affects the after check in
            // getUpdatedTicket.
            SimpleDateFormat ft = new SimpleDateFormat ("EEE MMM dd HH:mm:ss z yyyy");
            result.setAttribute(sCreationDate, ft.format(ticketDate));
        }
        
        return result;
    }
    
    private FRMT_Ticket XMLToTicket(Element element)
    {
        Date ticketDate = null;
        String ticketName = element.getAttribute(sTicketname);
        String task = element.getAttribute(sTaskname);
        String ticketType = element.getAttribute(sTicketType);
        boolean workFlowTicket = false;
        // Only "Workflow", ignoring case, marks a workflow ticket; any other value, including a
        // missing one, does not.
        if(StringUtils.equalsIgnoreCase(ticketType, "Workflow"))
            workFlowTicket = true;
        
        String strCreationDate= element.getAttribute(sCreationDate);
        // A missing or empty date leaves ticketDate null; a date that fails to parse is printed
        // and also leaves it null, so getUpdatedTicket then replaces the saved entry.
        if(!StringUtils.isEmpty(strCreationDate))
        {
            SimpleDateFormat contentDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
            try {
                ticketDate = contentDateFormat.parse(strCreationDate );
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        
        // Every ticket loaded from the report is built with true as its third argument.
        FRMT_Ticket ticket = new FRMT_Ticket(ticketName, task, true, workFlowTicket, ticketDate);
        
        
        // Feature elements are searched among all descendants of this Ticket element.
        NodeList featurelist = element.getElementsByTagName(sFeature);
        for (int i = 0; i < featurelist.getLength();i++)
        {
            Element n = (Element)featurelist.item(i);
            
            String key = n.getAttribute(sFeatureKey);
            String value = n.getAttribute(sFeatureValue);
            String statusFeat = n.getAttribute(sFeatureStatus);
            // The status stays unknown unless the attribute is "unsupported" or "needsAction",
            // ignoring case.
            FRMT_Feature.supportStatus status = FRMT_Feature.supportStatus.unknown;
            if(StringUtils.equalsIgnoreCase(statusFeat, "unsupported"))
                status = FRMT_Feature.supportStatus.unsupported;
            if(StringUtils.equalsIgnoreCase(statusFeat, "needsAction"))
                status = FRMT_Feature.supportStatus.needsAction;
            String description = n.getAttribute(sFeatureDescription);

            ticket.addFeature(new FRMT_Feature(key,value,status,description));
        }
        
        return ticket;
    }
    
}
