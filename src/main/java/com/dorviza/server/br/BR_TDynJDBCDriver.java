package com.dorviza.server.br;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps a JDBC driver loaded by another class loader (a jar of the JDBC settings), so that it can
 * be registered with DriverManager, which hands out only drivers whose class the caller's loader
 * sees. Every call goes to the wrapped driver.
 */
class BR_TDynJDBCDriver implements Driver {

	private final Driver iDriver;

	BR_TDynJDBCDriver(Driver aDriver) {
		iDriver = aDriver;
	}

	Driver getDriver() {
		return iDriver;
	}

	public boolean acceptsURL(String aUrl) throws SQLException {
		return iDriver.acceptsURL(aUrl);
	}

	public Connection connect(String aUrl, Properties aInfo) throws SQLException {
		return iDriver.connect(aUrl, aInfo);
	}

	public int getMajorVersion() {
		return iDriver.getMajorVersion();
	}

	public int getMinorVersion() {
		return iDriver.getMinorVersion();
	}

	public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) throws SQLException {
		return iDriver.getPropertyInfo(aUrl, aInfo);
	}

	public boolean jdbcCompliant() {
		return iDriver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return iDriver.getParentLogger();
	}

	@Override
	public String toString() {
		return "BR_TDynJDBCDriver(" + iDriver + ")";
	}
}
