/*
 * Lists the four gray patch types: tone value, L, A and B.
 */
package com.ralletor.bg.core.dgc.editor;

enum eGrayPatchType
{
    PATCHTYPE_TONEVALUE,
    PATCHTYPE_L,
    PATCHTYPE_A,
    PATCHTYPE_B,
}
