package com.ralletor.bg.core.server.gen.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps a JDBC driver that was loaded through a class loader of its own (the driver jars named
 * in the database configuration). DriverManager only hands out drivers whose class the caller's
 * class loader can see, so DB_TDB registers such a driver inside this wrapper, which every
 * caller can see. Each call is passed on to the wrapped driver; getDriver gives it back, for
 * example to reach its class loader.
 */
public class DB_TDynJDBCDriver implements Driver {

  private final Driver iDriver;

  public DB_TDynJDBCDriver(Driver aDriver) {
    if (aDriver == null) {
      throw new IllegalArgumentException("null driver");
    }
    iDriver = aDriver;
  }

  /**
   * @return the wrapped driver
   */
  public Driver getDriver() {
    return iDriver;
  }

  public Connection connect(String aUrl, Properties aInfo) throws SQLException {
    return iDriver.connect(aUrl, aInfo);
  }

  public boolean acceptsURL(String aUrl) throws SQLException {
    return iDriver.acceptsURL(aUrl);
  }

  public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) throws SQLException {
    return iDriver.getPropertyInfo(aUrl, aInfo);
  }

  public int getMajorVersion() {
    return iDriver.getMajorVersion();
  }

  public int getMinorVersion() {
    return iDriver.getMinorVersion();
  }

  public boolean jdbcCompliant() {
    return iDriver.jdbcCompliant();
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return iDriver.getParentLogger();
  }

  public String toString() {
    return "DB_TDynJDBCDriver[" + iDriver.getClass().getName() + "]";
  }
}
