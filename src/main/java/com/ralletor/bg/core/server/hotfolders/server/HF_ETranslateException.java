/*
 * Plain checked exception: both constructors hand an optional message straight to Exception and
 * add no state of their own.
 */
package com.ralletor.bg.core.server.hotfolders.server;

public class HF_ETranslateException extends Exception
{
    public HF_ETranslateException()
    {
        super();
    }


    public HF_ETranslateException(String s)
    {
        super(s);
    }


}
