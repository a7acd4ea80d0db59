/*
 * Builds a CM_TEquipment from a JSON node.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

public class CM_TEquipmentParser extends CM_TObjParser<CM_TEquipment> {
	private CM_TRSJsonParser createJsonParser(JsonNode aNode) {
		return new CM_TRSJsonParser(aNode, "@", iFmt);
	}

	@Override
	public CM_TEquipment parse(JsonNode aData) throws Exception {
		// The parser is built with the "@" prefix and the inherited iFmt, the same as for folder
		// entries.
		CM_TRSJsonParser jP = createJsonParser(aData);

		CM_TEquipment equip = new CM_TEquipment();

		// The fields common to all repository entries are set before the equipment-specific
		// properties are copied one to one.
		equip.initialize(jP);

		equip.setLocation(jP.getStringProperty("location"));
		equip.setDescription(jP.getStringProperty("description"));
		equip.setEquipmentType(jP.getStringProperty("equipmentType"));
		equip.setEquipmentEmail(jP.getStringProperty("equipmentEmail"));
		equip.setEquipmentId(jP.getStringProperty("equipmentId"));
		equip.setEquipmentName(jP.getStringProperty("equipmentName"));

		return equip;
	}

}
