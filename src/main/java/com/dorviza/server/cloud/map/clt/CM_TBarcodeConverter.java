/*
 * Turns a JSON barcode description (API V1) into a J_TBarcodeWrapper, or null when no barcode type
 * can be resolved. The "encoding" value is looked up in sEncoding first; only if it is not found
 * there does "encodingDetails" pick the type from sEncodingDetails. Next the code text is filled
 * in, from either "decimalValue" or the joined "value" array, and XML-escaped, followed by the
 * sizing and compensation numbers. Last, a handler chosen by the raw encoding sets sub type and
 * error correction. The static tables are filled once in the static block and then only read, so
 * instances share no changing state.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.elm.job.J_TBarcodeWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class CM_TBarcodeConverter {
    /**
     * Maps the JSON "encoding" value straight to the wrapper type; on a hit, encodingDetails is
     * never read, so encDet stays null in Json2BarcodeV1.
     */
    private static final Map<String, String> sEncoding;
    /**
     * Keyed by the "encodingDetails" value and consulted only when the encoding is not a key of
     * sEncoding.
     */
    private static final Map<String, String> sEncodingDetails;

    /**
     * Names whose code is read from "decimalValue" instead of "value". The raw encoding is checked
     * first, then encodingDetails, so encoding "BinaryCode" matches here whatever its details are,
     * while "Code39_Code32" matches as a details value.
     */
    private static final String[] sDecimalValue = new String[]{"BinaryCode", "Eberle", "Klebrand", "Code39_Code32"};

    static {
        sEncoding = new HashMap<>();
        // The following encodings do not need encoding details
        sEncoding.put("25", "2_OF_5");
        sEncoding.put("Aztec", "AZTEC");
        sEncoding.put("CODABAR", "CODABAR");
        sEncoding.put("Code93", "CODE-93");
        sEncoding.put("DATAMATRIX", "DATAMATRIX");
        sEncoding.put("Eberle", "EBERLE");
        sEncoding.put("GS1-128", "GS1-128");
        sEncoding.put("GS1-DataBar-Expanded", "GS1_DATABAR-EXPANDED");
        sEncoding.put("GS1-DataBar-Expanded-Stacked", "GS1_DATABAR-EXPANDED_STACKED");
        sEncoding.put("GS1-DataBar-Limited", "GS1_DATABAR_LIMITED");
        sEncoding.put("GS1-DataBar-Omnidirectional", "GS1_DATABAR-OMNIDIRECTIONAL");
        sEncoding.put("GS1-DataBar-Stacked", "GS1_DATABAR_STACKED");
        sEncoding.put("GS1-DataBar-Stacked-Omnidirectional", "GS1_DATABAR_STACKED_OMNIDIRECTIONAL");
        sEncoding.put("GS1-DataBar-Truncated", "GS1_DATABAR_TRUNCATED");
        sEncoding.put("GS1-DataMatrix", "GS1_DATAMATRIX");
        sEncoding.put("GS1-QR", "GS1_QR");
        sEncoding.put("Interleave25", "INT_2_of_5");
        sEncoding.put("ITF_14", "ITF-14");
        sEncoding.put("ITF_16", "ITF-16");
        sEncoding.put("Klebrand", "KLEBRAND");
        sEncoding.put("MSI", "MSI");
        sEncoding.put("PDF417", "PDF417");
        sEncoding.put("MicroPDF417", "MicroPDF417");
        sEncoding.put("PZN", "PZN");
        sEncoding.put("QR", "QR");
        sEncoding.put("Micro_QR", "MicroQR");
        sEncoding.put("UPC_E", "UPC-E");
        sEncoding.put("UPC_SCS", "UPC-SCS");



        // The following encodings require an encoding details
        sEncodingDetails = new HashMap<>();
        sEncodingDetails.put("BinaryCode_Bobst", "BOBST");
        sEncodingDetails.put("Code39_CIP", "CIP-39");
        sEncodingDetails.put("BinaryCode_GenericPharma", "CLF-8");
        sEncodingDetails.put("Code128_Standard", "CODE-128");
        sEncodingDetails.put("Code39_Standard", "CODE-39");
        sEncodingDetails.put("EAN_13_Standard", "EAN-13");
        sEncodingDetails.put("EAN_13_Swissmedic", "EAN-13_SWISSMEDIC");
        sEncodingDetails.put("EAN_13_Iceland_Foods", "EAN-13_ICELAND_FOODS");
        sEncodingDetails.put("EAN_8_Standard", "EAN-8");
        sEncodingDetails.put("Code128_HIBC", "HIBC-128");
        sEncodingDetails.put("Code39_HIBC", "HIBC-39");
        sEncodingDetails.put("BinaryCode_Kurandt", "KURANDT");
        sEncodingDetails.put("BinaryCode_Laetus", "LAETUS_PHARMA");
        sEncodingDetails.put("EAN_8_Marks_Spencer", "MARKS_AND_SPENCER");
        sEncodingDetails.put("EAN_8_M+S_7", "MS_7");
        sEncodingDetails.put("UPC_A_NDC_HRI", "NDC_HRI");
        sEncodingDetails.put("BinaryCode_SICK", "SICK");
        sEncodingDetails.put("UPC_A_Standard", "UPC-A");
        sEncodingDetails.put("Code39_Code32", "PARAF_ITALY");
    }


    private void handleAztec(JsonNode node, J_TBarcodeWrapper barcode) {
        String[] values = new String[]{"Aztec_15_by_15_Compact", "Aztec_19_by_19", "Aztec_19_by_19_Compact",
                "Aztec_23_by_23", "Aztec_23_by_23_Compact", "Aztec_27_by_27", "Aztec_27_by_27_Compact",
                "Aztec_31_by_31", "Aztec_37_by_37","Aztec_41_by_41", "Aztec_45_by_45", "Aztec_49_by_49",
                "Aztec_53_by_53", "Aztec_57_by_57", "Aztec_61_by_61", "Aztec_67_by_67", "Aztec_71_by_71",
                "Aztec_75_by_75", "Aztec_79_by_79", "Aztec_83_by_83","Aztec_87_by_87", "Aztec_91_by_91",
                "Aztec_95_by_95", "Aztec_101_by_101", "Aztec_105_by_105", "Aztec_109_by_109", "Aztec_113_by_113",
                "Aztec_117_by_117", "Aztec_121_by_121", "Aztec_125_by_125", "Aztec_131_by_131", "Aztec_135_by_135",
                "Aztec_139_by_139","Aztec_143_by_143", "Aztec_147_by_147", "Aztec_151_by_151"};
        if (node.has("encodingDetails")) {
            String val = node.get("encodingDetails").asText();
            // The list position plus one becomes the sub type, e.g. "Aztec_19_by_19" is index 1
            // and gives "2". An unknown name leaves the sub type unset.
            int valIndex = Arrays.asList(values).indexOf(val);
            if (valIndex >= 0) {
                barcode.setSubType(Integer.toString(valIndex + 1));  // Sub types start at 1
            }
        }

        if (node.has("errorCorrectionLevel")) {
            // Fraction scaled to a percentage
            double val = node.get("errorCorrectionLevel").asDouble() * 100;
            // The int cast drops any fraction, e.g. 0.5 becomes 50.0 and then "50".
            barcode.setErrorCorrection(Integer.toString((int) val));
        }
    }


    /**
     * Overrides the "MSI" type set earlier only when checkDigit is "Mod10Mod10"; any other check
     * digit, or none, keeps MSI.
     */
    private void handleMSI(JsonNode node, J_TBarcodeWrapper barcode) {
        if (node.has("checkDigit")) {
            if ("Mod10Mod10".equals(node.get("checkDigit").asText())) {
                barcode.setType("PLESSEY");
            }
        }
    }


    private void handleDatamatrix(JsonNode node, J_TBarcodeWrapper barcode) {
        if (node.has("encodingDetails")) {
            String val = node.get("encodingDetails").asText();
            String[] values = new String[]{"Best_Fit", "10_by_10", "12_by_12", "14_by_14", "16_by_16", "18_by_18",
                    "20_by_20", "22_by_22", "24_by_24", "26_by_26", "32_by_32", "36_by_36", "40_by_40", "44_by_44",
                    "48_by_48", "52_by_52", "64_by_64", "72_by_72", "80_by_80", "88_by_88", "96_by_96", "104_by_104",
                    "120_by_120", "132_by_132", "144_by_144", "8_by_18", "8_by_32", "12_by_26", "12_by_36", "16_by_36",
                    "16_by_48"};
            String[] encDet = new String[]{"Best_Fit", "DM_10_by_10", "DM_12_by_12", "DM_14_by_14", "DM_16_by_16",
                    "DM_18_by_18", "DM_20_by_20", "DM_22_by_22", "DM_24_by_24", "DM_26_by_26", "DM_32_by_32",
                    "DM_36_by_36", "DM_40_by_40", "DM_44_by_44", "DM_48_by_48", "DM_52_by_52", "DM_64_by_64",
                    "DM_72_by_72", "DM_80_by_80", "DM_88_by_88", "DM_96_by_96", "DM_104_by_104", "DM_120_by_120",
                    "DM_132_by_132", "DM_144_by_144", "DM_8_by_18", "DM_8_by_32", "DM_12_by_26", "DM_12_by_36",
                    "DM_16_by_36", "DM_16_by_48"};
            // The input uses "DM_"-prefixed names and the sub type is the bare name at the same
            // index, e.g. "DM_12_by_26" is index 27 and gives "12_by_26". "Best_Fit" passes
            // through unchanged. Unlike Aztec and QR, the sub type here is a name, not a number.
            int encDetIndex = Arrays.asList(encDet).indexOf(val);
            if (encDetIndex >= 0 && encDetIndex < values.length) {
                barcode.setSubType(values[encDetIndex]);
            }
        }
    }


    private void handlePDF417(JsonNode node, J_TBarcodeWrapper barcode) {
        if (node.has("errorCorrectionLevel")) {
            String[] values = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "Automatic"};
            String[] valuesElm = new String[]{"PDF417_EC_0", "PDF417_EC_1", "PDF417_EC_2", "PDF417_EC_3", "PDF417_EC_4",
                    "PDF417_EC_5", "PDF417_EC_6", "PDF417_EC_7", "PDF417_EC_8"};
            String val = node.get("errorCorrectionLevel").asText();
            // Maps the level name to its digit by position, e.g. "PDF417_EC_3" is index 3 and
            // gives "3"; unknown names leave error correction unset.
            int valIndex = Arrays.asList(valuesElm).indexOf(val);
            if (valIndex >= 0 && valIndex < values.length) {
                barcode.setErrorCorrection(values[valIndex]);
            }
        }
    }


    private void handleQR(JsonNode node, J_TBarcodeWrapper barcode) {
        if (node.has("encodingDetails")) {
            String val = node.get("encodingDetails").asText();
            String[] values = new String[]{"QR_1", "QR_2", "QR_3", "QR_4", "QR_5", "QR_6", "QR_7", "QR_8", "QR_9",
                    "QR_10", "QR_11", "QR_12", "QR_13", "QR_14", "QR_15", "QR_16", "QR_17", "QR_18", "QR_19",
                    "QR_20", "QR_21", "QR_22", "QR_23", "QR_24", "QR_25", "QR_26", "QR_27", "QR_28", "QR_29",
                    "QR_30", "QR_31", "QR_32", "QR_33", "QR_34", "QR_35", "QR_36", "QR_37", "QR_38", "QR_39",
                    "QR_40",};
            // The version becomes the sub type, e.g. "QR_7" gives "7".
            int valIndex = Arrays.asList(values).indexOf(val);
            if (valIndex >= 0) {
                barcode.setSubType(Integer.toString(valIndex + 1));  // Sub types start at 1
            }
        }

        if (node.has("errorCorrectionLevel")) {
            String val = node.get("errorCorrectionLevel").asText();
            String[] values = new String[]{"L", "M", "Q", "H"};
            String[] valuesElm = new String[]{"QR_EC_L", "QR_EC_M", "QR_EC_Q", "QR_EC_H"};
            // "QR_EC_Q" is index 2, so the error correction becomes "Q".
            int valIndex = Arrays.asList(valuesElm).indexOf(val);
            if (valIndex >= 0) {
                barcode.setErrorCorrection(values[valIndex]);
            }
        }
    }


    private void handleMicroQR(JsonNode node, J_TBarcodeWrapper barcode) {
        if (node.has("encodingDetails")) {
            String val = node.get("encodingDetails").asText();
            String[] values = new String[]{"Micro_QR_1", "Micro_QR_2", "Micro_QR_3", "Micro_QR_4"};
            // Only versions 1 to 4 are accepted, e.g. "Micro_QR_3" gives "3".
            int valIndex = Arrays.asList(values).indexOf(val);
            if (valIndex >= 0) {
                barcode.setSubType(Integer.toString(valIndex + 1));  // Sub types start at 1
            }
        }

        if (node.has("errorCorrectionLevel")) {
            String val = node.get("errorCorrectionLevel").asText();
            String[] values = new String[]{"L", "M", "Q"};
            String[] valuesElm = new String[]{"QR_EC_L", "QR_EC_M", "QR_EC_Q"};
            // Only L, M and Q are listed, so "QR_EC_H" leaves error correction unset for Micro QR.
            int valIndex = Arrays.asList(valuesElm).indexOf(val);
            if (valIndex >= 0) {
                barcode.setErrorCorrection(values[valIndex]);
            }
        }
    }


    /**
     * Converter for API V1
     */
    public J_TBarcodeWrapper Json2BarcodeV1(JsonNode jsonNode) throws Exception {
        // Without an encoding there is nothing to map; a null result means no barcode.
        if (!jsonNode.has("encoding")) {
            return null;
        }
        String type = null;
        String encDet = null;
        J_TBarcodeWrapper barcode = new J_TBarcodeWrapper();
        String encoding = jsonNode.get("encoding").asText();
        // The encoding table wins. encDet is read only in the else branch, so the Code128 check
        // and the decimal check on encDet apply only to encodings that are missing from sEncoding.
        if (sEncoding.containsKey(encoding)) {
            type = sEncoding.get(encoding);
        } else if (jsonNode.has("encodingDetails")) {
            encDet = jsonNode.get("encodingDetails").asText();
            if (sEncodingDetails.containsKey(encDet)) {
                type = sEncodingDetails.get(encDet);
            }
        }

        // Example: encoding "Code128" is not in sEncoding and details "Code128_Standard" give
        // "CODE-128". A codeSet of "AB" then changes the type to "CODE-128-LONG"; any other code
        // set keeps CODE-128.
        if ("Code128_Standard".equals(encDet) && jsonNode.has("codeSet")) {
            // Special case: Code128_Standard with code set AB is Code-128-long
            if ("AB".equals(jsonNode.get("codeSet").asText()))  {
                type = "CODE-128-LONG";
            }
        }
        // An encoding that matches neither table, or a details value that is missing or unknown,
        // ends here with null.
        if (type == null) {
            return null;
        }
        barcode.setType(type);

        // Now handle code and compositeCode
        // Some types require a decimal value instead of the value
        boolean handleDecimal = Arrays.asList(sDecimalValue).contains(encoding);
        if (!handleDecimal && encDet !=null) {
           handleDecimal =  Arrays.asList(sDecimalValue).contains(encDet);
        }

        // When this is true, "value" is ignored even if present, and a missing decimalValue leaves
        // the code unset.
        if (handleDecimal) {
            if (jsonNode.has("decimalValue")) {
                String val = jsonNode.get("decimalValue").asText();
                barcode.setCode(StringEscapeUtils.escapeXml10(val));
            }
        } else if (jsonNode.has("value")) {
            // The cast expects "value" to be a JSON array; any other node type throws, and the
            // exception leaves the method. Elements are joined with no separator, so ["12","34"]
            // gives "1234", which is then XML 1.0 escaped, e.g. "&" becomes "&amp;".
            ArrayNode array = (ArrayNode) jsonNode.get("value");
            String val = "";
            for (int i = 0; i < array.size(); i++) {
                val += array.get(i).asText();
            }
            barcode.setCode(StringEscapeUtils.escapeXml10(val));
        }
        // Read for every type, not only composite ones, using the same joining and escaping as the
        // main value.
        if (jsonNode.has("compositeValue")) {
            ArrayNode array = (ArrayNode) jsonNode.get("compositeValue");
            String val = "";
            for (int i = 0; i < array.size(); i++) {
                val += array.get(i).asText();
            }
            barcode.setCompositeCode(StringEscapeUtils.escapeXml10(val));
        }


        if (jsonNode.has("compensation")) {
            JsonNode compensation = jsonNode.get("compensation");
            if (compensation.has("printing")) { // extension
                barcode.setBarWidthReduction(compensation.get("printing").asDouble());
            }
            if (compensation.has("plateMaking")) { // extension
                barcode.setDeviceCompensation(compensation.get("plateMaking").asDouble());
            }
        }
        if (jsonNode.has("outputResolution")) { // extension
            // The value is scaled by 25.4, the millimetres in an inch, e.g. 100 becomes 2540.0.
            barcode.setResolution(jsonNode.get("outputResolution").asDouble() * 25.4);
        }
        if (jsonNode.has("narrowBar")) {
            barcode.setNarrowBar(jsonNode.get("narrowBar").asDouble());
        }
        if (jsonNode.has("ratio")) {
            barcode.setRatio(jsonNode.get("ratio").asDouble());
        }
        // Extensions
        if (jsonNode.has("magnification")) {
            barcode.setMagnification(jsonNode.get("magnification").asDouble());
        }
        if (jsonNode.has("cellSize")) {
            // cellSize also writes the narrow bar. It runs after narrowBar, so when both are
            // present, cellSize wins.
            barcode.setNarrowBar(jsonNode.get("cellSize").asDouble());
        }

        // Handlers are chosen by the raw encoding and run after the general fields, so the MSI
        // handler can override the table type. GS1-DataMatrix and GS1-QR share the plain handlers,
        // and encodings resolved through encodingDetails get no handler.
        switch (encoding) {
            case "Aztec":
                handleAztec(jsonNode, barcode);
                break;
            case "MSI":
                handleMSI(jsonNode, barcode);
                break;
            case "DATAMATRIX":
            case "GS1-DataMatrix":
                handleDatamatrix(jsonNode, barcode);
                break;
            case "PDF417":
                handlePDF417(jsonNode, barcode);
                break;
            case "QR":
            case "GS1-QR":
                handleQR(jsonNode, barcode);
                break;
            case "Micro_QR":
                handleMicroQR(jsonNode, barcode);
                break;
            default:
                break;
        }

        return barcode;
    }
}
