/*
 * Turns one search-result JSON document into a CM_TCloudProduct by reading the node found under
 * _source and then ec_nio@node, and throws ParseException when the product type or a part type is
 * not supported. parse drives the whole conversion. It fills the product fields and product
 * parameters, then walks each part and each production intent inside that part, building one
 * CM_TCloudPart per intent with its parameters, status, inks and barcodes. All parts share one
 * processedSizes list, so the first part that supplies a size or substrate keeps it, while later
 * parts can overwrite the order material and the CAD node id. Ink and barcode lists arrive as JSON
 * text, are parsed with a new ObjectMapper, and each barcode is re-emitted as a small namespaced
 * XML document.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Specialises CM_TProductsParser for product nodes. It reuses the inherited createJsonParser,
 * getModificationDate, json2OrderMaterial and iFmt, and overrides only the product-name and
 * customer-node lookups.
 */
public class CM_TS2ProductsParser extends CM_TProductsParser {
	// Constants
	
	private static final String sSource = "_source";
	/**
	 * Key under _source that holds the product node. parse returns null when either this key or
	 * _source is absent.
	 */
	private static final String sNioNode = "ec_nio@node";
	/**
	 * Namespace prefixes and URIs used only by json2Barcode when writing the BarcodeParam XML
	 * element and its attributes.
	 */
	private static final String PREFIX_EGBARC = "egBarc";
	private static final String PREFIX_EG = "eg";
	private static final String EGBARC_NAMESPACE_URI = "http://ns.esko-graphics.com/barcode/1.0";
	private static final String EG_NAMESPACE_URI = "http://www.esko-graphics.com/EGschema1_0";
	
	// Supported product types
	private static final String sFoldingCartonType = "FoldingCarton";
	private static final String sCorrugatedBoxType = "CorrugatedBox";
	private static final String sLabelType = "Label";
	private static final String sGenericType = "Generic"; 
	/**
	 * The names are concatenated with no separator, and parse tests a productType with
	 * String.contains against this single string.
	 */
	private static final String sSupportedTypes = sFoldingCartonType + sLabelType + sCorrugatedBoxType + sGenericType; 
		
	/**
	 * The only part type parse accepts. Any other part type aborts the whole product with a
	 * ParseException.
	 */
	private static final String sFlatType = "Flat";

	/**
	 * Return the converter MIS id, or the node name when it is missing.
	 */
	@Override
	protected String getProductName(CM_TRSJsonParser aParser) {
		// Tries the ConverterMIS value under generalIDs first and falls back to the plain name
		// field. The result can still be null if both are missing.
		String customerName = aParser.getStringProperty("generalIDs", "ConverterMIS");
		if (customerName == null) {
			customerName = aParser.getStringField("name");
		}
		return customerName;
	}
	
	/**
	 * Flattens an attribute value to text. Array elements are joined with no separator, so
	 * ["A","B"] becomes "AB", and any other node gives its asText value.
	 */
	private String getStringAttributeValue(JsonNode aNode) {
		if (aNode.isArray()) {
			StringBuilder builder = new StringBuilder(80);
			ArrayNode array = (ArrayNode)aNode;
			
			for (int i=0; i < array.size(); i++) {
				builder.append(aNode.get(i).asText());
			}
			return builder.toString();
		}
		
		return aNode.asText();
	}
	
	/**
	 * The flag selects the parser's getProperty lookup (true) or getField lookup (false) for
	 * attributes.string.<name>. A missing value yields null instead of an empty string.
	 */
	private String getAttributeString(CM_TRSJsonParser aParser, String aName, boolean aFollowRefs) {
		JsonNode value = null;
		if (aFollowRefs) {
			 value = aParser.getProperty("attributes", "string", aName);
		}
		else {
			value = aParser.getField("attributes", "string", aName);
		}
		if (value != null) {
			return getStringAttributeValue(value);
		}
		return null;
	}
	
	/**
	 * Parse the json extracting information inside the _source json node
	 * @throws UnsupportedEncodingException 
	 */
	@Override
	public CM_TCloudProduct parse(JsonNode aJson) throws ParseException, UnsupportedEncodingException {

		// Both wrapper nodes are optional, and a missing one gives null rather than an exception,
		// so callers must handle a null product.
		JsonNode sourceNode = aJson.get(sSource);
		if (sourceNode == null) return null;
		
		JsonNode node = sourceNode.get(sNioNode);
		if (node == null) return null;
		
		// The same "AEProd-" prefix is used for the product and part parsers, while intent, ink
		// and barcode parsers are created with a null prefix.
		CM_TRSJsonParser parser = createJsonParser(node, "AEProd-");
		
		String lProductName = getProductName(parser);
		// When descriptiveName is absent the product name is reused, so the product is never built
		// with a null description unless the name is also null.
		String descriptiveName = parser.getStringProperty("descriptiveName");
		if (descriptiveName == null) {
			descriptiveName = lProductName;
		}
		
		CM_TCloudProduct product = new CM_TCloudProduct(lProductName, descriptiveName);
		
		product.setNodeID( parser.getStringField("id"));
		product.setCloudPath( parser.getStringField("path"));
		// The local id is cleared on purpose, so only the node id and path identify the product at
		// this point.
		product.setId( null);
		
		product.setLocation(getAttributeString(parser, "Location", true));
		product.setCloudModificationDate(getModificationDate(parser));
		
		// customer
		Customer customer = new Customer();
		customer.setId(parser.getStringProperty("CustomerId"));
		customer.setName(parser.getStringProperty("CustomerName"));
		
		// The customer node id comes from the first customers ref, separately from the Customer
		// object built from CustomerId and CustomerName.
		product.setCustomerNodeID(parseCustomerNodeID(parser));
		product.setCustomer(customer);
			
		// cus ref
		String customerRef = parser.getStringProperty("Cusref");
		// Cusref takes priority, and PrintBuyerReference under generalIDs is used only when Cusref
		// is missing.
		if (customerRef == null) {
			customerRef = parser.getStringProperty("generalIDs", "PrintBuyerReference");
		}
		product.setCusref(customerRef);
		
		// descr
		product.setDescr( parser.getStringProperty("description"));
		
		// categories
		product.setCategory1( getAttributeString(parser, "CustomField1", true));
		product.setCategory2( getAttributeString(parser, "CustomField2", true));
		product.setCategory3( getAttributeString(parser, "CustomField3", true));
		
		// creation Date
		product.setCreated( parser.getDateProperty("contentCreationInfo", "creationDate"));

		// location category
		product.setLocationCategory( getAttributeString(parser, "LocationCategory", true));

		// set order material (may be overwritten later)
		product.setOrderMaterial( json2OrderMaterial(parser));
		
		// This check runs after the common fields are set, so an unsupported or missing type
		// discards all that work by throwing.
		String productType = parser.getStringProperty("productType");
		if ((productType == null) || (sSupportedTypes.contains(productType) == false)) {
			throw new ParseException("Unsupported product type: " + productType, -1);
		}
		
		// isLabel later decides the "_reel" suffix on the size parameter names.
		boolean isLabel = sLabelType.equals(productType);
		
		Integer windingResult = null;
 		
 		// Label attributes
 		if (sLabelType.equals(productType)) {
 			// windingResult stays null for non-label products, so the width/height swap further
 			// down can only happen for labels.
 			windingResult = parser.getIntegerProperty("bundlingIntent", "windingResult");
 			if (windingResult != null) {
 				product.addParameter( new ProductParameter("Winding", String.valueOf(windingResult)));
 			}
 			
 			String bundlingProductType = parser.getStringProperty("bundlingIntent", "bundledObjectType");
 			// Only the exact value "Kit" adds a ProductType parameter. ProductType is blacklisted
 			// below so a string attribute of that name cannot add a second one.
 			if ("Kit".equals(bundlingProductType)) {
 				product.addParameter( new ProductParameter("ProductType", "Kit"));
 			}
 			
 		}
 		
 		// Corrugated box attributes
 		if (sCorrugatedBoxType.equals(productType)) {
 			String corrugatedBoxFlute = getAttributeString(parser, "Substrate_Flute", true);
 			// A corrugated box always gets a Substrate_Flute parameter, with an empty value when
 			// the attribute is missing.
 			if (corrugatedBoxFlute == null) {
 				corrugatedBoxFlute = "";
 			}
 			product.addParameter( new ProductParameter("Substrate_Flute", corrugatedBoxFlute));
 		}
 		
 		// add all non-standard attributes as custom parameters
 		parseParameters(parser, product, new String[] {"CustomField1", "CustomField2", "CustomField3",
 				"LocationCategory", "Substrate_Flute", "ProductType"});

 		// The product GTIN is later passed to the barcode parsing of every intent, and it replaces
 		// only the code of that intent's first barcode.
 		String productBarcode = parser.getStringProperty("GTIN");

		ArrayNode partNode = parser.getMultiValueProperty("parts");
		
		// Parameter names recorded here are added once per product. With several parts, the first
		// part that supplies a width, height, Substrate_ID or Substrate wins.
		ArrayList<String> processedSizes = new ArrayList<>();
		
		List<ProductPart> productParts = new ArrayList<>();
		if (partNode != null) {

			Iterator<JsonNode> it = partNode.elements();
			while (it.hasNext()) {
				JsonNode json = it.next();
				CM_TRSJsonParser partParser = createJsonParser(json, "AEProd-");
				
				String partType = partParser.getStringField("type");
				if (sFlatType.equals(partType) == false) {
					throw new ParseException("Unsupported part type: " + partType, -1);
				}
				
				// shapeRef part
				if ((sFoldingCartonType + sCorrugatedBoxType).contains(productType)) {
					// Only folding cartons and corrugated boxes read the CAD ref. Each non-null
					// ref overwrites the previous one, so the last part that has one wins.
					String shapeRef = partParser.getStringField("flat", "shapeIntent", "cad", "ref");
					if (shapeRef != null) {
						product.setCADNodeID(shapeRef);
					}
				}

				// dimensions
				Double dimY = partParser.getDoubleField("flat", "shapeIntent", "blankHeight");
				if (dimY != null) {
					Double dimX = partParser.getDoubleField("flat", "shapeIntent", "blankWidth");
					if (dimX != null) {
							
						// Winding values 3, 4, 7 and 8 swap the two sizes. For example, blankWidth
						// 100 and blankHeight 50 with winding 3 give ProdWidth_reel 50 and
						// ProdHeight_reel 100.
						if (windingResult != null && (windingResult == 3 || windingResult == 4 || windingResult == 7 || windingResult == 8)) {
							double dim = dimX;
							dimX = dimY;
							dimY = dim;
						}
	
						String attributeSuffix = "";
						if (isLabel) {
							attributeSuffix = "_reel";
						}
						
						// Labels store their sizes as ProdWidth_reel and ProdHeight_reel, and
						// other types use ProdWidth and ProdHeight. Each name is added at most
						// once because of processedSizes.
						if(!processedSizes.contains("ProdWidth" + attributeSuffix)) {
							product.addParameter( new ProductParameter("ProdWidth" + attributeSuffix, String.valueOf(dimX)));
							processedSizes.add("ProdWidth" + attributeSuffix);
						}
						if(!processedSizes.contains("ProdHeight" + attributeSuffix)) {
							product.addParameter( new ProductParameter("ProdHeight" + attributeSuffix, String.valueOf(dimY)));
							processedSizes.add("ProdHeight" + attributeSuffix);							
						}
					}
				}
				
				// order material
				ArrayNode mediaIntent = partParser.getMultiValueField("mediaIntent");
				// Add other material attributes with values
				if ((mediaIntent != null) && (mediaIntent.size() > 0)) {
					
					// Only the first mediaIntent entry is read, and only an Inline entry
					// contributes material data.
					String mediaSource = mediaIntent.get(0).get("type").asText();
					if (mediaSource != null && "Inline".equals(mediaSource)) {
						String materialName = null;
						String description = null;
						if (mediaIntent.get(0).get("descriptiveName") != null) { 
							materialName = mediaIntent.get(0).get("descriptiveName").asText();
						}
						if (mediaIntent.get(0).get("description") != null) {
							description = mediaIntent.get(0).get("description").asText();
						}
						
						if (materialName != null && !processedSizes.contains("Substrate_ID")) {
							product.addParameter(new ProductParameter("Substrate_ID", materialName));
							processedSizes.add("Substrate_ID");
						}
						if (description != null && !processedSizes.contains("Substrate")) {
							product.addParameter(new ProductParameter("Substrate", description));
							processedSizes.add("Substrate");
						}
						
						// update order material
						if (materialName != null && description != null) {							
							OrderMaterial orderMat = new OrderMaterial();
							orderMat.setName(materialName);
							orderMat.setDescription(description);
							product.setOrderMaterial(orderMat);
						}
					}
				}

				// Restarts for each part, so the n-th production intent of a part is paired with
				// the n-th runList entry of the same part.
				int sideIndex = 0;
				// parts
				ArrayNode runListProperty = partParser.getMultiValueField("runList");
				ArrayNode intents = partParser.getMultiValueField("productionIntents");
				if ((intents != null) && (intents.size() > 0)) {
					
					// multiple paths
					int index = 0;
					Iterator<JsonNode> itProdInt = intents.elements();
					while (itProdInt.hasNext()) {
						index += 1;
						
						json = itProdInt.next();
						CM_TRSJsonParser prodParser = createJsonParser(json, null);

						// name (descriptive name in Nexio)
						// attribute descriptiveName has side to reflect in the name
						// try to use the descriptive name.
						String name = getAttributeString(prodParser, "descriptiveName", false);
						if (name == null) {
							name = partParser.getStringField("name");
							// backward compatibility
							if (name == null) {
								// Falls back to the product's descriptiveName property when the
								// part has no name.
								name = parser.getStringProperty("descriptiveName"); 
							}
							
							// side
							String layerName = getAttributeString(parser, "MediaLayer", false);
							if (layerName != null) {
								name = name + "_" + layerName;
							}
							
							String mediaSide = prodParser.getStringField("side");
							if (mediaSide != null) {
								name = name + "_" + mediaSide;
							}
							else {
								// add index
								if (intents.size() > 1) {
									name = name + "_" + index;
								}
							}
						}
						
						// custom fields
						String[] custFields = new String[3];
						for (int i = 0; i < custFields.length; i++) {
							custFields[i] = getAttributeString(prodParser, "CustomField" + (i+1), false);
						}
						CM_TCloudPart part = new CM_TCloudPart(
								name, null, null,  
								custFields);
						
						// create one CM_TCloudPart per media side

						// Create association product part
						ProductPart productPart = new ProductPart(product, part);
						productParts.add(productPart);
						
						Part p = productPart.getPart();
						
						// intended print process
						String lIntendedPrintProcess = null;
						JsonNode intendedPrintingMethod = prodParser.getObjectField("printingParams", "intendedPrintingMethod"); 
						if (intendedPrintingMethod != null) {
							lIntendedPrintProcess = intendedPrintingMethod.asText();
							
							// The converted lower-case process name is stored only when
							// convertPDMPrintingMethod recognises the raw value.
							String lConvertedPrintProcess = convertPDMPrintingMethod(lIntendedPrintProcess);
							if (lConvertedPrintProcess != null) {
								addPartParameter(p, "IntendedPrintProcess", lConvertedPrintProcess);
							}
						}

						// Maps dotted JSON paths to part parameter names. The paths are split on
						// dots before lookup, and MaxNrSeps is added to the map only for
						// non-hybrid processes.
						Map<String, String> mappings = new HashMap<String, String>();
						mappings.put("side", "Side");
						mappings.put("printingParams.reversePrinting", "ReversePrinting");
	
						if ("Hybrid".equals(lIntendedPrintProcess)) {
							// hybrid: take the processes listed under intendedHybridPrinting
	
							JsonNode hybridProcesses = prodParser.getObjectField("printingParams", "intendedHybridPrinting"); // hybrid
	
							if (hybridProcesses != null && hybridProcesses.isArray()) {
								/*
								"printingParams": {
								 "intendedPrintingMethod": "Hybrid",
								 "maxNrSeparations": "",
								 "intendedHybridPrinting": [
									 {
										"maxNrSeparations": "*",
										"intendedPrintingMethod": "Offset"
									 },
									 {
										"maxNrSeparations": "*",
										"intendedPrintingMethod": "Flexo"
									 }
								 ]
								*/
								ArrayNode hybridProcessesArray = (ArrayNode) hybridProcesses;

								String maxNrPrmSeps = "";
								String lIntendedHybridPrinting = "";

								Iterator<JsonNode> iterHybrid = hybridProcessesArray.iterator();
								while (iterHybrid.hasNext()) {
									JsonNode hybridprocess = iterHybrid.next();
	
									// Entries missing either key are ignored and do not change the
									// accumulated values.
									if (hybridprocess.has("maxNrSeparations") &&
										hybridprocess.has("intendedPrintingMethod")) {
										String strTmpMaxNrPrmSep  = hybridprocess.get("maxNrSeparations").asText();
										String strTmptndHybrPrtng = hybridprocess.get("intendedPrintingMethod").asText();
										// An entry with an empty maxNrSeparations is appended to
										// '|'-joined lists, while an entry with a value replaces
										// both lists. Two entries with "*" for Offset then Flexo
										// leave MaxNrSeps "*" and IntendedPrintProcess "Flexo".
										if ("".equals(strTmpMaxNrPrmSep)) {
											// max number of primary separations is not specified. Use alternative '|' separated list instead
											maxNrPrmSeps = lIntendedHybridPrinting.isEmpty() ? strTmpMaxNrPrmSep : String.join("|", maxNrPrmSeps, strTmpMaxNrPrmSep);
											lIntendedHybridPrinting = lIntendedHybridPrinting.isEmpty() ? strTmptndHybrPrtng : String.join("|", lIntendedHybridPrinting, strTmptndHybrPrtng);
										} else {
											maxNrPrmSeps = strTmpMaxNrPrmSep;
											lIntendedHybridPrinting= strTmptndHybrPrtng;
										}
									}
								}
								addPartParameter(p, "IntendedPrintProcess", lIntendedHybridPrinting);
								addPartParameter(p, "MaxNrSeps", maxNrPrmSeps);
							}
						} else {
							mappings.put("printingParams.maxNrSeparations", "MaxNrSeps");
						}
						
						// collect the other parameters
						for (String path : mappings.keySet()) {
							JsonNode property = prodParser.getObjectField(path.split("\\."));
							if (property != null) {
								String value = property.asText();
								addPartParameter(p, mappings.get(path), value, true);
							}
						}
						
						// data zone
						part.setCloudDataZone("");

						// Intents beyond the end of runList get no cloud node id. A runList entry
						// whose fileRef has no ref leaves it unset as well.
						if ((runListProperty != null) && (runListProperty.size() > sideIndex)) {
	                		JsonNode runListJsonNode = runListProperty.get(sideIndex);
	                		
	                		JsonNode runListRef = runListJsonNode.get("fileRef");
	                		if (runListRef.has("ref")) {
	                			part.setCloudNodeId(runListRef.get("ref").asText());
	                		}
						}
						
						// next run list entry
						sideIndex += 1;
						
						// Status
						parsePartStatus(prodParser, part);
						
						// Other attributes
						parsePartParameters(prodParser, part, new String[] {"CustomField1", "CustomField2",
								"CustomField3", "descriptiveName", "AEPart-Inks", "AEPart-Barcodes"});
						
						// Inks
						try {
							// Ink and barcode failures are only printed, so the part stays in the
							// product without them instead of failing the whole parse.
							parsePartInks(prodParser, part);
						} catch (JsonProcessingException | ParseException e) {
							e.printStackTrace();
						}
						
						// Barcodes
						try {
							parsePartBarcodes(prodParser, part, productBarcode);
						} catch (JsonProcessingException | ParseException e) {
							e.printStackTrace();
						}
						
					}
				}

			}
			// Add the product parts
			product.setParts(productParts);
		}
		return product;
	}
	
	@Override
	protected String parseCustomerNodeID(CM_TRSJsonParser aParser) {	
		// Only the first customers entry is used, and its ref field must exist or asText would be
		// called on null.
		ArrayNode arrayJsonNodes = aParser.getMultiValueProperty("customers");
		String sBLLCustomerNodeID = null;
		if ((arrayJsonNodes != null) && (arrayJsonNodes.size() > 0)) {
			// keep only first found
			sBLLCustomerNodeID = arrayJsonNodes.get(0).get("ref").asText();
		}
		return sBLLCustomerNodeID;
	}
	
	private void parsePartBarcodes(CM_TRSJsonParser aParser, CM_TCloudPart aPart, String aProductBarcode) throws ParseException, JsonMappingException, JsonProcessingException {
		// The direct field takes priority, and the string attribute of the same name is the
		// fallback when the field is missing or blank.
		String barcodesJson = aParser.getStringField("AEProd-Barcodes");
		if (barcodesJson == null || barcodesJson.isBlank()) {
			barcodesJson = getAttributeString(aParser, "AEProd-Barcodes", false);
		}
    	if (barcodesJson != null && !barcodesJson.isBlank()) {

			JsonNode json = new ObjectMapper().readTree(barcodesJson);
			if (json != null && json.isArray()) {

				ArrayNode array = (ArrayNode) json;
				// The GTIN is handed to the first barcode only and then cleared, so later barcodes
				// keep their own code values.
				String productBarcode = aProductBarcode;
				if (array != null) {               	
					Iterator<JsonNode> it = array.elements();
					while (it.hasNext()) {
						JsonNode node = it.next();
						CM_TBarcode barcode = json2Barcode(node, productBarcode);
						aPart.addBarcode(barcode);
						productBarcode = null;	// first one only
					}
				}
			}
		}
	}
	    
	private void parsePartInks(CM_TRSJsonParser aParser, CM_TCloudPart aPart) throws ParseException, JsonMappingException, JsonProcessingException {
    	// Same lookup order as barcodes: a non-blank direct field first, then the string
    	// attribute.
    	String inksJson = aParser.getStringField("AEProd-Inks");
    	if (inksJson == null || inksJson.isBlank()) {
    		inksJson = getAttributeString(aParser, "AEProd-Inks", false);
    	}
		if (inksJson != null && !inksJson.isBlank()) {

			JsonNode json = new ObjectMapper().readTree(inksJson);
			if (json != null && json.isArray()) {

				ArrayNode array = (ArrayNode) json;
				if (array != null) {
					// Inks: put the default Ink in the specific array with the other ones
					List<PartInk> partInks = new ArrayList<>(array.size() + 1);

					Iterator<JsonNode> it = array.elements();
					while (it.hasNext()) {
						JsonNode node = it.next();
						PartInk ink = json2Ink(node);
						
						// An entry with colour name "All" becomes the part's default screening
						// settings instead of an ink. If several exist, the last one wins.
						if ("All".equals(ink.getColorName())) {
							// default color section.
							aPart.setDefaultInkSettings(new DefaultInkSettings(
									ink.getColorBook(),
									ink.getAngle(),
									ink.getFrequency(),
									ink.getSpotFunction()
									));
						}
						else {
							// named color section
							partInks.add(ink);
						}
					}
					
					// The ink list is replaced even when it is empty, for example when the array
					// held only an "All" entry.
					aPart.setInks( partInks);
				}
			}
		}
	}
	
	private void parsePartParameters(CM_TRSJsonParser aParser, CM_TCloudPart aPart, String[] aBlacklist) {
		// Copies every string attribute of the intent to the part except the blacklisted keys.
		// Through the checked add, a name already present keeps its first value.
		JsonNode json = aParser.getObjectField("attributes");
		if (json != null) {
			if (json.has("string")) {
				// string type attributes			
				Iterator<Map.Entry<String, JsonNode>> it = json.get("string").fields();
				while (it.hasNext()) {
					Map.Entry<String, JsonNode> entry = it.next();
					
					// check that it's not blacklisted
					String key = entry.getKey();
					boolean isBlacklisted = false;
					for (int i=0; i < aBlacklist.length; i++) {
						if (key.equals(aBlacklist[i])) {
							isBlacklisted = true;
							break;
						}
					}
					
					if (!isBlacklisted) {
						addJsonPartParameter(aPart, entry);
					}
				}
			}
		}
	}
	
	/**
	 * Get the part status
	 * @throws ParseException 
	 */
	private void parsePartStatus(CM_TRSJsonParser aParser, CM_TCloudPart aPart) throws ParseException {
		
		// Build status object
		String status = aParser.getStringField("status", "status");
		
		// Only the last statusLog element is read, so the log is assumed to be in chronological
		// order.
		JsonNode statusLog = aParser.getObjectField("statusLog");
		
		String user = null;
		String comment = null;
		Date ts = null;
		
		if (statusLog != null && statusLog.isArray()) {
			// get the latest status entry from the statusLog array
			if (statusLog.size() > 0) {

				ArrayNode jsonNodes = (ArrayNode) statusLog;
				JsonNode node = jsonNodes.get(jsonNodes.size() - 1);
				
				user = aParser.getString(node.get("authorName"));
				comment = aParser.getString(node.get("authorComment"));
				
				ts = aParser.getDate(node.get("dateTime"));				
			}
		}
		
		// No status object is created when status, author and comment are all absent, even if a
		// timestamp exists. In that case the part's status is cleared to null.
		if (status == null && user == null && comment == null) {
			aPart.setStatus(null);
		}
		else {
			P_TStatus bllStatus = new P_TStatus(status, user, comment);
			// Without a dateTime the P_TStatus keeps whatever creation date its constructor gives
			// it.
			if (ts != null) {
				bllStatus.setCreationDate(ts);
			}
			aPart.setStatus(bllStatus);
		}
	}
	
	/**
	 * Get the product string attributes not blacklisted and
	 * add them to the product.
	 */
	private void parseParameters(CM_TRSJsonParser aParser, CM_TCloudProduct aProduct, String[] aBlacklist) {
		
		// Reads attributes.string through getProperty, and returns with no change when it is
		// missing.
		JsonNode json = aParser.getProperty("attributes", "string");
		if (json == null) {
			// no string type attributes
			return;
		}

		// string type attributes			
		Iterator<Map.Entry<String, JsonNode>> it = json.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			
			// check that it's not blacklisted
			String key = entry.getKey();
			boolean isBlacklisted = false;
			// Linear scan of the blacklist. Key matching is exact and case-sensitive.
			for (int i=0; i < aBlacklist.length; i++) {
				if (key.equals(aBlacklist[i])) {
					isBlacklisted = true;
					break;
				}
			}
			
			if (!isBlacklisted) {
				ProductParameter param = json2ProductParameter(entry);
				// create the new parameter
				aProduct.addParameter(param);
			}
		}
	}
	
	/**
	 * Arrays are flattened by getStringAttributeValue, so a multi-valued attribute becomes one
	 * concatenated value.
	 */
	private ProductParameter json2ProductParameter(Map.Entry<String, JsonNode> aEntry) {
		String name = aEntry.getKey();
		String value = getStringAttributeValue(aEntry.getValue());

		return new ProductParameter(name, value);
	}
	
	/**
	 * Map the ink fields of the json node to a part ink.
	 * 
	 * @throws ParseException 
	 */
	private PartInk json2Ink(JsonNode aJson) throws ParseException {
		// The parser has no prefix, and field names are read exactly as they appear in the ink
		// JSON.
		CM_TRSJsonParser inkParser = createJsonParser(aJson, null);
		
		String name = inkParser.getStringField("ColorName");
		String book = inkParser.getStringField("ColorBook");
		String number = inkParser.getStringField("ColorBookEntry");
		
		// Constructor argument order is name, book entry, book, which differs from the order the
		// fields are read.
		PartInk ink = new PartInk(name, number, book);

		ink.setColorType( inkParser.getStringField("ColorType"));
		ink.setColorsRGB( json2rgb(inkParser));
		ink.setColorsCMYK( json2cmyk(inkParser));
		ink.setScreeningType(inkParser.getStringField("ScreeningType"));
		ink.setScreeningFamily( inkParser.getStringField("ScreeningFamily"));
		ink.setSpotFunction( inkParser.getStringField("SpotFunction"));
		ink.setAngle( inkParser.getDoubleField("Angle"));
		ink.setFrequency( inkParser.getDoubleField("Frequency"));
		ink.setPrintingMethod(inkParser.getStringField("PrintingMethod"));

		return ink;
	}
	
	private String json2rgb(CM_TRSJsonParser aParser) throws ParseException {
		// The dotted names are passed as one field name, not split into a path.
		Double r = aParser.getDoubleField("ColorsRGB.ec_f@R");
		Double g = aParser.getDoubleField("ColorsRGB.ec_f@G");
		Double b = aParser.getDoubleField("ColorsRGB.ec_f@B");
		
		Double[] values = new Double[] { r, g, b };
		
		// null values are not allowed. Set it to zero.
		boolean allZeros = true;
		for (int i=0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = 0.0;
			}
			else {
				allZeros = false;
			}
		}
		
		if (allZeros) {
			return null;
		}
		
		// Numbers are formatted by the inherited double formatter and separated by single spaces.
		NumberFormat format = this.iFmt.getDoubleFormatter();
		StringBuilder builder = new StringBuilder(64);
		
		builder.append( format.format(values[0]));
		builder.append(" ");	// use a blank to separate the numbers...
		builder.append( format.format(values[1]));
		builder.append(" ");
		builder.append( format.format(values[2]));

		return builder.toString();
	}
	
	private String json2cmyk(CM_TRSJsonParser aParser) throws ParseException {
		Double c = aParser.getDoubleField("ColorsCMYK.ec_f@C");
		Double m = aParser.getDoubleField("ColorsCMYK.ec_f@M");
		Double y = aParser.getDoubleField("ColorsCMYK.ec_f@Y");
		Double k = aParser.getDoubleField("ColorsCMYK.ec_f@K");
		
		// Same rule as json2rgb over four channels: null only when C, M, Y and K are all absent,
		// otherwise missing ones print as zero.
		Double[] values = new Double[] { c, m, y, k };
		
		// null values are not allowed. Set it to zero.
		boolean allZeros = true;
		for (int i=0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = 0.0;
			}
			else {
				allZeros = false;
			}
		}
		
		if (allZeros) {
			return null;
		}

		NumberFormat format = this.iFmt.getDoubleFormatter();
		StringBuilder builder = new StringBuilder(64);
		
		builder.append( format.format(values[0]));
		builder.append(" ");	// use a blank to separate the numbers...
		builder.append( format.format(values[1]));
		builder.append(" ");
		builder.append( format.format(values[2]));
		builder.append(" ");
		builder.append( format.format(values[3]));

		return builder.toString();
	}
	
	/**
	 * Builds one eg:BarcodeParam element whose attributes, all in the barcode namespace, are
	 * written only when the source field is present.
	 */
	private CM_TBarcode json2Barcode(JsonNode aJson, String aProductBarcode) throws ParseException {
		CM_TBarcode barcode = new CM_TBarcode();
		CM_TRSJsonParser barcodeParser = createJsonParser(aJson, null);
		
		StringWriter xmlString = new StringWriter();
		XMLStreamWriter writer = null;
		try {
			writer = XMLOutputFactory.newFactory().createXMLStreamWriter(xmlString);

			writer.writeStartDocument();
			// The element is started before the namespaces are declared, as StAX requires
			// namespace declarations right after writeStartElement.
			writer.writeStartElement(PREFIX_EG, "BarcodeParam", EG_NAMESPACE_URI);

			writer.writeNamespace(PREFIX_EG, EG_NAMESPACE_URI);
			writer.writeNamespace(PREFIX_EGBARC, EGBARC_NAMESPACE_URI);

			String type = barcodeParser.getStringField("type");
			if (type != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Type", type);
			}
			String symbolType = barcodeParser.getStringField("subType");
			if (symbolType != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "SymbolType", symbolType);
			}
			// A non-null product GTIN replaces the barcode's own code field.
			String code1 = (aProductBarcode == null) ? barcodeParser.getStringField("code") : aProductBarcode;
			if (code1 != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Code", code1);
			}
			
			String compositeCode = barcodeParser.getStringField("compositeCode");
			if (compositeCode != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Code2", compositeCode);
			}

			Double resolution = barcodeParser.getDoubleField("resolution");
			if (resolution != null) {
				// The resolution is multiplied by 25.4 before writing, so a resolution of 2 is
				// written as 50.8.
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Resolution", Double.toString(resolution * 25.4));
			}
			
			Double barWidthReduction = barcodeParser.getDoubleField("barWidthReduction");
			if (barWidthReduction != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "BarWidthReduction", barWidthReduction.toString());
			}
			
			Double deviceCompensation = barcodeParser.getDoubleField("deviceCompensation");
			if (deviceCompensation != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "DeviceCompensation", deviceCompensation.toString());
			}
			
			Double Narrow = barcodeParser.getDoubleField("narrowBar");
			if (Narrow != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Narrow", Narrow.toString());
			}
			
			Double magnification = barcodeParser.getDoubleField("magnification");
			if (magnification != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Magnification", magnification.toString());
			}

			Double ratio = barcodeParser.getDoubleField("ratio");
			if (ratio != null) {
				writer.writeAttribute(PREFIX_EGBARC, EGBARC_NAMESPACE_URI, "Ratio", ratio.toString());
			}

			writer.writeEndElement();
			writer.writeEndDocument();

			// The XML text is stored only after the document is fully written.
			barcode.setValue(xmlString.toString());
		} catch (XMLStreamException e) {
			// Stream errors become an unchecked exception, which the catch around
			// parsePartBarcodes in parse does not catch.
			throw new RuntimeException("Failed to serialize barcode xml", e);
		} finally {
			try {
				if (writer != null) {
					// Closing the writer does not close the underlying StringWriter, and close
					// errors are ignored, so the value already set is kept.
					writer.close();
				}
			} catch (XMLStreamException e) {
				// ignore
			}
		}

		return barcode;
	}
	
	private void addPartParameter(Part aPart, String aKey, String aValue) {

	   // Always uses the duplicate check, so the first value stored under a name wins.
	   addPartParameter(aPart, aKey, aValue, true);
	}
	
	// just in case we want to make sure the attribute is not already set
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private void addPartParameter(Part aPart, String aKey, String aValue, boolean aActiveCheck) {
      // With the check, the part's existing parameters are scanned by exact name and a duplicate
      // is dropped. Without it, the parameter is always added.
      if (aActiveCheck) {
          boolean available = false;
          
          // The double cast through the raw Set adapts the element type returned by getParameters,
          // whose declared type this code does not rely on.
          Set<PartParameter> paramSet = (Set<PartParameter>) (Set) aPart.getParameters();
          for (PartParameter p : paramSet) {
             if (aKey.equals(p.getName())) {
                // already set
                available = true;
                break;

             }
          }
          if (!available) {
             PartParameter param = new PartParameter(aKey, aValue);
             aPart.addParameter(param);
          }
    	} else 
    	{
            PartParameter param = new PartParameter(aKey, aValue);
            aPart.addParameter(param);
    	}
    }
	
    /**
     * Attribute arrays are flattened before adding, and existing names are not overwritten.
     */
    private void addJsonPartParameter(Part aPart, Map.Entry<String, JsonNode> aEntry) {
    	String name = aEntry.getKey();
    	String value = getStringAttributeValue(aEntry.getValue());
    	addPartParameter(aPart, name, value);
    }
    
    /**
     * The two arrays are parallel, each with 11 entries. Matching is case-insensitive, so
     * "flexography" or "FLEXOGRAPHY" returns "flexo", and unknown values return null.
     */
    private String convertPDMPrintingMethod(String pPrintingMethod) {
    	String[] enTmp = {"OffsetLithography", "Rotogravure", "Flexography", "LetterPress", "ScreenPrinting", "InkJet", "Electrophotography", "ThermalTransfer", "ElectroInk", "Digital", "Hybrid" }; 
    	String[] ceTmp = {"offset", "rotogravure", "flexo", "letterpress", "screen", "inkjet", "electrophotography", "thermaltransfer", "electroInk", "digital", "hybrid" }; 

    	for (int i=0; i<enTmp.length; i++) {
    		if (enTmp[i].toUpperCase().equals(pPrintingMethod.toUpperCase())) {
    			return ceTmp[i];
    		}
    	}
    	
    	return null;
    }
}
