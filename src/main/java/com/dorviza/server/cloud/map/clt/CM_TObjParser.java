/*
 * Base class for parsers that turn one JSON node into a T. It gives subclasses a shared date and
 * number formatter and an optional maximum score for turning raw scores into fractions. It also
 * provides protected getters that delegate to CM_TRSJsonParser. Subclasses implement parse.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

public abstract class CM_TObjParser<T> {

    /** Constructors */
    protected CM_TObjParser() {
    }

    /** Implementation */
    protected CM_TJsonDataFormatter iFmt = new CM_TJsonDataFormatter();
    protected Double iMaxScore;

    /** Supporters */
    protected void setMaxScore(Number pScore) {
        // A value within 1e-6 of zero leaves any earlier maximum in place. Null clears the
        // maximum.
        if (pScore != null && (pScore.doubleValue() < 1e-6) && (pScore.doubleValue() > -1e-6)) {
            // Ignore values too close to zero to divide by.
            return;
        }
        iMaxScore = (pScore != null)
                    ? (pScore instanceof Double)
                      ? (Double)pScore
                      : Double.valueOf(pScore.doubleValue())
                    : null;
    }

    protected Double getScorePct(CM_TRSJsonParser pSrc) throws ParseException {
        Double vResult = pSrc.getScore();
        // For example, a score of 3.0 with a maximum of 12.0 gives 0.25. Without a maximum the raw
        // score is returned, and a null score stays null.
        return (vResult != null && iMaxScore != null) ? vResult / iMaxScore : vResult;
    }

    protected Date getCreationDate(CM_TRSJsonParser pSrc) throws ParseException {
        return pSrc.getCreationDate();
    }

    protected Date getModificationDate(CM_TRSJsonParser pSrc) throws ParseException {
        return pSrc.getModificationDate();
    }

    protected String getPath(CM_TRSJsonParser pSrc) throws UnsupportedEncodingException {
        return pSrc.getPath();
    }

    protected String getFullPath(CM_TRSJsonParser pSrc) throws UnsupportedEncodingException {
        return pSrc.getFullPath();
    }

    /** Parser interface */
    public abstract T parse(JsonNode pNode) throws Exception;
}
