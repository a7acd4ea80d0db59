/*
 * Converts a JSON tree describing a cloud product into a CM_TCloudProduct with its customer, order
 * material, parts and parameters. parse wraps the node in a CM_TRSJsonParser and hands it to
 * parseCloudProduct, which reads the top-level properties. Each element of "Parts" goes through
 * json2Part, which reads the part's graphics, status, parameters, inks and barcodes with its own
 * parser. Nested nodes are read through prefixed field names such as "ec_s@", "ec_f@" and
 * "ec_no@". Each barcode is turned into an XML string, and number formatting comes from the
 * inherited iFmt.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Adds no instance state of its own beyond static constants; each node read here gets a fresh
 * parser from createJsonParser.
 */
public class CM_TProductsParser extends CM_TObjParser<CM_TCloudProduct> {
    /**
     * Namespace prefixes and URIs used only when json2Barcode builds its XML element and
     * attributes.
     */
    private static final String PREFIX_EGBARC = "egBarc";
    private static final String PREFIX_EG = "eg";

    private static final String EGBARC_NAMESPACE_URI = "http://ns.esko-graphics.com/barcode/1.0";
    private static final String EG_NAMESPACE_URI = "http://www.esko-graphics.com/EGschema1_0";

    /**
     * Field names shared by product and part parameters, read as "ec_s@Name" and "ec_s@Value".
     */
    private static final String NAME = "Name";
    private static final String VALUE = "Value";

    /**
     * Every parser in this class is made here, so a subclass that overrides this method changes
     * how every node is read. The inherited iFmt is passed on so parsed dates and numbers use the
     * same formats as the rest of the parser.
     */
    protected CM_TRSJsonParser createJsonParser(JsonNode node, String objPrefix) {
        return new CM_TRSJsonParser(node, objPrefix, iFmt);
    }

    protected String getProductName(CM_TRSJsonParser parser) {
        // The product can have no name if both Prodid and generalIDs.ConverterMIS are not set
        String prodid = parser.getStringProperty("Prodid");
        // Prodid wins when both are set, and the result is null when neither is present.
        if (prodid == null) {
            // there is no Prodid, see if ConverterMIS ID is set
            prodid = parser.getStringProperty("generalIDs", "ConverterMIS");
        }
        return prodid;
    }

    /**
     * parses a single CloudProduct
     *
     * @param node the JSON-Tree to be parsed
     * @return a CloudProduct
     * @throws ParseException
     * @throws UnsupportedEncodingException
     */
    @Override
    public CM_TCloudProduct parse(JsonNode node) throws ParseException, UnsupportedEncodingException {
        // Only the top-level product node gets the "AEProd-" object prefix. Nested part, ink,
        // barcode and parameter nodes are given null and spell the prefix out inside their field
        // names instead.
        CM_TRSJsonParser parser = createJsonParser(node, "AEProd-");
        return parseCloudProduct(parser);
    }

    /**
     * Reads scalar properties first, then the order material, then iterates the Parts and
     * Parameters arrays; a missing property generally leaves the corresponding value null.
     */
    protected CM_TCloudProduct parseCloudProduct(CM_TRSJsonParser parser) throws ParseException, UnsupportedEncodingException {

        String prodName = getProductName(parser);
        String descriptiveName = parser.getStringProperty("descriptiveName");
        CM_TCloudProduct product = new CM_TCloudProduct(prodName, descriptiveName);

        product.setCloudPath(getFullPath(parser));
        product.setLocation(parser.getStringProperty("Location"));
        product.setCloudModificationDate(getModificationDate(parser));

        // A Customer is always attached, even when both CustomerId and CustomerName are absent and
        // its fields stay null.
        Customer customer = new Customer();
        customer.setId(parser.getStringProperty("CustomerId"));
        customer.setName(parser.getStringProperty("CustomerName"));

        product.setCustomerNodeID(parseCustomerNodeID(parser));
        product.setNodeID(parser.getStringProperty("nodeId"));
        product.setId(parser.getStringProperty("PID"));
        product.setCustomer(customer);
        String category = parser.getStringProperty("Cusref");
        // When Cusref is absent, the buyer reference under generalIDs is used instead.
        if (category == null) {
            category = parser.getStringProperty("generalIDs.PrintBuyerReference");
        }
        product.setCusref(category);
        product.setDescr(parser.getStringProperty("description"));
        product.setCategory1(parser.getStringProperty("CustomField1"));
        product.setCategory2(parser.getStringProperty("CustomField2"));
        product.setCategory3(parser.getStringProperty("CustomField3"));
        product.setCreated(parser.getDateProperty("contentCreationInfo.creationDate"));

        product.setLocationCategory(parser.getStringProperty("LocationCategory"));

        // parse order material
        product.setOrderMaterial(json2OrderMaterial(parser));

        // When Parts is absent, setParts is never called and the product keeps whatever parts it
        // was constructed with. Each ProductPart links the new part back to this product.
        ArrayNode parts = parser.getMultiValueProperty("Parts");
        if (parts != null) {
            List<ProductPart> prodParts = new ArrayList<ProductPart>(1 + parts.size());
            for (Iterator<JsonNode> i = parts.elements(); i.hasNext(); ) {
                CM_TCloudPart part = json2Part(i.next());
                prodParts.add(new ProductPart(product, part));
            }
            product.setParts(prodParts);
        }

        // parse product parameters
        ArrayNode parameters = parser.getMultiValueProperty("Parameters");
        // An absent Parameters array simply adds nothing; present elements are added in array
        // order.
        if (parameters != null) {
            for (Iterator<JsonNode> i = parameters.elements(); i.hasNext(); ) {
                ProductParameter parameter = json2ProductParameter(i.next());
                product.addParameter(parameter);
            }
        }

        return product;
    }

    private String getStringField(CM_TRSJsonParser parser, String field) {
        // Null prefix, so the key is just "ec_s@" plus the field, e.g. "ec_s@ColorName".
        return getStringField(parser, null, field);
    }

    /**
     * reads the string field "ec_s@" + prefix + field
     */
    private String getStringField(CM_TRSJsonParser parser, String prefix, String field) {
        // Example: prefix "AEProd-" and field "CustomField1" produce the key
        // "ec_s@AEProd-CustomField1"; a null prefix is skipped rather than appended as text.
        StringBuilder b = new StringBuilder("ec_s@");
        if (prefix != null) {
            b.append(prefix);
        }
        b.append(field);
        return parser.getStringField(b.toString());
    }

    /**
     * reads the id field "ec_id@" + prefix + field
     */
    private String getIDField(CM_TRSJsonParser parser, String prefix, String field) {
        // Example: prefix "AEProd-" and field "PID" produce "ec_id@AEProd-PID", which is read as a
        // plain string.
        StringBuilder b = new StringBuilder("ec_id@");
        if (prefix != null) {
            b.append(prefix);
        }
        b.append(field);
        return parser.getStringField(b.toString());
    }

    private Double getDoubleField(CM_TRSJsonParser parser, String field) throws ParseException {
        return getDoubleField(parser, (String) null, field);
    }

    /**
     * reads the double field "ec_f@" + prefix + field
     */
    private Double getDoubleField(CM_TRSJsonParser parser, String prefix, String field) throws ParseException {
        // Example: field "Angle" with no prefix becomes "ec_f@Angle". Callers treat a null result
        // as an absent value.
        StringBuilder b = new StringBuilder("ec_f@");
        if (prefix != null) {
            b.append(prefix);
        }
        b.append(field);
        return parser.getDoubleField(b.toString());
    }

    /**
     * reads the multi value field "ec_no@" + prefix + field
     */
    private ArrayNode getMultiValueField(CM_TRSJsonParser parser, String prefix, String field) {
        StringBuilder b = new StringBuilder("ec_no@");
        if (prefix != null) {
            b.append(prefix);
        }
        b.append(field);
        // Example key: "ec_no@AEProd-Inks".
        ArrayNode result = parser.getMultiValueField(b.toString());

        // a single value may come as a plain object instead of an array, wrap it
        if (result == null) {
            // If the key holds a single object rather than an array, it is wrapped in a
            // one-element array so callers can iterate either shape the same way. Null is returned
            // only when neither form is present.
            JsonNode field1 = parser.getObjectField(b.toString());
            if (field1 != null) {
                result = (new ObjectMapper()).createArrayNode();
                result.add(field1);
            }
        }

        return result;
    }

    /**
     * returns the first customer reference, or null if there is none
     */
    protected String parseCustomerNodeID(CM_TRSJsonParser parser) {
        // Only the first customer reference is used and any further ones are ignored; null or an
        // empty list yields null.
        List<String> customerRefs = parser.getMultiValueStringProperty("customers.ref");
        String customerNodeID = null;
        if (customerRefs != null && !customerRefs.isEmpty()) {
            customerNodeID = customerRefs.get(0);
        }
        return customerNodeID;
    }

    /**
     * method converts CM_TRSJsonParser in OrderMetrial java object
     *
     * @param parser
     * @return OrderMetrial java object or null
     */
    protected OrderMaterial json2OrderMaterial(CM_TRSJsonParser parser) {
        String name = parser.getStringProperty("OrderMaterial");
        String description = parser.getStringProperty("OrderMaterialDescription");
        OrderMaterial m = null;
        // An OrderMaterial is created when at least one of name and description is present, so
        // null is returned only when both are missing.
        if (name != null || description != null) {
            m = new OrderMaterial();
            m.setName(name);
            m.setDescription(description);
        }
        return m;
    }

    protected CM_TCloudPart json2Part(JsonNode node) throws ParseException {
        // Part nodes use a parser without an object prefix; the custom fields are read as
        // "ec_s@AEProd-CustomField1" to "ec_s@AEProd-CustomField3" for indexes 0 to 2.
        CM_TRSJsonParser parser = createJsonParser(node, null);
        final String key = getStringField(parser, "descriptiveName");
        final String[] customFields = new String[3];
        for (int i = 0; i < customFields.length; i++) {
            customFields[i] = getStringField(parser, "AEProd-", "CustomField" + (i + 1));
        }
        CM_TCloudPart part = new CM_TCloudPart(key, null, null, customFields);
        // The part id is read as a plain string from "ec_id@AEProd-PID".
        part.setId(getIDField(parser, "AEProd-", "PID"));
        parseGraphics(parser, part);
        parsePartStatus(parser, part);
        parsePartParameters(parser, part);
        parsePartInks(parser, part);
        parsePartBarcodes(parser, part);

        return part;
    }

    private void parsePartBarcodes(CM_TRSJsonParser parser, CM_TCloudPart part) throws ParseException {
        // Each barcode element becomes one CM_TBarcode whose value is an XML string built by
        // json2Barcode; elements are added in array order.
        ArrayNode barcodes = getMultiValueField(parser, "AEProd-", "Barcodes");
        if (barcodes != null) {
            Iterator<JsonNode> elements = barcodes.elements();
            while (elements.hasNext()) {
                CM_TBarcode barcode = json2Barcode(elements.next());
                part.addBarcode(barcode);
            }

        }
    }

    private void parseGraphics(CM_TRSJsonParser parser, CM_TCloudPart part) {
        // The data zone and the part file are read from the nested graphics object.
        part.setCloudDataZone(parser.getStringField("graphics.ec_s@dataZoneURL"));
        part.setCloudFile(parser.getStringField("graphics.ec_s@partURL"));
        // The local file is derived from the cloud file just set, so this line must stay after
        // setCloudFile.
        part.setFile(CM_TProxy.decodePath(part.getCloudFile(), true));
    }

    private void parsePartInks(CM_TRSJsonParser parser, CM_TCloudPart part) throws ParseException {
        // An ink named "All" is not stored as an ink. Its color book, angle, frequency and spot
        // function become the part's default ink settings. When several "All" entries occur, each
        // one replaces the previous defaults.
        ArrayNode inks = getMultiValueField(parser, "AEProd-", "Inks");
        if (inks != null) {
            List<PartInk> pinks = new ArrayList<PartInk>(1 + inks.size());
            for (Iterator<JsonNode> i = inks.elements(); i.hasNext(); ) {
                PartInk pink = json2Ink(i.next());
                // The constant is the receiver, so an ink with a null color name is kept as a
                // normal ink instead of throwing.
                if ("All".equals(pink.getColorName())) {
                    //this is not an ink but part general defaults
                    part.setDefaultInkSettings(new DefaultInkSettings(pink.getColorBook(), pink.getAngle(), pink.getFrequency(), pink.getSpotFunction()));
                } else {
                    pinks.add(pink);
                }
            }
            // setInks is called whenever the Inks field exists, so a part whose only entry is
            // "All" ends up with an empty ink list rather than null.
            part.setInks(pinks);
        }
    }

    private void parsePartParameters(CM_TRSJsonParser parser, CM_TCloudPart part) {
        ArrayNode parameters = getMultiValueField(parser, "AEProd-", "Parameters");
        if (parameters != null) {
            for (Iterator<JsonNode> jparam = parameters.elements(); jparam.hasNext(); ) {
                PartParameter param = json2PartParameter(jparam.next());
                part.addParameter(param);
            }
        }
    }

    private void parsePartStatus(CM_TRSJsonParser parser, CM_TCloudPart part) throws ParseException {
        final String statusString = parser.getStringField("status.AE.ec_s@status");
        List<String> commentNames = parser.getMultiValueStringField("status.AE.comments.ec_s@name");
        // Of the comment lists, only the first name, text and date are kept.
        String commentName = commentNames != null && !commentNames.isEmpty() ? commentNames.get(0) : null;
        List<String> commentTexts = parser.getMultiValueStringField("status.AE.comments.ec_t@text");
        String ecText = commentTexts != null && !commentTexts.isEmpty() ? commentTexts.get(0) : null;
        List<Date> commentDateTimes = parser.getMultiValueDateField("status.AE.comments.ec_da@dateTime");
        Date ecDateTime = commentDateTimes != null && !commentDateTimes.isEmpty() ? commentDateTimes.get(0) : null;
        // The status is cleared unless at least one of status, comment name or comment text is
        // present; a comment date on its own does not create a status.
        if (statusString == null && commentName == null && ecText == null) {
            part.setStatus(null);
        } else {
            P_TStatus status = new P_TStatus(statusString, commentName, ecText);
            // Without a comment date, the status keeps whatever creation date its constructor
            // assigns.
            if (ecDateTime != null) {
                status.setCreationDate(ecDateTime);
            }
            part.setStatus(status);
        }
    }

    /**
     * Reads one ink node field by field through "ec_s@" and "ec_f@" keys; the RGB and CMYK strings
     * come from the nested ColorsRGB and ColorsCMYK objects.
     */
    private PartInk json2Ink(JsonNode node) throws ParseException {
        final CM_TRSJsonParser parser = createJsonParser(node, null);
        String colorName = getStringField(parser, "ColorName");
        String colorBook = getStringField(parser, "ColorBook");
        String colorBookEntry = getStringField(parser, "ColorBookEntry");
        PartInk ink = new PartInk(colorName, colorBookEntry, colorBook);
        ink.setColorType(getStringField(parser, "ColorType"));
        ink.setColorsRGB(json2rgb(parser));
        ink.setColorsCMYK(json2cmyk(parser));
        ink.setScreeningType(getStringField(parser, "ScreeningType"));
        ink.setScreeningFamily(getStringField(parser, "ScreeningFamily"));
        ink.setSpotFunction(getStringField(parser, "SpotFunction"));
        ink.setAngle(getDoubleField(parser, "Angle"));
        ink.setFrequency(getDoubleField(parser, "Frequency"));
        ink.setPrintingMethod(getStringField(parser, "PrintingMethod"));

        return ink;
    }

    private String json2rgb(CM_TRSJsonParser parser) throws ParseException {
        // Missing components count as 0.0, but only when at least one component is present.
        // Example: R 1 and B 0.5 with G absent give the numbers 1, 0 and 0.5, formatted by the
        // inherited double formatter and joined by single spaces.
        Double[] rgb = new Double[3];
        rgb[0] = parser.getDoubleField("ColorsRGB.ec_f@R");
        rgb[1] = parser.getDoubleField("ColorsRGB.ec_f@G");
        rgb[2] = parser.getDoubleField("ColorsRGB.ec_f@B");
        boolean allAbsent = true;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == null) {
                rgb[i] = 0.0;
            } else {
                allAbsent = false;
            }
        }
        // When all three components are absent the ink has no RGB string at all, rather than "0 0
        // 0".
        if (allAbsent) {
            // no rgb values found
            return null;
        }

        NumberFormat dFmt = iFmt.getDoubleFormatter();
        StringBuilder b = new StringBuilder(64);
        b.append(dFmt.format(rgb[0])).append(" ");
        b.append(dFmt.format(rgb[1])).append(" ");
        b.append(dFmt.format(rgb[2]));
        return b.toString();
    }

    private String json2cmyk(CM_TRSJsonParser parser) throws ParseException {
        // Same scheme as json2rgb with four components in C, M, Y, K order. Example: only K set to
        // 1 gives 0, 0, 0 and 1; all four absent gives null.
        Double[] cmyk = new Double[4];
        cmyk[0] = parser.getDoubleField("ColorsCMYK.ec_f@C");
        cmyk[1] = parser.getDoubleField("ColorsCMYK.ec_f@M");
        cmyk[2] = parser.getDoubleField("ColorsCMYK.ec_f@Y");
        cmyk[3] = parser.getDoubleField("ColorsCMYK.ec_f@K");
        boolean allAbsent = true;
        for (int i = 0; i < cmyk.length; i++) {
            if (cmyk[i] == null) {
                cmyk[i] = 0.0;
            } else {
                allAbsent = false;
            }
        }
        if (allAbsent) {
            // no cmyk values found
            return null;
        }

        NumberFormat dFmt = iFmt.getDoubleFormatter();
        StringBuilder b = new StringBuilder(64);
        b.append(dFmt.format(cmyk[0])).append(" ");
        b.append(dFmt.format(cmyk[1])).append(" ");
        b.append(dFmt.format(cmyk[2])).append(" ");
        b.append(dFmt.format(cmyk[3]));
        return b.toString();
    }

    private CM_TBarcode json2Barcode(JsonNode node) throws ParseException {
        // Builds a single XML element describing the barcode and stores its text as the barcode's
        // value.
        final CM_TBarcode barcode = new CM_TBarcode();
        final CM_TRSJsonParser parser = createJsonParser(node, null);

        StringWriter sw = new StringWriter();
        XMLStreamWriter xml = null;
        try {
            xml = XMLOutputFactory.newFactory().createXMLStreamWriter(sw);
            xml.writeStartDocument();

            // The root element is eg:BarcodeParam, and both namespaces are declared on it. Each
            // attribute below is written only when its JSON field is present, so absent fields
            // leave no empty attributes.
            xml.writeStartElement(PREFIX_EG, "BarcodeParam", EG_NAMESPACE_URI);
            xml.writeNamespace(PREFIX_EG, EG_NAMESPACE_URI);
            xml.writeNamespace(PREFIX_EGBARC, EGBARC_NAMESPACE_URI);
            String type = getStringField(parser, "type");
            if (type != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Type", type);
            }
            String subType = getStringField(parser, "subType");
            if (subType != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "SymbolType", subType);
            }
            String code = getStringField(parser, "code");
            if (code != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Code", code);
            }
            String code2 = getStringField(parser, "compositeCode");
            if (code2 != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Code2", code2);
            }

            Double resolution = getDoubleField(parser, "resolution");
            if (resolution != null) {
                // The value is multiplied by 25.4 before writing, e.g. a resolution of 2.0 is
                // written as "50.8".
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Resolution", Double.toString(resolution.doubleValue() * 25.4)); // convert from inch to mm
            }

            Double barWidthReduction = getDoubleField(parser, "barWidthReduction");
            if (barWidthReduction != null) {
                // These doubles use Double.toString rather than the locale formatter, so 0.5 is
                // always written as "0.5" regardless of locale.
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "BarWidthReduction", barWidthReduction.toString());
            }

            Double deviceCompensation = getDoubleField(parser, "deviceCompensation");
            if (deviceCompensation != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "DeviceCompensation", deviceCompensation.toString());
            }

            Double narrowBar = getDoubleField(parser, "narrowBar");
            if (narrowBar != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Narrow", narrowBar.toString());
            }

            Double magnification = getDoubleField(parser, "magnification");
            if (magnification != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Magnification", magnification.toString());
            }

            Double ratio = getDoubleField(parser, "ratio");
            if (ratio != null) {
                xml.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Ratio", ratio.toString());
            }

            xml.writeEndElement();
            xml.writeEndDocument();
            // The value is set only after the document is ended. If writing fails partway, the
            // barcode gets no value and the checked exception is rethrown unchecked.
            barcode.setValue(sw.toString());
        } catch (XMLStreamException e) {
            throw new RuntimeException("Failed to serialize barcode xml", e);
        } finally {
            // The stream writer is closed on every path, and a failure while closing is ignored so
            // it cannot replace the exception already being thrown.
            try {
                if (xml != null) {
                    xml.close();
                }
            } catch (XMLStreamException ignored) {

            }
        }

        return barcode;
    }

    /**
     * A product parameter is a name/value pair read from "ec_s@Name" and "ec_s@Value"; either may
     * be null when missing.
     */
    private ProductParameter json2ProductParameter(JsonNode node) {
        final CM_TRSJsonParser parser = createJsonParser(node, null);
        String name = getStringField(parser, NAME);
        String value = getStringField(parser, VALUE);
        return new ProductParameter(name, value);
    }

    /**
     * Same field layout as json2ProductParameter, but the result is a PartParameter attached to a
     * part.
     */
    private PartParameter json2PartParameter(JsonNode node) {
        final CM_TRSJsonParser parser = createJsonParser(node, null);
        String name = getStringField(parser, NAME);
        String value = getStringField(parser, VALUE);
        PartParameter parameter = new PartParameter(name, value);
        return parameter;
    }
}
