package com.ralletor.bg.core.dgc.editor;

/**
 * Kinds of gray patch; declaration order fixes each constant's ordinal.
 */
enum eGrayPatchType
{
    PATCHTYPE_TONE,
    PATCHTYPE_L,
    PATCHTYPE_A,
    PATCHTYPE_B,
}
