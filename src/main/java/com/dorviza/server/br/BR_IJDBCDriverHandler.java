package com.dorviza.server.br;

/**
 * Handed to a plug-in through BR_IBRPlugin.setJDBCDriverHandler: what loads its JDBC drivers.
 */
public interface BR_IJDBCDriverHandler {
}
