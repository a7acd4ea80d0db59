package com.ralletor.bg.core.server.merger;

/**
 * GetLogLevel lets a caller skip building a message the logger would not print.
 */
public interface MRG_ILogger
{
   /**
    * log a string. always use print, not println.
    * @param pLevel
    * @param pMessage
    */
   public void Log(int pLevel, 
		   String pMessage);
   /**
    * log a string. always use print, not println.
    * @param pLevel
    * @param pMessage
    * @param pHeader
    */
   public void Log(int pLevel, 
		   String pMessage,
		   String pHeader);
   /**
    * for exceptions
    */
   public void Log(Exception pException);
   /**
    * check whether the logger can log the level
    */
   public int GetLogLevel();

}
