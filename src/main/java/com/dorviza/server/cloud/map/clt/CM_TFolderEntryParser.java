/*
 * Builds a CM_TFolderEntry from a JSON node and decides whether the entry is a folder.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;

public class CM_TFolderEntryParser extends CM_TObjParser<CM_TFolderEntry> {
	private CM_TRSJsonParser createJsonParser(JsonNode aNode) {
		return new CM_TRSJsonParser(aNode, "@", iFmt);
	}

	@Override
	public CM_TFolderEntry parse(JsonNode aFolderData) throws ParseException, UnsupportedEncodingException {
		CM_TRSJsonParser jP = createJsonParser(aFolderData);

		CM_TFolderEntry fE = new CM_TFolderEntry();

		// The common repository fields are set before the type and file fields.
		fE.initialize(jP);

		String type = jP.getStringProperty("type");
		// The "type" property must equal "FOLDER" exactly; otherwise any "aspects" element equal
		// to it, ignoring case, also marks a folder, and the search stops at the first match.
		if (!CM_TFolderEntry.sFolder.equals(type)) {
			ArrayNode aspects = jP.getMultiValueProperty("aspects");
			if (aspects != null) {
				Iterator<JsonNode> aspI = aspects.elements();
				while (aspI.hasNext()) {
					if (CM_TFolderEntry.sFolder.equalsIgnoreCase(aspI.next().asText())) {
						type = CM_TFolderEntry.sFolder;
						break;
					}
				}
			}
		}
		fE.setType(type);
		fE.setLocation(jP.getStringProperty("Location"));
		fE.setOperator(jP.getStringProperty("Operator"));
		fE.setFileType(jP.getStringProperty("FileType"));
		// The size comes from the "contentLength-S3-content" property; a null result is stored as
		// -1 by setFileSize.
		fE.setFileSize(jP.getLongProperty("contentLength-S3-content"));
		fE.setFileModificationDate(jP.getDateProperty("@latestContentModificationDate"));

		return fE;
	}

}
