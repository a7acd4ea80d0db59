/*
 * Logging callbacks for errors and warnings, with an optional cause.
 */
package com.dorviza.dfs.ma;

public interface MA_ILogger
{
    void error(String msg, Throwable throwable);



    void warn(String msg, Throwable throwable);



    void warn(String msg);
}
