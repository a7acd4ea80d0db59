/*
 * Builds a CM_TCloudJob from a JSON job node in one of two layouts. The layout is chosen by
 * whether a "jobId" property is present. Both layouts copy scalar properties through a
 * CM_TRSJsonParser and turn the "Parameters" and "Inks" arrays into wrapper objects with the same
 * converters. Only the layout with "jobId" adds fallbacks for node and customer ids, product ids
 * and barcode parameters. Every parser it creates shares the inherited formatter iFmt, and a new
 * CM_TRSJsonParser is made for each nested entry.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.elm.job.J_TBarcodeWrapper;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;

public class CM_TCloudJobParser extends CM_TObjParser<CM_TCloudJob> {
	/**
	 * Every parser in this class, for the job and for each nested parameter or ink entry, is built
	 * with the same "AEJob-" prefix and the inherited iFmt, so nested values are read the same way
	 * as job values.
	 */
	private CM_TRSJsonParser createRSJsonParser(JsonNode aNode) {
		return new CM_TRSJsonParser(aNode, "AEJob-", iFmt);
	}

	@Override
	public CM_TCloudJob parse(JsonNode aJobData) throws Exception {
		CM_TRSJsonParser p = createRSJsonParser(aJobData);

		// A job without "jobId" is read with the older property names ("OrderId", "Name", ...);
		// any non-null "jobId" selects the newer layout, which takes the order id from "jobId"
		// itself.
		if (p.getStringProperty("jobId") == null) {
			return parseV0(p, aJobData);
		} else {
			return parseV1(p, aJobData);
		}
	}

	private CM_TCloudJob parseV1(CM_TRSJsonParser aJsonCloudJob, JsonNode aJobData) throws Exception {
		CM_TCloudJob job = new CM_TCloudJob();

		job.setCloudML(aJsonCloudJob.getStringProperty("Location"));
		// The cloud id prefers "nodeId" and only falls back to "id" when "nodeId" is absent.
		String ci = aJsonCloudJob.getStringProperty("nodeId");
		if (ci == null) {
			ci = aJsonCloudJob.getStringProperty("id");
		}
		job.setCloudId(ci);
		job.setCloudBy(aJsonCloudJob.getStringProperty("Operator"));
		job.setCloudCL(aJsonCloudJob.getMultiValueStringProperty("Invited"));
		job.setCustomer(aJsonCloudJob.getStringProperty("CustomerId"));
		job.setCustomerName(aJsonCloudJob.getStringProperty("CustomerName"));
		String ci2 = aJsonCloudJob.getStringProperty("CustomerNodeId");
		// Without "CustomerNodeId", the "ref" of the first "customers" entry is used; that entry
		// is cast to ObjectNode, so it must be a JSON object, and later entries are ignored.
		if (ci2 == null) {
			ArrayNode cA = aJsonCloudJob.getMultiValueProperty("customers");
			if (cA != null && cA.size() > 0) {
				ObjectNode on = (ObjectNode) cA.get(0);
				JsonNode jt = on.get("ref");
				if (jt != null) {
					// textValue gives null when "ref" is not a JSON string, so the customer node
					// id then stays null.
					ci2 = jt.textValue();
				}
			}
		}
		job.setCustomerNodeId(ci2);
		// product ids are in "products"
		ArrayNode pA = aJsonCloudJob.getMultiValueProperty("products");
		if (pA != null && pA.size() > 0) {
			for (int i = 0; i < pA.size(); i++) {
				JsonNode pI = pA.get(i);
				JsonNode pIdNode = null;
				// Each product entry contributes "id" if present, otherwise "ref"; entries with
				// neither are skipped, and a non-string id adds null through textValue.
				if (pI.has("id")) {
					pIdNode = pI.get("id");
				} else if (pI.has("ref")) {
					pIdNode = pI.get("ref");
				}
				if (pIdNode != null) {
					job.addProductId(pIdNode.textValue());
				}
			}
		}
		job.setScore(getScorePct(aJsonCloudJob));
		job.setCloudSync(getModificationDate(aJsonCloudJob));
		job.setPath(getFullPath(aJsonCloudJob));
		// One creation date fills both the cloud-at and archived fields.
		Date crDate = getCreationDate(aJsonCloudJob);
		job.setCloudAt(crDate);
		job.setArchived(crDate);
		// The creation date here comes from the parser's content creation date, not from a
		// "CreationDate" property as in parseV0.
		job.setCreationDate(aJsonCloudJob.getContentCreationDate());
		job.setMIS(aJsonCloudJob.getStringProperty("MISId"));
		job.setOrderId(aJsonCloudJob.getStringProperty("jobId"));
		job.setSubOrderId(aJsonCloudJob.getStringProperty("jobPartId"));
		job.setName(aJsonCloudJob.getStringProperty("name"));
		job.setDescriptiveName(aJsonCloudJob.getStringProperty("descriptiveName"));
		job.setDescription(aJsonCloudJob.getStringProperty("description"));
		job.setDueDate(aJsonCloudJob.getDateProperty("dueDate"));
		// Customer reference and project id are read through getGeneralID here, while parseV0
		// reads them as plain string properties.
		job.setCustomerRef(aJsonCloudJob.getGeneralID("PrintBuyerReference"));
		job.setProjectId(aJsonCloudJob.getGeneralID("Project"));
		job.setJobType(aJsonCloudJob.getStringProperty("JobType"));
		job.setJID(aJsonCloudJob.getStringProperty("JID"));
		job.setCSR(aJsonCloudJob.getStringProperty("CSR"));
		job.setCSREMail(aJsonCloudJob.getStringProperty("CSREMail"));
		job.setCategory(aJsonCloudJob.getStringProperty("Category"));
		job.setCategory2(aJsonCloudJob.getStringProperty("Category2"));
		job.setCategory3(aJsonCloudJob.getStringProperty("Category3"));
		job.setCategory4(aJsonCloudJob.getStringProperty("Category4"));
		job.setCategory5(aJsonCloudJob.getStringProperty("Category5"));
		job.setCategory6(aJsonCloudJob.getStringProperty("Category6"));
		job.setCategory7(aJsonCloudJob.getStringProperty("Category7"));
		job.setLocationCategory(aJsonCloudJob.getStringProperty("LocationCategory"));
		job.setScopeMode(aJsonCloudJob.getStringProperty("ScopeMode"));
		job.setActor(aJsonCloudJob.getStringProperty("Actor"));
		job.setActorDate(aJsonCloudJob.getDateProperty("ActorDate"));
		ArrayNode par = aJsonCloudJob.getMultiValueProperty("Parameters");
		if (par != null) {
			Iterator<JsonNode> jpI = par.elements();
			while (jpI.hasNext()) {
				job.addJobParameter(Json2JobParameterV1(jpI.next()));
			}
		}
		ArrayNode inks = aJsonCloudJob.getMultiValueProperty("Inks");
		if (inks != null) {
			Iterator<JsonNode> inkI = inks.elements();
			while (inkI.hasNext()) {
				job.addJobInk(Json2InkV1(inkI.next()));
			}
		}
		// isS2 is asked only after all fields above are set, so whatever it reads from the job is
		// already filled; moving this block earlier could change which jobs get barcode
		// parameters.
		if (job.isS2()) {
			// the Job-Barcodes are propagated as job parameters
			ArrayNode barcodes = aJsonCloudJob.getMultiValueProperty("Job-Barcodes");
			if (barcodes != null) {
				Iterator<JsonNode> barI = barcodes.elements();
				CM_TBarcodeConverter bcConv = new CM_TBarcodeConverter();
				while (barI.hasNext()) {
					J_TBarcodeWrapper barW = bcConv.Json2BarcodeV1(barI.next());
					// Barcodes the converter returns as null are skipped instead of being added as
					// parameters.
					if (barW != null) {
						job.addBarcodeAsJobParameter(barW);
					}
				}
			}
		}

		return job;
	}

	/**
	 * Parameters in the newer layout have the same shape as in the older one, so this only
	 * delegates; a change to the V0 converter changes both layouts.
	 */
	private J_TJobParamWrapper Json2JobParameterV1(JsonNode aJob) throws Exception {
		return Json2JobParameterV0(aJob);
	}

	private J_TInkWrapper Json2InkV1(JsonNode aInk) throws Exception {
		return Json2InkV0(aInk);
	}

	/**
	 * The older layout has no fallbacks and reads no products, barcodes or archived date; those
	 * fields keep their defaults from the CM_TCloudJob constructor.
	 */
	private CM_TCloudJob parseV0(CM_TRSJsonParser aJsonCloudJob, JsonNode aJobData) throws Exception {
		CM_TCloudJob job = new CM_TCloudJob();

		job.setCloudML(aJsonCloudJob.getStringProperty("Location"));
		job.setCloudId(aJsonCloudJob.getStringProperty("nodeId"));
		job.setCloudBy(aJsonCloudJob.getStringProperty("Operator"));
		job.setCloudCL(aJsonCloudJob.getMultiValueStringProperty("Invited"));
		job.setCustomer(aJsonCloudJob.getStringProperty("CustomerId"));
		job.setCustomerName(aJsonCloudJob.getStringProperty("CustomerName"));
		job.setCustomerNodeId(aJsonCloudJob.getStringProperty("CustomerNodeId"));
		job.setScore(getScorePct(aJsonCloudJob));
		job.setCloudSync(getModificationDate(aJsonCloudJob));
		job.setCloudAt(getCreationDate(aJsonCloudJob));
		job.setPath(getFullPath(aJsonCloudJob));
		job.setJID(aJsonCloudJob.getStringProperty("JID"));
		job.setOrderId(aJsonCloudJob.getStringProperty("OrderId"));
		job.setSubOrderId(aJsonCloudJob.getStringProperty("SubOrderId"));
		job.setName(aJsonCloudJob.getStringProperty("Name"));
		job.setDescription(aJsonCloudJob.getStringProperty("Description"));
		job.setCreationDate(aJsonCloudJob.getDateProperty("CreationDate"));
		job.setDueDate(aJsonCloudJob.getDateProperty("DueDate"));
		job.setCustomerRef(aJsonCloudJob.getStringProperty("CustomerRef"));
		job.setCSR(aJsonCloudJob.getStringProperty("CSR"));
		job.setCSREMail(aJsonCloudJob.getStringProperty("CSREMail"));
		job.setCategory(aJsonCloudJob.getStringProperty("Category"));
		job.setCategory2(aJsonCloudJob.getStringProperty("Category2"));
		job.setCategory3(aJsonCloudJob.getStringProperty("Category3"));
		job.setCategory4(aJsonCloudJob.getStringProperty("Category4"));
		job.setCategory5(aJsonCloudJob.getStringProperty("Category5"));
		job.setCategory6(aJsonCloudJob.getStringProperty("Category6"));
		job.setCategory7(aJsonCloudJob.getStringProperty("Category7"));
		job.setProjectId(aJsonCloudJob.getStringProperty("ProjectId"));
		job.setScopeMode(aJsonCloudJob.getStringProperty("ScopeMode"));
		ArrayNode pA = aJsonCloudJob.getMultiValueProperty("Parameters");
		if (pA != null) {
			Iterator<JsonNode> jpI = pA.elements();
			while (jpI.hasNext()) {
				job.addJobParameter(Json2JobParameterV0(jpI.next()));
			}
		}
		ArrayNode inks = aJsonCloudJob.getMultiValueProperty("Inks");
		if (inks != null) {
			Iterator<JsonNode> inkI = inks.elements();
			while (inkI.hasNext()) {
				job.addJobInk(Json2InkV0(inkI.next()));
			}
		}

		return job;
	}

	private J_TJobParamWrapper Json2JobParameterV0(JsonNode aJPar) throws Exception {
		// Each parameter entry gets its own parser over that entry, and its fields are read with
		// getStringField and getDateField rather than the property getters used for the job.
		CM_TRSJsonParser p = createRSJsonParser(aJPar);
		J_TJobParamWrapper jpw = new J_TJobParamWrapper();

		jpw.setName(p.getStringField("Name"));
		jpw.setValue(p.getStringField("Value"));
		jpw.setType(p.getStringField("Type"));
		jpw.setTaskName(p.getStringField("TaskName"));
		jpw.setCreated(p.getDateField("Created"));

		return jpw;
	}

	private J_TInkWrapper Json2InkV0(JsonNode aInk) throws Exception {
		CM_TRSJsonParser p = createRSJsonParser(aInk);
		J_TInkWrapper iw = new J_TInkWrapper();

		iw.setColorName(p.getStringField("ColorName"));
		iw.setColorBook(p.getStringField("ColorBook"));
		iw.setColorBookEntry(p.getStringField("ColorBookEntry"));
		iw.setColorType(p.getStringField("ColorType"));

		// The RGB object is fetched first but is only turned into a string after the scalar
		// fields; if "ColorsRGB" is absent, setColorsRGB is never called.
		JsonNode rgb = p.getObjectField("ColorsRGB");
		iw.setColorsCMYK(p.getStringField("ColorsCMYK"));
		iw.setScreeningType(p.getStringField("ScreeningType"));
		iw.setScreeningFamily(p.getStringField("ScreeningFamily"));
		iw.setSpotFunction(p.getStringField("SpotFunction"));
		iw.setPrintingMethod(p.getStringField("PrintingMethod"));

		// A missing angle or frequency clears the value on the wrapper instead of leaving it unset
		// or storing 0.
		Double tmp = p.getDoubleField("Angle");
		if (tmp != null) {
			iw.setAngle(tmp.doubleValue());
		} else {
			iw.clearAngle();
		}
		tmp = p.getDoubleField("Frequency");
		if (tmp != null) {
			iw.setFrequency(tmp.doubleValue());
		} else {
			iw.clearFrequency();
		}
		if (rgb != null) {
			Double[] rgbVal = new Double[3];
			rgbVal[0] = p.getDoubleField(rgb, "R");
			rgbVal[1] = p.getDoubleField(rgb, "G");
			rgbVal[2] = p.getDoubleField(rgb, "B");
			// Missing components default to 0.0 so that the string always has three values.
			for (int i = 0; i < rgbVal.length; ++i) {
				if (rgbVal[i] == null) {
					rgbVal[i] = 0.0;
				}
			}
			// The values are formatted with iFmt's double formatter and joined by single spaces;
			// for example R 1, no G and B 0.5 give the formatted values of 1, 0.0 and 0.5 in that
			// order.
			NumberFormat df = iFmt.getDoubleFormatter();
			StringBuffer sb = new StringBuffer(64);
			sb.append(df.format(rgbVal[0]));
			sb.append(" ");
			sb.append(df.format(rgbVal[1]));
			sb.append(" ");
			sb.append(df.format(rgbVal[2]));
			iw.setColorsRGB(sb.toString());
		}
		return iw;
	}

}
