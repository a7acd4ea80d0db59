package com.ralletor.bg.core.server.mergermon.kernel;

/**
 * Small sort helpers of the merger monitor kernel. The tree model sorts the few child indices of
 * an event in place, in ascending order, before it reports them (TreeModelEvent wants them so).
 */
class UTL_TSort
{
    private UTL_TSort() {}

    /** Sorts the array in place, smallest first; null or short arrays are left as they are. */
    static void BubbleSort(int[] aValues)
    {
        if (aValues == null) {
            return;
        }
        for (int n = aValues.length - 1; n > 0; n--) {
            boolean bSwapped = false;
            for (int i = 0; i < n; i++) {
                if (aValues[i] > aValues[i + 1]) {
                    int nTmp = aValues[i];
                    aValues[i] = aValues[i + 1];
                    aValues[i + 1] = nTmp;
                    bSwapped = true;
                }
            }
            if (!bSwapped) {
                break;
            }
        }
    }
}
