/*
 * Reads typed values (text, numbers, dates and lists) from one Jackson JsonNode that describes a
 * repository node. It accepts three layouts: a "properties" array of objects keyed by their
 * "name", a "properties" object, or a search response whose "_source" (or that object's
 * "ec_nio@node" child) holds the data. The first getProperty call runs parseProperties once, which
 * fills iProperties, iProperties2 and iAlternativeNode; getName, getPath and getFullPath read
 * iAlternativeNode, so a getProperty call must come before them. Field getters instead read
 * top-level members through getField. Scalar getters unwrap an object's "value" member, and text
 * dates and doubles go through the CM_TJsonDataFormatter given at construction.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class CM_TRSJsonParser {
    private static final String sSource               = "_source"; // this is a JSON Object
    private static final String sNioNode             = "ec_nio@node"; // this is a JSON Object
    private static final String sProperties           = "properties"; // this is a JSON Array or Object
    private static final String sScore                = "_score"; // this is a simple value
    private static final String sCreationDate         = "creationDate"; // this is a simple value
    private static final String sModificationDate     = "modificationDate"; // this is a simple value
    /**
     * The node as given; getScore and the field getters read its top-level members directly.
     */
    private        JsonNode         iNode;
    /**
     * Set only by parseProperties. It is the node itself when a properties array or object exists,
     * otherwise its _source child or that child's ec_nio@node member, and null when _source is
     * absent.
     */
    private        JsonNode         iAlternativeNode; // this node may contain the custom properties
    private        Hashtable<String,JsonNode> iProperties;
    private        Hashtable<String,JsonNode> iProperties2; // properties whose ec_...@ prefix was stripped
    /**
     * Built on the first miss in getField. It holds only the top-level members whose key changed
     * after stripping an ec_...@ prefix, keyed by the stripped name.
     */
    private        Hashtable<String,JsonNode> iAlternativeFields;
    /**
     * Prefix marking custom keys; when it is null, getProperty skips the prefixed lookup and
     * parseAltProperties never takes its prefix branch.
     */
    private        String           iPropPrefix;
    private        CM_TJsonDataFormatter iFmt;
    
    CM_TRSJsonParser(JsonNode node, String propPrefix, CM_TJsonDataFormatter fmt) {
        iNode = node;
        iPropPrefix = propPrefix;
        iFmt = fmt;
    }

    
    /**
     * Unwraps an object's "value" like any getString call, so {"name":{"value":"x"}} gives "x".
     */
    String getName() {
        String s = getString(iAlternativeNode.get("name"));
        return s;
    }

    String getPath() {
        String path = getString(iAlternativeNode.get("path"));
        // Drops the last segment, so "/a/b/doc" becomes "/a/b"; a path with no slash is returned
        // unchanged, and a missing path stays null.
        int ix = path == null ? -1 : path.lastIndexOf("/");
        path = ix < 0 ? path : path.substring(0, ix);
        return path;
    }

    /**
     * Unlike getPath, this keeps the last segment.
     */
    String getFullPath() {
        return getString(iAlternativeNode.get("path"));
    }

    /**
     * The score is a top-level member of the node, not an indexed property.
     */
    Double getScore() throws ParseException {
        return getDouble(iNode.get(sScore));
    }
    
    /**
     * A "creationDate" property wins; the top-level field, with getField's prefix and ec_...@
     * fallbacks, is used only when the property yields null.
     */
    Date getCreationDate() {
        Date d = getDateProperty(sCreationDate);
        if (d == null) {
            d = getDate(sCreationDate);
        }
        return d;
    }

    /**
     * Uses the same property-then-field order as getCreationDate.
     */
    Date getModificationDate() {
        Date d = getDateProperty(sModificationDate);
        if (d == null) {
            d = getDate(sModificationDate);
        }
        return d;
    }

    /**
     * The literal equals sCreationDate, so getContentCreationInfo returns a Date here and the cast
     * holds.
     */
    Date getContentCreationDate() {
        return (Date) getContentCreationInfo("creationDate");
    }

    /**
     * The method is synchronized and guarded by the null check, so the tables are built once per
     * parser. Both tables are assigned before they are filled.
     */
    private synchronized void parseProperties() {
        if (iProperties == null) {
            iProperties  = new Hashtable<String,JsonNode>(10);
            iProperties2 = new Hashtable<String,JsonNode>(10);
            synchronized (iProperties) {
                Iterator<Map.Entry<String,JsonNode>> it;
                String key;
                JsonNode value;
                // The cases are tried in order: a properties array, then a properties object, then
                // the _source layout when properties is missing or is a scalar.
                JsonNode node = iNode.get(sProperties); // node could be an array
                if (node != null && node.isArray()) {
                    // array of property objects, each with a "name"
                    for (Iterator<JsonNode> i=node.elements(); i.hasNext(); ) {
                        JsonNode p = i.next();
                        node = p.get("name");
                        // Entries without a "name" are skipped, and a repeated name keeps the last
                        // entry. The whole entry object is stored, so getString later reads its
                        // "value".
                        if (node != null) {
                            key = node.textValue();
                            iProperties.put(key, p);
                        }
                    }
                    // The node itself then answers direct lookups such as "name" and "path".
                    iAlternativeNode = iNode;
                } else if (node != null && node.isObject()) {
                    key = null;
                    for (it=node.fields(); it.hasNext(); ) {
                        Map.Entry<String,JsonNode> e = it.next();
                        key = e.getKey();
                        node = e.getValue();
                        // Values are stored as they are, keyed by member name; nothing goes to
                        // iProperties2 in this layout.
                        iProperties.put(key, node);
                    }
                    iAlternativeNode = iNode;
                } else {
                    // it may be a ElasticSearch cloud REST response
                    iAlternativeNode = iNode.get(sSource);
                    // When ec_nio@node exists it replaces _source as the alternative node, and its
                    // own properties member is indexed first.
                    if (iAlternativeNode != null) {
                        node = iAlternativeNode.get(sNioNode);
                        if (node != null) {
                            iAlternativeNode = node;
                            node = iAlternativeNode.get(sProperties);
                            if (node != null) {
                                parseAltProperties(node);
                            }
                        }
                    }
                    // With a prefix set, the members of the alternative node are indexed as well,
                    // after its properties member, so a key present in both keeps the value from
                    // the node itself.
                    if (iAlternativeNode != null && iPropPrefix != null) {
                        parseAltProperties(iAlternativeNode);
                    }
                }
            }
        }
    }
    
    private void parseAltProperties(JsonNode props) {
        String key;
        for (Iterator<Map.Entry<String,JsonNode>> it=props.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            key = e.getKey();
            // indexOf finds the prefix anywhere in the key, and the substring keeps the prefix
            // itself, which matches the iPropPrefix + propName lookup in getProperty.
            int ix = iPropPrefix == null ? -1 : key.indexOf(iPropPrefix);
            if (ix >= 0) {
                key = key.substring(ix);
                JsonNode node = e.getValue();
                iProperties.put(key, node);
            } else {
                // strip an ec_...@ namespace prefix, if any
                key = key.replaceAll("ec_.+@", "");
                JsonNode node;
                if (!key.equals(e.getKey())) {
                    node = e.getValue();
                    iProperties2.put(key, node);
                } else {
                    node = e.getValue();
                    iProperties.put(key, node);
                }
            }
        }
    }
    
    /**
     * Tries the exact top-level name, then iPropPrefix + name, then iAlternativeFields. That table
     * is built on the first miss and reused by later calls.
     */
    private JsonNode getField(String fieldName) {
        JsonNode node = iNode.get(fieldName);
        if (node == null)
            node = iNode.get(iPropPrefix + fieldName);
        if (node == null) {
            if (iAlternativeFields == null) {
                iAlternativeFields = new Hashtable<String, JsonNode>(5);
                for (Iterator<Map.Entry<String,JsonNode>> it=iNode.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String key = e.getKey();
                    key = key.replaceAll("ec_.+@", "");
                    JsonNode node0;
                    // Only keys that stripping altered are kept, because unaltered keys were
                    // already tried by the direct lookup.
                    if (!key.equals(e.getKey())) {
                        node0 = e.getValue();
                        iAlternativeFields.put(key, node0);
                    }
                }
            }
            node = iAlternativeFields.get(fieldName);
        }
        return node;
    }

    /**
     * The first name uses the fallbacks of getField(String), and later names walk plain children.
     * An empty argument list returns null.
     */
    JsonNode getField(String... fieldNames) {
        JsonNode node = null;
        int ix = 0;
        for (String name : fieldNames) {
            if (ix == 0) {
                node = getField(name);
            } else {
                // Stops at the first missing step, so ("a","b") on {"a":{}} returns null.
                node = node.get(name);
            }
            if (node == null) {
                break;
            }
            ix++;
        }
        return node;
    }

    JsonNode getProperty(String propName) {
        if (iProperties == null) {
            parseProperties();
        }
        
        JsonNode node = null;
        if (iPropPrefix != null) {
            node = iProperties.get(iPropPrefix + propName); // first look into the custom properties
        }
        if (node == null && iAlternativeNode != null) {
            node = iAlternativeNode.get(propName);          // then look into the non-custom properties of the document
        }
        if (node == null) {
            node = iProperties2.get(propName);
        }
        if (node == null) {
            node = iProperties.get(propName);
        }
        return node;
    }

    /**
     * The first name goes through getProperty. Each later name must be present on the current node
     * (checked with has); otherwise the result is null.
     */
    JsonNode getProperty(String... propNames) {
        JsonNode node = null;
        int ix = 0;
        for (String name : propNames) {
            if (ix == 0) {
                node = getProperty(name);
                if (node == null) {
                    break;
                }
            } else if (node.has(name)) {
                node = node.get(name);
            } else {
                node = null;
                break;
            }
            ix++;
        }
        return node;
    }

    String getStringProperty(String propName) {
        return getString(getProperty(propName));
    }

    String getStringProperty(String... propNames) {
        return getString(getProperty(propNames));
    }

    /**
     * An object yields the text of its "value" member. textValue is null for any non-text node, so
     * numbers, booleans, JSON null and an object without "value" all give null.
     */
    public String getString(JsonNode node) {
        String s = null;
        if (node != null && !node.isNull()) {
            if (node.isObject()) {
                node = node.get("value");
                if (node != null) {
                    s = node.textValue();
                }
            } else {
                s = node.textValue();
            }
        }
        return s;
    }
    
    /**
     * Adds each element's textValue, so a non-text element adds a null entry. A missing property
     * returns null, not an empty list.
     */
    List<String> getMultiValueStringProperty(String propName) {
        List<String> names = null;
        ArrayNode array = getMultiValueProperty(propName);
        if (array != null) {
            names = new ArrayList<String>(1 + array.size());
            JsonNode node;
            for (Iterator<JsonNode> it=array.elements(); it.hasNext(); ) {
                node = it.next();
                names.add(node.textValue());
            }
        }
        return names;
    }

    List<String> getMultiValueStringField(String fldName) {
        List<String> names = null;
        ArrayNode array = getMultiValueField(fldName);
        if (array != null) {
            names = new ArrayList<String>(1 + array.size());
            JsonNode node;
            for (Iterator<JsonNode> it=array.elements(); it.hasNext(); ) {
                node = it.next();
                names.add(node.textValue());
            }
        }
        return names;
    }

    /**
     * Converts each element through getDate, so an element that cannot be read as a date adds a
     * null entry.
     */
    List<Date> getMultiValueDateField(String fldName) {
        List<Date> dates = null;
        ArrayNode array = getMultiValueField(fldName);
        if (array != null) {
            dates = new ArrayList<Date>(1 + array.size());
            JsonNode node;
            for (Iterator<JsonNode> it=array.elements(); it.hasNext(); ) {
                node = it.next();
                Date dt = getDate(node);
                dates.add(dt);
            }
        }
        return dates;
    }

    /**
     * An array is returned as it is, and an object whose "value" is an array returns that array.
     * Any other object or scalar is wrapped in a new one-element array: "a" gives ["a"], and
     * {"value":"a"} gives [{"value":"a"}]. A missing property or JSON null gives null.
     */
    ArrayNode getMultiValueProperty(String propName) {
        JsonNode node = getProperty(propName), node2 = null;
        if (node != null && !node.isNull()) {
            if (node.isArray()) {
                return (ArrayNode) node; // trusting the server !
            } else if (node.isObject()) {
                JsonNode valueNode = node.get("value");
                if (valueNode != null && valueNode.isArray()) {
                    return (ArrayNode) valueNode;
                } else {
                    node2 = node;
                }
            } else if (node.isValueNode()) {
                node2 = node;
            }
        }
        if (node2 != null) {
           // The do/while(false) body runs once and returns.
           do {
                ObjectMapper objectMapper = new ObjectMapper();
                ArrayNode aNode = objectMapper.createArrayNode();
                aNode.add(node2);
                return aNode;
            } while (false); // wrap the single value node into an array
        }
        return null; // not converted into []
    }
    
    Integer getIntegerProperty(String propName) {
        return getInteger(getProperty(propName));
    }

    Integer getIntegerProperty(String... propNames) {
        return getInteger(getProperty(propNames));
    }
    

    /**
     * Numbers are narrowed with intValue, so 3.9 becomes 3. Text, or an object's text "value",
     * goes through Integer.parseInt, which throws NumberFormatException on text such as "3.5" or
     * "".
     */
    private static Integer getInteger(JsonNode node) {
        Integer i = null;
        if (node != null && !node.isNull()) {
            String s = null;
            if (node.isNumber()) {
                Number n = node.numberValue();
                if (n instanceof Integer) {
                    i = (Integer) n;
                } else {
                    i = n.intValue();
                }
            } else {
                if (node.isObject()) {
                    node = node.get("value");
                    if (node != null) {
                        s = node.textValue();
                    }
                } else {
                    s = node.textValue();
                }
                if (s != null) {
                    i = Integer.parseInt(s);
                }
            }
        }
        return i;
    }

    Long getLongProperty(String propName) {
        return getLong(getProperty(propName));
    }
    
    /**
     * Follows the same rules as getInteger, using longValue and Long.parseLong.
     */
    private static Long getLong(JsonNode node) {
        Long l = null;
        if (node != null && !node.isNull()) {
            String s = null;
            if (node.isNumber()) {
                Number n = node.numberValue();
                if (n instanceof Long) {
                    l = (Long) n;
                } else {
                    l = n.longValue();
                }
            } else {
                if (node.isObject()) {
                    node = node.get("value");
                    if (node != null) {
                        s = node.textValue();
                    }
                } else {
                    s = node.textValue();
                }
                if (s != null) {
                    l = Long.parseLong(s);
                }
            }
        }
        return l;
    }

    Double getDoubleProperty(String propName) throws ParseException {
        return getDouble(getProperty(propName));
    }
    
    /**
     * Numbers convert directly, and text goes to the double formatter from iFmt, whose
     * ParseException propagates. Text containing "nfinity", such as "Infinity" or "-Infinity", is
     * never parsed.
     */
    private Double getDouble(JsonNode node) throws ParseException {
        Double d = null;
        if (node != null && !node.isNull()) {
            String s = null;
            if (node.isNumber()) {
                Number n = node.numberValue();
                if (n instanceof Double) {
                    d = (Double) n;
                } else {
                    d = n.doubleValue();
                }
            } else {
                if (node.isObject()) {
                    node = node.get("value");
                    if (node != null) {
                        s = node.textValue();
                    }
                } else {
                    s = node.textValue();
                }
                if (s != null) {
                    if (s.indexOf("nfinity") < 0) { // infinite values are returned as null
                    	Number n = iFmt.getDoubleFormatter().parse(s);
                    	if (n instanceof Double) {
                            d = (Double) n;
                        } else {
                            d = n.doubleValue();
                        }
                    }
                }
            }
        }
        return d;
    }

    Date getDateProperty(String propName) {
        return getDate(getProperty(propName));
    }
    
    Date getDateProperty(String... propNames) {
        return getDate(getProperty(propNames));
    }
    
    Date getDate(String dateFldName) {
        return getDate(getField(dateFldName));
    }
    
    /**
     * A number is taken as milliseconds since the epoch, and text or an object's text "value" goes
     * to iFmt.parseDate. Booleans, arrays and an object with a numeric "value" give null.
     */
    public Date getDate(JsonNode node) {
        Date d = null;
        if (node != null && !node.isNull()) {
            if (node.isNumber()) {
                d = new Date(node.longValue());
            } else {
                String s = null;
                if (node.isObject()) {
                    node = node.get("value");
                    if (node != null) {
                        s = node.textValue();
                    }
                } else if (node.isTextual()) {
                    s = node.textValue();
                }
                if (s != null) {
                    d = iFmt.parseDate(s);
                }
            }
        }
        return d;
    }

    String getStringField(String... fieldNames) {
        return getString(getField(fieldNames));
    }

    Date getDateField(String... fieldNames) {
        return getDate(getField(fieldNames));
    }
    
    Integer getIntegerField(String... fieldNames) {
        return getInteger(getField(fieldNames));
    }

    Double getDoubleField(String... fieldNames) throws ParseException {
        return getDouble(getField(fieldNames));
    }

    /**
     * Reads a direct child of the given node, with none of getField's fallbacks.
     */
    Double getDoubleField(JsonNode node, String fieldName) throws ParseException {
        return getDouble(node.get(fieldName));
    }
    
    
    JsonNode getObjectField(String... fieldNames) {
        return getField(fieldNames);
    }
    
    /**
     * Wraps values like getMultiValueProperty, but over top-level members. It tries the exact
     * name, then iPropPrefix + name, and does not use getField's ec_...@ table.
     */
    ArrayNode getMultiValueField(String fieldName) {
        JsonNode node = iNode.get(fieldName), node2 = null;
        if (node == null)
            node = iNode.get(iPropPrefix + fieldName);
        if (node != null && !node.isNull()) {
            if (node.isArray()) {
                return (ArrayNode) node; // trusting the server !
            } else if (node.isObject()) {
                JsonNode valueNode = node.get("value");
                if (valueNode != null && valueNode.isArray()) {
                    return (ArrayNode) valueNode;
                } else {
                    node2 = node;
                }
            } else if (node.isValueNode()) {
                node2 = node;
            }
        }
        if (node2 != null) {
           do {
                ObjectMapper objectMapper = new ObjectMapper();
                ArrayNode aNode = objectMapper.createArrayNode();
                aNode.add(node2);
                return aNode;
            } while (false); // wrap the single value node into an array
        }
        return null; // not converted into []
    }

    /**
     * Finds propName directly on the contentCreationInfo property or inside that property's
     * "value" object. "creationDate" comes back as a Date, and any other name as a String.
     */
    Object getContentCreationInfo(String propName) { // propName is the name of either the creation date or the org name
        Object o = null;
        JsonNode node = getProperty("contentCreationInfo"), node2;
        if (node != null && !node.isNull()) {
            if (node.has(propName)) {
                node = node.get(propName);
            } else {
                node2 = node.get("value");
                if (node2 != null) {
                    node = node2.get(propName);
                } else {
                    node = null;
                }
            }
            if (node != null && !node.isNull()) {
                if (sCreationDate.equals(propName)) {
                    o = getDate(node);
                } else {
                    o = getString(node);
                }
            }
        }
        return o;
    }
    
    /**
     * Has the same lookup shape over the generalIDs property and always returns text through
     * getString.
     */
    String getGeneralID(String propName) { // propName is the name
        String s = null;
        JsonNode node = getProperty("generalIDs"), node2;
        if (node != null && !node.isNull()) {
            if (node.has(propName)) {
                node = node.get(propName);
            } else {
                node2 = node.get("value");
                if (node2 != null) {
                    node = node2.get(propName);
                } else {
                    node = null;
                }
            }
            if (node != null && !node.isNull()) {
                s = getString(node);
            }
        }
        return s;
    }

}
