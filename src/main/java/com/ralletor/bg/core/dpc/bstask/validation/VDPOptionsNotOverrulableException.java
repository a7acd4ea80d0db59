package com.ralletor.bg.core.dpc.bstask.validation;

/**
 * This exception is thrown when ticket options cannot be used, because the dfe does not allow them
 * to be changed.
 */
public class VDPOptionsNotOverrulableException extends Exception
{

}
