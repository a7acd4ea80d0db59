package com.ralletor.bg.core.server.workflowtasks.createxml.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The create XML task
 *
 */
public final class WF_TCreateXMLTask extends WF_TTask {

    public static final String sTaskName = "CreateXML";

    private static final String PARAMETER_KEY_XML = "XML";
    private static final String PARAMETER_KEY_ESCAPE_SMARTNAME_VALUES = "ESCAPE_SMARTNAME_VALUES";
    private static final String PARAMETER_KEY_VALIDATE_XML = "VALIDATE_XML";

    /**
     * The begin token of a SmartName
     */
    private static final String SMARTNAME_TOKEN_BEGIN = "<<";

    /**
     * The end token of a SmartName
     */
    private static final String SMARTNAME_TOKEN_END = "/>>";

    private static final String DEFAULT_EXTENSION = "xml";

    private static final String[] EXTENSIONS = { DEFAULT_EXTENSION, "xslt", "xhtml", "jdf", "html", "htm" };

    private static final String DEFAULT_ENCODING = "UTF-8";

    // used to find the encoding of the XML document
    private static final Pattern ENCODING_DECLARATION_PATTERN = Pattern.compile(".*\\sencoding=\"([^\"]*)\".*");

    private static final String LOG_DELIMITER = "================================================================";

    /**
     * Constructor
     */
    public WF_TCreateXMLTask() {
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.taskwrapper.TW_TTask#Execute(com.ralletor.bg.core.server.ticket.AT_TTicket)
     */
    @Override
    public int Execute(final AT_TTicket aTicket) throws Exception {
        // 0 means success and 3 any failure other than cancellation. Failures are logged, not
        // thrown; only TW_ETaskCanceled propagates.
        int result = 0;

        BeginTask(aTicket, "aecreatexml");
        try {
            // Read all the parameters
            final Hashtable params = aTicket.Parameters();
            String xml = (String) params.get(PARAMETER_KEY_XML);
            if (xml == null) {
                xml = "";
            }
            // Only a Boolean TRUE enables these options. A "true" string does not.
            final boolean escapeSmartNames = Boolean.TRUE.equals(params.get(PARAMETER_KEY_ESCAPE_SMARTNAME_VALUES));
            final boolean validateXml = Boolean.TRUE.equals(params.get(PARAMETER_KEY_VALIDATE_XML));

            // Index 0 is only requested when at least one input exists.
            if (NumberTaskInputs() > 0)
                GetTaskInputContext(0);

            SetStage("createxml.stage.generatingxml");
            try {
                xml = processXML(xml, this, SMARTNAME_TOKEN_BEGIN, SMARTNAME_TOKEN_END, escapeSmartNames);
            }
            catch (final Exception e) {
                Error("createxml.error.notallsmartnamesresolved");
                throw e;
            }
            // Get the output dir
            BG_TURL urlOutputDir = PrepareOutputDirectory();

            // Get the output file
            String strOutputFile = OutputName();
            if (strOutputFile == null) {
                Error("createxml.error.invalidfilename", OutputNameRaw());
                throw new Exception("TW_TTask.OutputName() returned null");
            }
            // The check is case-sensitive. "report" becomes "report.xml" and "data.txt" becomes
            // "data.txt.xml", while "page.html" is kept.
            if (!FilenameUtils.isExtension(strOutputFile, EXTENSIONS)) {
                strOutputFile = strOutputFile.concat("." + DEFAULT_EXTENSION);
            }
            BG_TURL urlOutputFile = urlOutputDir.Child(strOutputFile);
            String filePath;
            try {
                filePath = urlOutputFile.LocalName();
            }
            catch (final Exception e) {
                Error("createxml.error.invalidoutputfile", urlOutputFile.toString2());
                throw e;
            }

            final File fileOutputFile = new File(filePath);
            try {
                if (validateXml) {
                    SetStage("createxml.stage.validatingxml");

                    try {
                        final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                        // external entities are not resolved
                        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                        final XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(xml));

                        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                        // Copies the declaration's standalone, encoding and version into the
                        // output, so re-serializing keeps them.
                        transformer.setOutputProperty(OutputKeys.STANDALONE, streamReader.isStandalone() ? "yes" : "no");
                        if (streamReader.getCharacterEncodingScheme() != null) {
                            transformer.setOutputProperty(OutputKeys.ENCODING, streamReader.getCharacterEncodingScheme());
                        }
                        if (streamReader.getVersion() != null) {
                            transformer.setOutputProperty(OutputKeys.VERSION, streamReader.getVersion());
                        }

                        try {
                            transformer.transform(new StAXSource(streamReader), new StreamResult(fileOutputFile));
                        }
                        catch (final TransformerException e) {
                            // Unwrapping lets an XMLStreamException reach the invalid-XML handler
                            // and an IOException reach the save-failure handler below. Without it,
                            // both would be reported as an unknown error.
                            if (e.getException() != null) {
                                // re-throw 'real' exception
                                throw e.getException();
                            }
                            // re-throw the TransformerException
                            throw e;
                        }

                    }
                    catch (final XMLStreamException e) {
                        final Location location = e.getLocation();
                        final String[] lines = xml.split("\\r?\\n");
                        // Parser line numbers start at 1. An index outside the text gives an empty
                        // line in the message.
                        final int index = location.getLineNumber() - 1;
                        final String line = ((index >= 0) && (index < lines.length)) ? lines[index] : "";
                        Error("createxml.error.invalidxml", location.getLineNumber(), location.getColumnNumber(), line);
                        Log(LOG_DELIMITER + System.getProperty("line.separator"));
                        Log(xml);
                        Log(System.getProperty("line.separator") + LOG_DELIMITER);

                        throw e;
                    }
                    catch (final IOException e) {
                        // Re-thrown untouched so the outer handler reports couldnotsavetofile
                        // instead of unknownerror.
                        throw e;
                    }
                    catch (final Throwable e) {
                        Error("createxml.error.unknownerror");
                        throw e;
                    }
                }
                else {
                    SetStage("createxml.stage.savingxml");

                    // just write the result to a file without much checking
                    FileUtils.writeStringToFile(fileOutputFile, xml, getEncoding(xml));
                }
            }
            catch (final IOException e) {
                Error("createxml.error.couldnotsavetofile", fileOutputFile.toString());
                throw e;
            }

            Info("createxml.info.xmlfilesaved", fileOutputFile.getName());

            final TW_TTask.TW_TTaskOutput output = new TW_TTask.TW_TTaskOutput("OK");

            output.AddOutputFile(urlOutputFile);
            AddTaskOutputContext(output);
        }
        catch (final TW_ETaskCanceled e) {
            Info("createxml.info.taskcanceled");
            throw e;
        }
        catch (final Throwable e) {
            Log(e);
            result = 3;
        }
        finally {
            EndTask(aTicket);
        }

        return result;
    }

    /**
     * Get a set of all the SmartNames in a string
     *
     * @param text the string with SmartNames
     * @param beginToken the begin token for a SmartName, i.e. <<
     * @param endToken the end token for a SmartName, i.e. />>
     * @return a set of all the smartnames found in the text
     */
    private static Set<String> getSmartNames(final String text, final String beginToken, final String endToken) {
        final Set<String> smartNames = new HashSet<String>();
        String aStr = text;
        int[] anIndices;

        while ((anIndices = T_TName.FindDelimiterPair(aStr, beginToken, endToken, false)) != null) {
            // For "a<<Job/>>b" this adds "Job".
            smartNames.add(aStr.substring(anIndices[0] + beginToken.length(), anIndices[1]));
            // The search continues after the end token, so every occurrence is found.
            aStr = aStr.substring(anIndices[1] + endToken.length());
        }

        return smartNames;
    }

    /**
     * Replaces the begin/end tokens
     *
     * @param text the original string
     * @param beginToken the new begin token
     * @param endToken the new end token
     * @return the new string in the format beginToken original endToken
     */
    private static String transform(final String text, final String beginToken, final String endToken) {
        return beginToken + text + endToken;
    }

    /**
     * Replaces the begin/end tokens
     *
     * @param strings the original string array
     * @param beginToken the new begin token
     * @param endToken the new end token
     * @return the same string array with the format beginToken original endToken
     */
    private static String[] transform(final String[] strings, final String beginToken, final String endToken) {
        for (int i = 0; i < strings.length; i++) {
            // Rewrites the given array in place and returns that same array.
            strings[i] = transform(strings[i], beginToken, endToken);
        }

        return strings;
    }

    /**
     * Get the encoding used by the XML document
     *
     * @param xml string containing the xml
     * @return the encoding or UTF-8
     */
    private static String getEncoding(final String xml) {
        String encoding = DEFAULT_ENCODING;

        if (xml.startsWith("<?xml")) {
            // Requires the declaration to be closed by "?>". Otherwise indexOf returns -1 and
            // substring throws.
            final String declaration = xml.substring(0, xml.indexOf("?>"));
            final Matcher matcher = ENCODING_DECLARATION_PATTERN.matcher(declaration);
            if (matcher.matches()) {
                encoding = matcher.group(1);
            }
        }
        return encoding;
    }

    /**
     * Replace all the smartnames by the values resolved by the task, and optionally escape the SmartName values.
     *
     * @param xml the xml containing the SmartNames
     * @param task the task
     * @param beginNameToken begin token of a SmartName
     * @param endNameToken end token of a SmartName
     * @param escapeAndBreakup the resolved SmartName values are XML-escaped if set to {@code true}
     * @return the xml with replaced SmartNames
     * @throws Exception if there are SmartNames that could not be resolved
     */
    private static String processXML(final String xml, final WF_TTask task, final String beginNameToken, final String endNameToken, final boolean escapeAndBreakup) throws Exception {
        String newXML = xml;

        // get a set of all the smartnames in the xml, don't use a List because if there are duplicates
        // they will cause problems
        Set<String> smartNamesSet = getSmartNames(newXML, beginNameToken, endNameToken);
        String[] smartNames = new String[smartNamesSet.size()];
        smartNamesSet.toArray(smartNames);

        final String[] replaceStrings = new String[smartNames.length];

        // try to resolve all the smartnames using the task
        for (int i = 0; i < smartNames.length; i++) {
            // ResolveSmartNames takes the single-bracket form, e.g. "Job" becomes "<Job/>".
            final String name = transform(smartNames[i], "<", "/>");
            String value = task.ResolveSmartNames(name);

            // if not all the names could be resolved then throw exception
            if (!task.WasFullyResolved(value, name)) {
                throw new Exception("The \"" + smartNames[i] + "\" SmartName could not be resolved");
            }
            // the smartname could be resolved so escape the value
            if (escapeAndBreakup) {
                // Only resolved values are escaped, never the template's own markup. For example,
                // "a&b" becomes "a&amp;b".
                value = StringEscapeUtils.escapeXml(value);
            }

            replaceStrings[i] = value;
        }

        // replace the smartnames by their values
        smartNames = transform(smartNames, beginNameToken, endNameToken);
        // The replacement is a single pass. A resolved value that itself contains "<<...\/>>" is
        // not expanded again, and the check below rejects it.
        newXML = StringUtils.replaceEach(newXML, smartNames, replaceStrings);

        // everything is resolved if the xml doesn't contain any smartname anymore
        final boolean allResolved = T_TName.IsFullyResolved(newXML, beginNameToken, endNameToken);
        if (!allResolved) {
            throw new Exception("Some SmartNames in the XML could not be resolved");
        }
        return newXML;
    }
}
