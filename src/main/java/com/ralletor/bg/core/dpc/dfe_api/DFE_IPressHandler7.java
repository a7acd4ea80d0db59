package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Interface to the underneath press.
 * <p/>
 */
public interface DFE_IPressHandler7 extends DFE_IPressHandler6 {

    /*
     * Frame options
     */

    /**
     * Name of a Frame. String
     */
    String sFrameName = "frameName";
    /**
     * Number of copies for a frame. Number
     */
    String sFrameNumOfCopies = "frameNumOfCopies";
    /**
     * Makes it possible to edit the number of copies on the intray applet
     */
    String sFrameCopiesEditable = "frameCopiesEditable";
    /**
     * Sets the page data type for a frame
     * Accepted values are sPdfPageData or sPSPageData
     */
    String sFrameDataType = "frameDataType";

    /*
     * Input document options which are needed for JDF output
     */

    /**
     * Input document page localisation, f.e. : 1-40, 61, 65-66, 1-5, NOT 2
     */
    String sPageRange = "pageRange";

    /**
     * Path to the input document.
     */
    String sFilePath = "filePath";
    /**
     * Filetype of the input document
     */
    String sFileType = "fileType";

    /*
     * Update supported values of sOutputJDF of DFEIPressHandler1 to support the following value for run list support.
     */
    /**
     * The device is capable of handling multiple frames and multiple files in a single job, but in different files so no run list is needed.
     */
    String sJDFRunListSupport = "JDFRunListSupport";


    /**
     * Creates a print run on a press that can handle multiple pages since the print run structure is not linked to the DFE job structure.
     * If the device can not handle different frames in a run, only the all pages frame is allowed
     * If frames is neither null nor empty and the device can not handle multiple files, the "all pages" frame will be added to the frames list.
     * RunListMap
     * |
     * +- files: List<Map<String, String> >
     * |
     * +- frames: List<Map<String, String> >
     *
     * @param runName    The name to the run to create
     * @param frames     list of frame description Maps each containing: Name of the frame, Number of copies, JDF type
     * @param files      list of file description Maps each containing: path, filetype, pagerange
     * @param fileLocani Localisation for the file: "Internal" or "External"
     * @param options
     * @param substrate  The technology id of the substrate to use
     * @return ID of the run created
     * @throws Exception
     */
    String createPrintRun(String runName, List<Map<String, String>> frames, List<Map<String, String>> files, String fileLocani, Hashtable<String, Object> options, String substrate)
            throws Exception;
}
