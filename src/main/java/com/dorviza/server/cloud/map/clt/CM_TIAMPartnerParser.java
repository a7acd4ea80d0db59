/*
 * Builds a CM_TIAMPartner from one JSON node. It reads the top-level partner properties and common
 * entry data through a CM_TRSJsonParser, and scales the score by the base class's maximum score.
 * It maps optional address subfields and takes at most five additional infos and at most three
 * contacts.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

public class CM_TIAMPartnerParser extends CM_TObjParser<CM_TIAMPartner> {
    /** Helpers */
    private CM_TRSJsonParser createJsonParser(JsonNode pNode) {
        // Passing the base class's shared formatter means dates and numbers are read the same way
        // by every parser instance.
        return new CM_TRSJsonParser(pNode, "@", iFmt);
    }

    /** Parser implementation */
    @Override
    public CM_TIAMPartner parse(JsonNode pNode) throws Exception {
        CM_TRSJsonParser vJsonPrsr = createJsonParser(pNode);
        CM_TIAMPartner vResult = new CM_TIAMPartner();

        vResult.initialize(vJsonPrsr);
        vResult.setId(vJsonPrsr.getStringProperty("partnerId"));
        vResult.setType(vJsonPrsr.getStringProperty("partnerType"));
        vResult.setName(vJsonPrsr.getStringProperty("partnerName"));
        vResult.setDescription(vJsonPrsr.getStringProperty("description"));
        vResult.setGroupFolder(vJsonPrsr.getStringProperty("partnerGroupFolder"));

        vResult.setScore(getScorePct(vJsonPrsr));

        JsonNode vAddrNode = vJsonPrsr.getProperty("address");
        if (vAddrNode != null) {
            JsonNode vSubNode;

            vSubNode = vAddrNode.get("street1");
            // A missing or JSON-null field becomes null. Jackson's textValue also yields null for
            // non-text values such as numbers.
            vResult.setAddrStreet1((vSubNode != null && !vSubNode.isNull()) ? vSubNode.textValue() : null);
            vSubNode = vAddrNode.get("street2");
            vResult.setAddrStreet2((vSubNode != null && !vSubNode.isNull()) ? vSubNode.textValue() : null);
            vSubNode = vAddrNode.get("postalCode");
            vResult.setAddrZip((vSubNode != null && !vSubNode.isNull()) ? vSubNode.textValue() : null);
            vSubNode = vAddrNode.get("city");
            vResult.setAddrCity((vSubNode != null && !vSubNode.isNull()) ? vSubNode.textValue() : null);
            vSubNode = vAddrNode.get("country");
            vResult.setAddrCountry((vSubNode != null && !vSubNode.isNull()) ? vSubNode.textValue() : null);
        }

        JsonNode vInfoNodes = vJsonPrsr.getProperty("additionalInfo");
        if (vInfoNodes != null && vInfoNodes.isArray()) {
            Iterator<JsonNode> vIter = vInfoNodes.elements();

            // The counter starts at -1 and is pre-incremented, so slots 0..4 are filled. The loop
            // stops after the fifth element, and any extra entries are ignored.
            int i = -1;
            while (vIter.hasNext() && (i < 4)) {
                JsonNode vNode = vIter.next();
                vResult.setInfo(++i, vNode.textValue());
            }
        }

        JsonNode vContNodes = vJsonPrsr.getProperty("contacts");
        if (vContNodes != null && vContNodes.isArray()) {
            Iterator<JsonNode> vIter = vContNodes.elements();

            int i = -1;
            while (vIter.hasNext() && (i < 2)) {
                JsonNode vNode = vIter.next();
                // The index advances before the emptiness check, so an empty contact keeps its
                // slot blank instead of shifting later contacts down. For example, [{},
                // {"name":"A"}] fills slot 1.
                i += 1;
                if (vNode.isEmpty())
                    continue;
                // path returns a missing node for an absent key, and its textValue is null, so a
                // missing name or email stores null.
                vResult.setContact(i, vNode.path("name").textValue());
                vResult.setEMail(i, vNode.path("email").textValue());
            }
        }

        return vResult;
    }
}
