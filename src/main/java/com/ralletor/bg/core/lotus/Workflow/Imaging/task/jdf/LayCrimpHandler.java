/*
 * Reads a JDF job ticket from a URL, checks that it conforms to the LayCrImp ICS, and answers
 * questions about its imposition and separation parts. The constructor parses the file and chooses
 * the imposition and separation nodes; every later query reads from those nodes. getInputRunList
 * walks the input RunLists, rewrites their file references as absolute URLs, and fills the shared
 * lists of content files, mark files and per-run mark flags; getExternalReferences,
 * getMarkRunPartitions and getAllThumbnailsFromJDF run it on demand when those lists are empty.
 * getLayout caches the first Layout resource and gives it a media size if it has none; the page,
 * sheet, media, repeated-object and blank-filling queries all work through that cached layout.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.cip4.jdflib.auto.JDFAutoMedia;
import org.cip4.jdflib.auto.JDFAutoPart;
import org.cip4.jdflib.core.JDFAudit;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.JDFSeparationList;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFCMYKColor;
import org.cip4.jdflib.datatypes.JDFMatrix;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.pool.JDFResourcePool;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.JDFSignature;
import org.cip4.jdflib.resource.process.JDFColor;
import org.cip4.jdflib.resource.process.JDFColorPool;
import org.cip4.jdflib.resource.process.JDFColorantControl;
import org.cip4.jdflib.resource.process.JDFContentObject;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayout;
import org.cip4.jdflib.resource.process.JDFLayoutElement;
import org.cip4.jdflib.resource.process.JDFMedia;
import org.cip4.jdflib.resource.process.JDFPreview;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFSurface;
import org.cip4.jdflib.resource.process.postpress.JDFSheet;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayCrimpHandler {

    private BG_TURL iInputURL;
    private JDFNode iDocRoot;
    private JDFNode iImpositionRootNode;
    private JDFNode iSeparationRootNode;
    /**
     * Type names are compared case-insensitively against JDF node types in findRootNodes and
     * findCorrectChildNode.
     */
    private static String sTypeImposition = "Imposition";
    private static String sTypeProcessGroup = "ProcessGroup";
    private static String sTypeCombined = "Combined";
    private static String sTypeSeparation = "Separation";
    /**
     * Cached by getLayout on first use and possibly modified there; later calls return the same
     * instance.
     */
    private JDFLayout iLayout = null;
    /**
     * URLs of document (non-Marks) run files, filled by convertRelativeToAbsolutePath without
     * duplicates; also returned as the thumbnail fallback.
     */
    private Vector<String> iContentObjectFiles = new Vector<>();
    /**
     * URLs of Marks run files, kept without duplicates like the document list.
     */
    private Vector<String> iMarkObjectFiles = new Vector<>();
    /**
     * One entry per leaf RunList visited by convertRelativeToAbsolutePath, in visiting order: true
     * for a Marks run, false for a document run. Unlike the URL lists, entries are added even when
     * the URL is already present.
     */
    private Vector<Boolean> iIsMarkRunIndex = new Vector<>();
    /**
     * Set after the first lazy call to getRepeatedObjects, so the two repeated-object getters
     * compute the result only once between them.
     */
    private boolean iRepeatedObjectsInstantiated = false;
    private Vector<Integer> iCacheable = null;
    private Vector<Integer> iNoncacheable = null;

    public LayCrimpHandler(BG_TURL aInputURL) throws Exception {
        super();
        iInputURL = aInputURL;
        // createFile must succeed before parsing, so a missing file fails before any parse error
        // can occur.
        JDFDoc jdfDocument = createJDFDoc(createFile());
        if(jdfDocument!= null) {
            iDocRoot = jdfDocument.getJDFRoot();

            // An ICS list that is empty is accepted; a non-empty one must mention LayCrImp in any
            // case, e.g. "Base_L1-1.0 LayCrImp_L1-1.0" passes and "Base_L1-1.0" is rejected.
            String ICSVersions = iDocRoot.getICSVersions(true).getAllStrings();
            if(!StringUtils.isEmpty(ICSVersions) && !StringUtils.containsIgnoreCase(ICSVersions, "LayCrImp"))
                throw new Exception("The jdf has an unsupported ICS Version: " + ICSVersions);

            // Runs last because it needs iDocRoot; every public query depends on the nodes it
            // sets.
            findRootNodes();
        }
        else throw new Exception("The jdf file could not be read correctly (malformed JDF?!)");
    }

    /**
     * Creates a JDF file based on a BG_TURL.
     * @return A file
     */
    private File createFile() throws Exception {
        // The URI form is tried first, and the local name is used only when that file does not
        // exist.
        File file = new File(iInputURL.ToURI());
        if(!file.exists()){
            String fileName = iInputURL.LocalName(false);
            file = new File(fileName);
            if(!file.exists())
                throw new Exception("The file ("+file.getName()+") could not be found");
        }
        return file;
    }

    /**
     * Creates a reference to the JDF document for further use.
     * @param aFile The used file.
     * @return A JDFDoc based on the parsed file.
     * @throws Exception If something goes wrong.
     */
    private JDFDoc createJDFDoc(File aFile) throws Exception {
        JDFParser jdfParser;
        JDFDoc jdfDocument = null;
        FileInputStream stream = null;
        try{
            jdfParser = new JDFParser();
            stream = new FileInputStream(aFile);
            jdfDocument = jdfParser.parseStream(stream);
            return jdfDocument;
        }
        catch(Throwable t){
            // Any Throwable from the parser, including errors, is wrapped so callers only need to
            // handle Exception.
            throw new Exception("File could not be parsed", t);
        }
        finally{
            // Closing in finally releases the file handle on both the success path and the failure
            // path.
            if(stream!= null)
                stream.close();
        }
    }

    /**
     * Finds the correct JDF node
     * @throws Exception when something goes wrong
     */
    private void findRootNodes() throws Exception {
        String type = iDocRoot.getType();
        // A single Imposition root acts as both the imposition node and the separation node.
        if(type.equalsIgnoreCase(sTypeImposition)) {
            iImpositionRootNode = iDocRoot;
            iSeparationRootNode = iDocRoot;
        }
        else if(type.equalsIgnoreCase(sTypeCombined) || type.equalsIgnoreCase(sTypeProcessGroup)) {
            NodeList children = iDocRoot.getChildNodes();
            iImpositionRootNode = findCorrectChildNode(children, sTypeImposition);
            iSeparationRootNode = findCorrectChildNode(children, sTypeSeparation);
            // When no Imposition child exists but the root has its own resources, the root is used
            // for both roles instead.
            if(iImpositionRootNode == null && iDocRoot.getResourcePool() != null) {
                iImpositionRootNode = iDocRoot;
                iSeparationRootNode = iDocRoot;
            }
        }
        else throw new Exception("The main jdf node hasn't specified an ics supported type");
    }

    /**
     * Returns the first JDF child node of the given type, or null when there is none.
     * @throws Exception When the list has no children.
     */
    private JDFNode findCorrectChildNode(NodeList aChildren, String aCorrectType) throws Exception {
        JDFNode child = null;
        Node node;
        JDFNode jdfChild;

        int length = aChildren.getLength();
        // An empty child list is an error here, not a null result, so a Combined or ProcessGroup
        // root without children stops construction.
        if(length == 0)
            throw new Exception("No childnodes found for main node");

        for (int i = 0; i < length; i++) {
            node = aChildren.item(i);
            // Only child elements named JDF are considered; text and other element nodes are
            // skipped. The cast relies on the parser creating JDFNode objects for JDF elements.
            if (node.getNodeName().equalsIgnoreCase("JDF")) {
                jdfChild = (JDFNode) node;
                String type = jdfChild.getType();
                if(aCorrectType.equalsIgnoreCase(type)) {
                    child = jdfChild;
                    // The first matching child wins, and later siblings of the same type are
                    // ignored.
                    break;
                }
            }
        }
        return child;
    }



    /**
     * Returns a vector with all input runlists found in the JDF
     * @return A vector with input runlists.
     * @throws Exception When something goes wrong.
     */
    public Hashtable<String, Vector<JDFRunList>> getInputRunList() throws Exception {
        // The result can hold up to two keys: "Document" for input RunLists whose process usage is
        // not Marks, and "Marks" for the rest. Each key is present only if at least one such list
        // was found.
        JDFRunList runList;
        Vector<JDFRunList> documents = new Vector<>();
        Vector<JDFRunList> marks = new Vector<>();
        runList = null;
        JDFResourcePool resourcePool = iImpositionRootNode.getResourcePool();
        if (resourcePool != null) {
            int i = 0;
            boolean valid = false;
            JDFResource res;
            // getResource is queried with increasing indexes until it returns null, so RunLists of
            // every usage are visited, but only Input-linked ones are collected.
            do{
                res = resourcePool.getResource("RunList", i, "");
                if (res instanceof JDFRunList) {
                    runList = (JDFRunList)res;
                    JDFResourceLink resourceLink = iImpositionRootNode.getLink(runList, null);
                    JDFResourceLink.EnumUsage usage = resourceLink == null ? null : resourceLink.getUsage();
                    String processUsage = resourceLink == null ? null : resourceLink.getProcessUsage();
                    if(usage == JDFResourceLink.EnumUsage.Input){
                            boolean isDocument = true;
                            if(processUsage.equalsIgnoreCase("Marks")){
                                isDocument = false;
                            }
                            // Converting the paths here fills the file lists and iIsMarkRunIndex
                            // as a side effect, and the getters that call this method rely on
                            // that.
                            runList = searchAllSubRunlists(runList, isDocument);

                            if(isDocument)
                                documents.add(runList);
                            else
                                marks.add(runList);
                        valid = true;
                    }
                }
                i++;
            } while(res != null);

            // A resource pool without any Input RunList is an error; when there is no resource
            // pool, an empty table is returned instead.
            if(!valid)
                throw new Exception("No input RunList found in the input JDF");
        }

        Hashtable<String, Vector<JDFRunList>> runlistHash = new Hashtable<>();

        if(documents.size()>0)
            runlistHash.put("Document", documents);

        if(marks.size()>0)
            runlistHash.put("Marks", marks);

        return runlistHash;
    }


    /**
     * Loads the run lists only if neither file list has entries, then returns a new vector of
     * document URLs followed, when requested, by mark URLs.
     */
    public Vector<String> getExternalReferences(boolean aRetrieveMarks) throws Exception {
        if(iContentObjectFiles.size()==0 && iMarkObjectFiles.size() == 0)
            getInputRunList();

        Vector<String> documents = new Vector<>(iContentObjectFiles);
        if(aRetrieveMarks){
            for (String markReference : iMarkObjectFiles) {
                documents.add(markReference);
            }
        }
        return documents;
    }


    /**
     * This method will try to find all RunList urls in the input JDF. When found, it will make sure that their URLs are
     * absolute paths. When the paths are relative, they will be converted.
     * @param aRunList The RunList that should be searched.
     * @param aDocument Boolean if this is a normal document.
     * @return The RunList with its properties updated.
     * @throws Exception When something goes wrong.
     */
    private JDFRunList searchAllSubRunlists(JDFRunList aRunList, boolean aDocument) throws Exception {
        // A RunList without its own LayoutElement is treated as a container and searched
        // recursively; one with a LayoutElement is a leaf whose file is resolved.
        if(aRunList.getLayoutElement() == null){
            Vector<JDFRunList> subRunlists = new Vector<>();
            JDFRunList tempRunList = null;
            int i = 0;
            do{
                tempRunList = (JDFRunList)aRunList.getElement("RunList", "", i);
                // The identity check keeps a list from adding itself if the lookup returns the
                // list it was called on.
                if(tempRunList != null && tempRunList != aRunList)
                    subRunlists.add(tempRunList);
                i++;
            } while(tempRunList != null);

            for (int j = 0; j < subRunlists.size(); j++) {
                // The conversion changes the child elements in place, so the returned root is the
                // same object the caller passed in.
                subRunlists.set(j, searchAllSubRunlists(subRunlists.get(j), aDocument));
            }
        }
        else{
            aRunList = convertRelativeToAbsolutePath(aRunList, aDocument);
        }
        return aRunList;
    }

    /**
     * Add a RunList that contains a reference to an empty page. This page will be used for gaps on the layouts
     * (empty ContentObject entries).
     * @param aOriginalFile The file that should be use to get a valid SourceClipPath.
     * @return The page number of the padding RunList.
     * @throws Exception When something goes wrong.
     */
    private int addBlankLayoutElement(File aOriginalFile) throws Exception {
        int pageNumber = 0;

        // The blank page is written as empty.pdf in the same directory as the input JDF,
        // overwriting any existing file of that name.
        BG_TURL inputDirectory = iInputURL.Parent();
        String blankPagePath = inputDirectory.toString() + "/" + "empty.pdf";
        BG_TURL blankPageFinalURL = new BG_TURL(blankPagePath);

        File destFile = new File(blankPageFinalURL.ToURI());
        copyFile(aOriginalFile, destFile);
        JDFRunList runList = null;
        JDFResourcePool resourcePool = iImpositionRootNode.getResourcePool();
        if (resourcePool != null) {
            int i = 0;
            JDFResource res;
            do{
                res = resourcePool.getResource("RunList", i, "");
                if (res instanceof JDFRunList) {
                    runList = (JDFRunList)res;
                    JDFResourceLink resourceLink = iImpositionRootNode.getLink(runList, null);
                    JDFResourceLink.EnumUsage usage = resourceLink.getUsage();
                    String processUsage = resourceLink.getProcessUsage();
                    // Only document RunLists (Input usage, not Marks) receive the blank page.
                    if(usage == JDFResourceLink.EnumUsage.Input
                            && !processUsage.equalsIgnoreCase("Marks")){
                        VString keys = runList.getPartIDKeys();
                        // An unpartitioned RunList is partitioned by Run so the appended child
                        // RunList forms a valid run partition.
                        if(keys == null || keys.size() == 0)
                            runList.setPartIDKey(JDFResource.EnumPartIDKey.Run, null);

                        JDFRunList tempRunList = null;
                        int j = 0;
                        // Adds up the NPage of all existing child RunLists. Because the blank page
                        // is appended after them, its page index counted from zero equals this
                        // sum; for example, children of 4 and 2 pages give 6.
                        do {
                            tempRunList = (JDFRunList)runList.getElement("RunList", "", j);
                            if(tempRunList != null)
                                pageNumber += tempRunList.getNPage();
                            j++;
                        } while(tempRunList != null);

                        tempRunList = (JDFRunList)runList.appendElement("RunList");
                        tempRunList.setNPage(1);
                        tempRunList.setIsPage(true);

                        JDFLayoutElement layoutElement = tempRunList.appendLayoutElement();
                        // The isBlank attribute marks this entry as the padding page and not as a
                        // real document run.
                        layoutElement.setAttribute("isBlank", "true");
                        JDFFileSpec fs = layoutElement.appendFileSpec();
                        fs.setURL(blankPageFinalURL.toString());
                        fs.setMimeType(IE_TJDFHandler.sMimePDF);
                    }
                }
                i++;
            } while(res != null);
        }


        return pageNumber;
    }

    /**
     * Method to copy a file to another.
     * @param src The source file.
     * @param dst The target file.
     * @throws IOException When something goes wrong.
     */
    private void copyFile(File src, File dst) throws IOException {
        // Copies the file in 1 KB chunks and stops at the first read that returns zero or fewer
        // bytes. The streams are closed only when the copy completes.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);

        in.close();
        out.close();
    }

    /**
     * Converts the RunList URL to the correct absolute path when necessary.
     * @param aRunList The searched RunList.
     * @param aDocument If it is a document RunList.
     * @return Updated version of the RunList.
     * @throws Exception When something goes wrong.
     */
    private JDFRunList convertRelativeToAbsolutePath(JDFRunList aRunList, boolean aDocument) throws Exception {

        JDFLayoutElement element = aRunList.getLayoutElement();
        if(element == null) {
            // When this list has no LayoutElement of its own, the one in its first child RunList
            // is used.
            element = ((JDFRunList) (Object)aRunList.getElement("RunList")).getLayoutElement();
        }
        if(element != null) {
            String path = element.getFileSpec().getURL();

            BG_TURL url = null;
            if(!path.contains("file://")) {
                BG_TURL inputDirectory = iInputURL.Parent();
                String urlString = inputDirectory.toString() + "/" + path;
                url = new BG_TURL(urlString);
            } else {
                url = new BG_TURL(path);
            }
            // The old LayoutElement is removed and a fresh one created. The removed element is
            // still read later for its mime type.
            aRunList.removeChild(element);

            JDFLayoutElement newElement = aRunList.getCreateLayoutElement();
            // Throws if none of the three lookups in createOptimalFile finds the file, before the
            // existence check below runs.
            File file = createOptimalFile(url);
            if (file.exists() && file.isFile()) {
                JDFFileSpec fs = newElement.getCreateFileSpec();
                fs.setEncoding("UTF-8");
                // Writes an absolute file URL for the located file, replacing the original
                // relative or URI form.
                fs.setAbsoluteFileURL(file, true);
                String mimeType = element.getFileSpec().getMimeType();
                if(!StringUtils.isEmpty(mimeType))
                    fs.setMimeType(mimeType);
                // The stored URL is the rewritten absolute one, so later comparisons and lookups
                // use that form and not the ticket's original path.
                if(aDocument) {
                    iIsMarkRunIndex.add(false);
                    if(!iContentObjectFiles.contains(fs.getURL()))
                        iContentObjectFiles.add(fs.getURL());
                }
                else {
                    iIsMarkRunIndex.add(true);
                    if(!iMarkObjectFiles.contains(fs.getURL()))
                        iMarkObjectFiles.add(fs.getURL());
                }
            } else {
                throw new Exception("The file " + file.getAbsolutePath() + " does not exist");
            }
        }
        return aRunList;
    }

    /**
     * Creates a file based on a BG_TURL. It tries multiple different methods to find a valid answer.
     * @param aUrl The URL that should be converted to a file.
     * @return A file based on the given URL.
     * @throws Exception When something goes wrong.
     */
    protected File createOptimalFile(BG_TURL aUrl) throws Exception {
        // Tries three ways to turn the URL into an existing file, in order: the local name, the
        // URL's own string, and its URI. An exception from any attempt, including a missing file,
        // moves on to the next. Only the final failure is reported.
        File file;
        try{
            String fileNameandPath = aUrl.LocalName(false);
            file = new File(fileNameandPath);

            if (!file.exists())
                throw new Exception("Try again in catch method");

        }
        catch(Exception e){
            try{
                file = new File(aUrl.toString());
                if (!file.exists())
                    throw new Exception("go to final attempt");
            }
            catch(Exception e2){
                try{
                    file = new File(aUrl.ToURI());
                    if (!file.exists())
                        throw new Exception("file not found");
                }
                catch(Exception e4){
                    throw new Exception("File "+aUrl.toString()+" could not be found");
                }

            }
        }
        return file;
    }

    /**
     * Returns the cached Layout after the first call. On that first call it converts a partitioned
     * layout into the newer structure and makes sure Media exists with a dimension.
     */
    public JDFLayout getLayout() throws Exception {
        if(iLayout==null) {
            JDFResourcePool resourcePool = iImpositionRootNode.getResourcePool();
            if (resourcePool != null){
                iLayout = (JDFLayout)resourcePool.getResource("Layout", 0, "");
                if(iLayout == null)
                    throw new Exception("The jdf file does not contain a layout");

                VString keys = iLayout.getPartIDKeys();
                if(keys!=null && keys.size()>0) {
                    // Partition keys mean the older partitioned layout form, which fromNewLayout
                    // rewrites in place so that signatures, sheets and surfaces can be read as
                    // elements.
                    iLayout.fromNewLayout();
                }

                if(iLayout.getMedia(0)==null){
                    JDFMedia media = iLayout.appendMedia();
                    // Media dimensions are taken from the first sheet of the first signature,
                    // using the first source that exists: the sheet's SurfaceContentsBox, then the
                    // sheet's first Media, then the first surface's SurfaceContentsBox. For
                    // example, a box of 0 0 1000 700 gives 1000 x 700.
                    JDFSheet sheet = iLayout.getSignature(0).getSheet(0);
                    JDFRectangle rectangle = sheet.getSurfaceContentsBox();
                    if(rectangle!=null) {
                        JDFXYPair pair = new JDFXYPair();
                        pair.setX(rectangle.getUrx()-rectangle.getLlx());
                        pair.setY(rectangle.getUry()-rectangle.getLly());
                        media.setDimension(pair);
                    }
                    else{
                        JDFMedia mediaSheet = sheet.getMedia(0);
                        if(mediaSheet!=null) {
                            media.setDimension(mediaSheet.getDimension());
                        }
                        else{
                            JDFRectangle rect2 = sheet.getSurface(0).getSurfaceContentsBox();
                            if(rect2!=null) {
                                JDFXYPair pair = new JDFXYPair();
                                pair.setX(rect2.getUrx()-rect2.getLlx());
                                pair.setY(rect2.getUry()-rect2.getLly());
                                media.setDimension(pair);
                            }
                        }
                    }

                    // The synthesized media is always marked as Roll and the layout as Available,
                    // even when none of the three sources gave a dimension.
                    media.setMediaUnit(JDFAutoMedia.EnumMediaUnit.Roll);

                    iLayout.setResStatus(JDFResource.EnumResStatus.Available, true);
                }

            }
        }
        return iLayout;
    }

    /**
     * Numbers every surface from 1 upward across all signatures and sheets in document order; for
     * example, two sheets with front and back each give 1, 2, 3, 4.
     */
    public Vector<BG_TUInt32> getPages() throws Exception{

        Vector<BG_TUInt32> pageNumbers = new Vector<>();
        JDFSignature signature = null;
        int i = 0;
        JDFSheet sheet = null;
        long currentPage = 1;
        JDFSurface surface = null;

        JDFLayout layout = getLayout();

        // Each level is read by index until the getter returns null, so a gap in the indexes ends
        // the walk at that level.
        do {
            signature =  layout.getSignature(i);
            if(signature != null){
                int j = 0;
                sheet = null;
                do {
                    sheet = signature.getSheet(j);
                    if(sheet != null){

                        int k =0;
                        surface = null;
                        do{
                            surface = sheet.getSurface(k);
                            if(surface != null){
                                pageNumbers.add(new BG_TUInt32(currentPage));
                                currentPage ++;
                            }
                            k++;
                        } while(surface != null);
                    }
                    j++;
                } while(sheet != null);
            }
            i++;
        } while(signature != null);
        return pageNumbers;
    }

    /**
     * This method will parse through the layout. When there is encountered an empty entry, the system
     * will put a reference to a white empty PDF-file. This way, the layout is valid.
     * @param aOriginalFile The source PDF-file that has a valid SourceClipPath.
     * @throws Exception When something goes wrong.
     */
    public void checkLayoutOnEmptyEntries(File aOriginalFile) throws Exception {
        // Walks every surface in the same order as getPages and adds a ContentObject pointing to
        // the blank page on each surface that has no ContentObject at all.
        JDFSignature signature = null;
        int i = 0;
        JDFSheet sheet = null;
        JDFSurface surface = null;

        JDFLayout layout = getLayout();

        int blankOrdinal = 0;

        do {
            signature =  layout.getSignature(i);
            if(signature != null){
                int j = 0;
                sheet = null;
                do {
                    sheet = signature.getSheet(j);
                    if(sheet != null){

                        int k =0;
                        surface = null;
                        do{
                            surface = sheet.getSurface(k);
                            if(surface != null){
                                if(surface.getAllContentObject() == null){
                                    // A zero ordinal means the blank page has not been added yet,
                                    // so the blank RunList is created on the first empty surface
                                    // and its index is reused for later ones.
                                    if(blankOrdinal == 0){
                                        try{
                                            blankOrdinal = addBlankLayoutElement(aOriginalFile);
                                        }
                                        catch(Exception exception){
                                            exception.printStackTrace();
                                            throw exception;
                                        }
                                    }
                                    JDFContentObject contentObject = surface.appendContentObject();
                                    contentObject.setOrd(blankOrdinal);
                                    // The identity matrix places the blank page unscaled and
                                    // untranslated.
                                    JDFMatrix matrix = new JDFMatrix(1,0,0,1,0,0);
                                    contentObject.setCTM(matrix);
                                }
                            }
                            k++;
                        } while(surface != null);
                    }
                    j++;
                } while(sheet != null);
            }
            i++;
        } while(signature != null);
    }

    /**
     * Returns a vector with hashtables. Each hashtable has the name of an ink inside and will tell you the CMYK-values
     * of this ink if available.
     * @return A vector with hashtables with ink information.
     * @throws Exception When something goes wrong.
     */
    public Vector<Hashtable<String, Object>> getInksFromJDF() throws Exception {
        // Each returned table holds "Name" and, when the color pool defines CMYK for that name,
        // "C", "M", "Y" and "K" as strings.
        Vector<Hashtable<String, Object>> inks = new Vector<>();
        Hashtable<String, Object> ink = null;

        // Colorant data is read from the separation node, which findRootNodes may have set to the
        // root or to a Separation child.
        JDFResourcePool resourcePool = iSeparationRootNode.getResourcePool();

        JDFColorantControl colorantControl = (JDFColorantControl)resourcePool.getResource("ColorantControl", 0, "");

        JDFSeparationList separationList = colorantControl.getColorantParams();

        JDFColorPool colorPool = colorantControl.getColorPool();

        VString orderString = separationList != null ? separationList.getSeparations() : new VString();
        JDFSeparationList colorantOrder = colorantControl.getColorantOrder();
        VString v2 = colorantOrder != null ? colorantOrder.getSeparations() : new VString();
        // Names from ColorantParams come first, then ColorantOrder names not already listed; for
        // example, params Cyan, Spot1 and order Black, Cyan give Cyan, Spot1, Black.
        for (Iterator i = v2.iterator(); i.hasNext();) {
            String s = (String)i.next();
            if(!orderString.contains(s)){
                orderString.add(s);
            }
        }


        for(int i = 0; i < orderString.size(); i++){
            ink = new Hashtable<>();
            ink.put("Name", orderString.get(i));
            inks.add(addCMYKValuesForInk(ink, colorPool));
        }
        return inks;
    }

    /**
     * Try to find the CMYK values for a given ink. When no values could be found, nothing will be added to the hashtable.
     * @param aInk The hashtable with the ink name inside.
     * @param aPool The ColorPool from the ColorantControl.
     * @return A hashtable with ink data. Depending on the results, CMYK values might have been added.
     */
    private Hashtable<String, Object> addCMYKValuesForInk(Hashtable<String, Object> aInk, JDFColorPool aPool) {
        // Any failure during the lookup is ignored, leaving the table with only its name.
        try{
            JDFColor color = aPool.getColorWithName((String)aInk.get("Name"));
            if (color != null){
                JDFCMYKColor cmyk = color.getCMYK();

                if(cmyk != null){
                    // Values are stored as strings from String.valueOf, not as numbers.
                    aInk.put("C", String.valueOf(cmyk.getC()));
                    aInk.put("M", String.valueOf(cmyk.getM()));
                    aInk.put("Y", String.valueOf(cmyk.getY()));
                    aInk.put("K", String.valueOf(cmyk.getK()));
                }
            }
        }
        catch(Exception e){
        }
        return aInk;
    }

    /**
     * Returns a Hashtable with the size of the media.
     * @return A hashtable with Width and Height for the media.
     * @throws Exception When something goes wrong.
     */
    public Hashtable<String, Double> getMediaSize() throws Exception {
        // Reads the first Media of the layout; getLayout may have created it from sheet or surface
        // sizes on first use.
        Hashtable<String, Double> size = new Hashtable<>();
        JDFLayout layout  = getLayout();
        JDFMedia media = layout.getMedia(0);
        JDFXYPair pair = media.getDimension();
        size.put("Width", pair.getX());
        size.put("Height", pair.getY());
        return size;
    }

    /**
     * Collects preview URLs whose files exist. If none exists, it falls back to the document run
     * file URLs.
     */
    public Vector<String> getAllThumbnailsFromJDF() throws Exception{
        Vector<String> thumbnailPaths = new Vector<>();
        JDFResourcePool resourcePool = iImpositionRootNode.getResourcePool();

        boolean isPadded = false;
        int i =0;
        JDFPreview preview = null;
        do{
            preview = resourcePool.getPreview(i);
            if(preview != null){
                String url = preview.getURL();

                if(url != null){
                    // Turn the file URL into a UNC path to check whether the preview exists
                    String[] tempString = url.split("file://");
                    tempString[0] = "\\\\";
                    tempString[0] += tempString[1];
                    File existingFile = new File(tempString[0]);
                    if(existingFile.exists()){
                        isPadded = true;
                        thumbnailPaths.add(url);
                    }
                }
            }
            i++;
        }while(preview != null);

        // The conditions are checked left to right: getInputRunList runs only when both file lists
        // are empty and fills them before the fallback is taken. The fallback returns the field
        // vector itself and not a copy.
        if(!isPadded && (iContentObjectFiles.size() > 0 || iMarkObjectFiles.size() > 0 || getInputRunList() != null)){
            thumbnailPaths = iContentObjectFiles;
        }

        return thumbnailPaths;
    }

    /**
     * Objects whose ordinal is repeated with the same SourceClipPath each time; computed on first
     * use together with the non-cacheable list.
     */
    public Vector<Integer> getCacheableRepeatedObjects() throws Exception {
        if(!iRepeatedObjectsInstantiated)
        {
            getRepeatedObjects();
            iRepeatedObjectsInstantiated = true;
        }
        return iCacheable;
    }

    /**
     * Objects whose ordinal is repeated with a different SourceClipPath at least once; shares its
     * lazy computation with the cacheable getter.
     */
    public Vector<Integer> getNonCacheableRepeatedObjects() throws Exception {
        if(!iRepeatedObjectsInstantiated){
            getRepeatedObjects();
            iRepeatedObjectsInstantiated = true;
        }
        return iNoncacheable;
    }

    /**
     * Rebuilds both lists from scratch by scanning every ContentObject in the layout. Each
     * ordinal's first SourceClipPath is recorded as its reference.
     */
    public void getRepeatedObjects() throws Exception {
        iCacheable = new Vector<>();
        iNoncacheable = new Vector<>();
        Vector<Integer> objectID = new Vector<>();
        Vector<String> clipPath = new Vector<>();

        JDFLayout layout = getLayout();

        Collection<JDFSignature> signatures = layout.getAllSignature();

        for (JDFSignature signature : signatures) {
            Vector<KElement> sheets = signature.getSheetVector();
            for (KElement sheet : sheets) {
                if (sheet instanceof JDFSheet) {
                    Vector<KElement> surfaces = ((JDFSheet) sheet).getSurfaceVector();
                    for (KElement surface : surfaces) {
                        if (surface instanceof JDFSurface) {
                            Collection<JDFContentObject> contentObjects =
                                    (Collection<JDFContentObject>) (Collection) ((JDFSurface) surface).getAllContentObject();
                            for (JDFContentObject contentObject : contentObjects) {
                                String cp = contentObject.getSourceClipPath();
                                Integer objectId = contentObject.getOrd();
                                // A repeated ordinal is compared only against its first clip path.
                                // Ordinal 3 seen with A, then A again, becomes cacheable; a later
                                // B moves it to non-cacheable, where it stays.
                                if (objectID.contains(objectId)) {
                                    if (!iNoncacheable.contains(objectId)) {
                                        boolean isCacheable = StringUtils.equals(clipPath.get(objectID.indexOf(objectId)), cp);

                                        if (isCacheable) {
                                            if (!iCacheable.contains(objectId)) {
                                                iCacheable.add(objectId);
                                            }
                                        } else {
                                            if (iCacheable.contains(objectId)) {
                                                // Removes by object, not by index, since objectId is
                                                // an Integer.
                                                iCacheable.remove(objectId);
                                            }
                                            iNoncacheable.add(objectId);
                                        }
                                    }
                                } else {
                                    objectID.add(objectId);
                                    clipPath.add(contentObject.getSourceClipPath());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts surfaces, not physical sheets: each surface whose Side is Front adds to "Front" and
     * every other surface adds to "Back".
     */
    public Hashtable<String, Integer> getSheetCounts() throws Exception {
        Hashtable<String, Integer> sheets = new Hashtable<>();
        Integer numberOfSheetsFront = 0;
        Integer numberOfSheetsBack = 0;

        JDFLayout layout = getLayout();

        Collection<JDFSignature> signatures = layout.getAllSignature();

        for (JDFSignature signature : signatures) {
            Vector<KElement> sheetElements = signature.getSheetVector();
            for (KElement currentSheet : sheetElements) {
                if (currentSheet instanceof JDFSheet) {
                    Vector<KElement> surfaceElements = ((JDFSheet) currentSheet).getSurfaceVector();
                    for (KElement currentSurface : surfaceElements) {
                        if (currentSurface instanceof JDFSurface) {
                            if (((JDFSurface) currentSurface).getSide().equals(JDFAutoPart.EnumSide.Front)) {
                                numberOfSheetsFront++;
                            } else {
                                numberOfSheetsBack++;
                            }
                        }
                    }
                }
            }
        }
        sheets.put("Front", numberOfSheetsFront);
        sheets.put("Back", numberOfSheetsBack);
        return sheets;
    }

    /**
     * Takes the first audit of the root and prefers its agent name, falling back to the author.
     * Returns null when there is no audit pool or audit.
     */
    public String getCreator() {
        String creator = null;
        JDFAuditPool auditPool = iDocRoot.getAuditPool();

        if (auditPool != null) {
            JDFAudit audit = auditPool.getAudit(0, null, null, null);
            if(audit != null){
                creator = audit.getAgentName();
                if (StringUtils.isEmpty(creator)){
                    creator = audit.getAuthor();
                }
            }
        }
        return creator;
    }

    /**
     * Loads the run lists when neither file list has entries. A loading failure is only printed,
     * so the returned flags may then be empty or partly filled.
     */
    public Vector<Boolean> getMarkRunPartitions() {
        if(iContentObjectFiles.size()==0 && iMarkObjectFiles.size() == 0){
            try {
                getInputRunList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iIsMarkRunIndex;
    }
}
