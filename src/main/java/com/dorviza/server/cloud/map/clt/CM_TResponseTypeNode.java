/*
 * A repository entry with only the base fields, built by CM_TResponseTypeNodeParser.
 */
package com.dorviza.server.cloud.map.clt;

public class CM_TResponseTypeNode extends CM_TRepoEntry {
}
