package com.ralletor.bg.core.server.ui.general.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A gap animator.
 * <p>
 * {@code BG_TGapAnimator} itself merely handles gap changes to an array of integers
 * but does <b>not</b> influence any actual components.
 * </p>
 * <p>
 * Each integer represents a gap and is positive if the corresponding gap is
 * visualized or zero otherwise. The array of gaps is distributed via method
 * {@link #getGaps()} which makes the updated values accessible after every
 * {@link #tick()}.
 * </p>
 * <p>
 * Gap animations are kicked off by invoking {@link #setPreferredGapIndex(int)}
 * and run until {@link #isAnimating()} yields {@code false}.
 * If the method is invoked with another index before the current animation is done,
 * then the running animations are reorganised accordingly.
 * </p>
 */
public class BG_TGapAnimator extends BG_TAbstractAnimator {


    /**
     * Describes a single animation to a specific gap width.
     */
    private static class GapParameters {

        /**
         * Gap width and corresponding time frame / duration (all values in pixels and milliseconds)
         */
        private double mFrom, mTo, mDuration;

        /**
         * System time and elapsed time for the animation (both in milliseconds)
         */
        private long mStartTime, mElapsedTime;

        /**
         * Normal constructor; the elapsed time starts at zero.
         */
        public GapParameters(double fromWidth, double toWidth, double duration, long startTime) {
            mFrom = fromWidth;
            mTo = toWidth;
            mDuration = duration;
            mStartTime = startTime;
            mElapsedTime = 0;
        }

        /**
         * @return the current gap width of the animation (in pixels)
         */
        public double getGap() {
            // Linear interpolation; for example, from 10 to 30 at progress 0.5 gives 20.
            return mFrom + (mTo - mFrom)*getProgress();
        }

        public double getInitialGap() {
            return mFrom;
        }

        public double getFinalGap() {
            return mTo;
        }

        public double getProgress() {
            // Zero duration counts as finished at once, which avoids dividing by zero.
            // setInitialGap() uses this to set the global value immediately.
            if (mDuration == 0)
                return 1.0;
            // Past its duration the gap holds at mTo.
            return Math.min(1.0, mElapsedTime/mDuration);
        }

        public void updateElapsedTime(long currentTime) {
            // Until the first update, progress is 0 and the gap equals mFrom.
            mElapsedTime = currentTime - mStartTime;
        }

    }

    /**
     * Reference time span for animations in milliseconds.
     */
    private long mDuration = 380;

    /**
     * The current gaps, distributed to each invoker of method {@link #getGaps()}.
     */
    private int[] mGaps;

    /**
     * The preferred gap width, set via {@link #setPreferredGap(int)}.
     */
    private int mPreferredGap;

    /**
     * Index of the currently growing {@link #mGaps}-entry (or -1 if not applicable).
     */
    private int mGrowingGapIndex = -1;

    /**
     * Indices of the gaps that are currently non-zero or growing.
     */
    private ArrayList<Integer> mAnimatedGapIndices = new ArrayList<Integer>();

    /**
     * Animation of the global quantity whose deviations from the sum of the current gaps
     * serve as the criterion for gap growth / gap shrinkage.
     */
    private GapParameters mGlobalGapParameters;

    /**
     * Animation of the growing gap (if any).
     */
    private GapParameters mGrowingGapParameters;

    /**
     * Sets the reference duration in milliseconds.
     */
    public void setDuration(int duration) {
        // Only animations created after this call use the new value.
        mDuration = duration;
    }

    /**
     * Determines the size of the integer array which serves as the storage system for
     * the gap widths.
     */
    public void setGapCount(int gapCount) {
        // The array is replaced with zeros, but mAnimatedGapIndices is left as is. Indices kept in
        // it must stay below gapCount.
        mGaps = new int[gapCount];
    }

    /**
     * @see #mPreferredGap
     */
    public void setPreferredGap(int preferredGap) {
        mPreferredGap = preferredGap;
    }

    /**
     * Sets the initial gap for the specified {@code index}.
     */
    public void setInitialGap(int index, int initialValue) {
        mGaps[index] = initialValue;
        if (initialValue > 0) {
            // The list is kept sorted ascending without duplicates, because tick() takes its first
            // and last entries as the outermost gaps.
            if (!mAnimatedGapIndices.contains(index)) {
                mAnimatedGapIndices.add(index);
                Collections.sort(mAnimatedGapIndices);
            }
        } else {
            // The cast selects remove(Object), so the value is removed rather than the entry at
            // that position.
            mAnimatedGapIndices.remove((Integer) index);
        }
        long clockTime = System.currentTimeMillis();
        // Each call replaces the global target with the sum of all animated gaps, and it applies
        // at once because the duration is 0.
        int totalGap = 0;
        for (int tmpIndex : mAnimatedGapIndices) {
            totalGap += mGaps[tmpIndex];
        }
        mGlobalGapParameters = new GapParameters(0, totalGap, 0, clockTime);
    }

    /**
     * Assigns an {@link #mGaps}-index to be the currently growing gap; -1 means that no
     * gap is growing.
     */
    public void setPreferredGapIndex(int index) {
        // Choosing the same index again does not restart its animation.
        if (index == mGrowingGapIndex)
            return;
        long clockTime = System.currentTimeMillis();
        if (mAnimatedGapIndices.contains(index)) { // (1) gap has already existed before
            // Duration scales with the remaining distance: 380 ms, preferred gap 40 and current
            // gap 10 give 380*30/40 = 285 ms.
            long growingGapDuration = (long) ((double) mDuration*(mPreferredGap - mGaps[index])/mPreferredGap);
            mGrowingGapIndex = index;
            mGrowingGapParameters = new GapParameters(mGaps[index], mPreferredGap,
                                                      growingGapDuration, clockTime);
        } else if (index >= 0) { // (2) gap is just created
            mGrowingGapIndex = index;
            // A new gap grows from 0 over the full reference duration.
            mGrowingGapParameters = new GapParameters(0, mPreferredGap, mDuration, clockTime);
            mAnimatedGapIndices.add(index);
            Collections.sort(mAnimatedGapIndices);
        } else { // (3) no growing gap anymore
            mGrowingGapIndex = -1;
            mGrowingGapParameters = null;
        }
        // The global animation is retargeted when its direction reverses, or when it is at rest
        // and a gap is chosen; otherwise it continues as it was.
        if (index == -1) { // => the global gap shrinks to zero
            if (mGlobalGapParameters.getFinalGap() > mGlobalGapParameters.getInitialGap()) {
                // For example, current value 20, preferred gap 40 and 380 ms give 190 ms to shrink
                // to 0.
                long globalGapDuration = (long) (mDuration*mGlobalGapParameters.getGap()/mPreferredGap);
                mGlobalGapParameters = new GapParameters(mGlobalGapParameters.getGap(), 0,
                                                         globalGapDuration, clockTime);
            }
        } else {
            if (mGlobalGapParameters.getFinalGap() <= mGlobalGapParameters.getInitialGap()) {
                long globalGapDuration = (long) (mDuration*(mPreferredGap - mGlobalGapParameters.getGap())/mPreferredGap);
                mGlobalGapParameters = new GapParameters(mGlobalGapParameters.getGap(), mPreferredGap,
                                                         globalGapDuration, clockTime);
            }
        }
    }

    /**
     * Sets all gaps to zero and clears the animated gap indices.
     */
    public void resetAllGaps() {
        // The growing index and the global animation are left as they were.
        for (int index = 0; index < mGaps.length; index++) {
            mGaps[index] = 0;
        }
        mAnimatedGapIndices.clear();
    }

    /**
     * Returns the array of current gap widths.
     */
    public int[] getGaps() {
        // This is the live array, updated in place on every tick and not copied.
        return mGaps;
    }

    /**
     * Returns whether gaps are still being animated: false if no gap is animated, or if
     * the only animated gap is the growing one and its animation has completed.
     */
    public boolean isAnimating() {
        if (mAnimatedGapIndices.isEmpty())
            return false;
        // mGrowingGapParameters is set whenever mGrowingGapIndex is 0 or more.
        if (mAnimatedGapIndices.size() == 1 && mGrowingGapIndex >= 0 && mGrowingGapParameters.getProgress() == 1.0)
            return false;
        return true;
    }


    //=======//
    // ANIM. //
    //=======//

    /** {@inheritDoc} */
    @Override
    protected void tick() {
        // (0) exit if no gaps are animated:
        if (mAnimatedGapIndices.isEmpty())
            return;
        // One clock reading drives both animations, so they stay in step within a tick.
        long clockTime = System.currentTimeMillis();

        // (1) build the current gap width
        if (mGrowingGapIndex >= 0) {
            mGrowingGapParameters.updateElapsedTime(clockTime);
        }
        mGlobalGapParameters.updateElapsedTime(clockTime);
        if (mGrowingGapIndex >= 0) {
            mGaps[mGrowingGapIndex] = (int) mGrowingGapParameters.getGap();
        }
        int globalGap = (int) mGlobalGapParameters.getGap();
        int totalGap = 0;
        for (int tmpIndex : mAnimatedGapIndices) {
            totalGap += mGaps[tmpIndex];
        }

        // (2) enlarge the growing gap if the global sum wants to grow
        int deltaGap = totalGap - globalGap;
        if (deltaGap < 0 && mGrowingGapIndex >= 0) {
            // deltaGap is negative here, so the growing gap gains the shortfall; total 25 against
            // global 30 adds 5.
            mGaps[mGrowingGapIndex] = mGaps[mGrowingGapIndex] - deltaGap;
        }

        // (3) reduce gaps from the outside in if the global sum wants to shrink; the
        //     first animated gap is reduced unless it is the growing one, in which case
        //     the last animated gap is reduced
        while (deltaGap > 0 && (mAnimatedGapIndices.size() > 1 || mGrowingGapIndex == -1 && mAnimatedGapIndices.size() == 1)) {
            // The loop stops when only the growing gap is left, so that gap is never shrunk here.
            int modifiedGapIndex = -1;
            if (mAnimatedGapIndices.get(0) == mGrowingGapIndex) {
                modifiedGapIndex = mAnimatedGapIndices.get(mAnimatedGapIndices.size() - 1);
            } else {
                modifiedGapIndex = mAnimatedGapIndices.get(0);
            }
            int extremalGap = mGaps[modifiedGapIndex];
            // An outer gap of 8 with delta 5 becomes 3 and the loop ends. A gap of 3 with delta 5
            // becomes 0 and leaves 2 for the next outer gap.
            int correctedGap = Math.max(0, extremalGap - deltaGap);
            deltaGap -= extremalGap - correctedGap;
            mGaps[modifiedGapIndex] = correctedGap;
            if (correctedGap == 0) {
                // Removing emptied gaps moves the next gap to the outer position, so every pass
                // either uses up the delta or shortens the list.
                mAnimatedGapIndices.remove((Integer) modifiedGapIndex);
            }
        }

        // (4) remove indices of vanished gaps (except the growing one) from mAnimatedGapIndices
        Iterator<Integer> iterator = mAnimatedGapIndices.listIterator();
        while (iterator.hasNext()) {
            Integer tmpIndex = iterator.next();
            // The growing gap stays listed even at zero width so it can still expand.
            if (tmpIndex != mGrowingGapIndex && mGaps[tmpIndex] == 0) {
                iterator.remove();
            }
        }
    }

}
