/*
 * Wraps a native tool pointer. getTool looks a tool up by name, returns null when the native
 * lookup yields 0, and otherwise wraps the pointer without taking ownership.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Tool extends jniObject
{
    public Tool(long cPtr, boolean cMemoryOwn)
    {
        setPointer(cPtr, cMemoryOwn);
    }
    
    public native String getName();
    
    public static Tool getTool(String toolName)
    {
        long pointer = getToolPointer(toolName);
        if(pointer != 0){
            return new Tool(pointer, false);
        }
        return null;
    }
    
    private static native long getToolPointer(String toolName);
}
