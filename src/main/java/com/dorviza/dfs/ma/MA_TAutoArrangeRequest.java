/*
 * Immutable description of one automatic arrangement job: plate, drum, output and workflow names,
 * job name and working directory, plate frames and bounds, mode, images, minimum fill, and
 * partial-plate and crop-mark options. The constructor copies the arrays and indexes the images by
 * ID for getImage. withImages and withWorkingDirectory each return a new request with one part
 * replaced and everything else carried over.
 */
package com.dorviza.dfs.ma;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MA_TAutoArrangeRequest
{

    private final String                  mPlate;
    private final String                  mDrum;
    private final String                  mOutputType;
    private final String                  mXLWorkflow;

    private final String                  mJobName;
    private final File                    mWorkingDirectory;

    private final MA_TFrame               mPlateFrames;
    private final double[]                mPlateBounds;
    private final MA_TAutoArrangeMode     mAutoMode;
    private final MA_TImage[]             mImages;
    private final double                  mMinimumFill;
    private final boolean                 mPartialPlate;
    private final boolean                 mPartialPlateCC;
    private final boolean                 mCropMarks;
    private final String                  mCropMarkMode;

    /**
     * Derived from the images in the constructor and never changed afterwards.
     */
    private final Map<String, MA_TImage>  mImageIdToImage;

    public MA_TAutoArrangeRequest(final String plate, final String drum, final String outputType, final String xlWorkflow,
        final String jobName, final File workingDirectory, final MA_TFrame plateFrames, final double[] plateBounds,
        final MA_TAutoArrangeMode autoMode, final MA_TImage[] images, final double minimumFill, final boolean partialPlate, final boolean partialPlateCC,
        final boolean p_cropMarks, final String p_cropMarkMode)
    {
        // plateBounds must hold exactly width then height, which getPlateBoundsWidth and
        // getPlateBoundsHeight read back; a null array throws NullPointerException here instead.
        if (plateBounds.length != 2)
        {
            throw new IllegalArgumentException("length of plateBounds array is not 2"); //$NON-NLS-1$
        }
        mPlate = plate;
        mDrum = drum;
        mOutputType = outputType;
        mXLWorkflow = xlWorkflow;
        mJobName = jobName;
        mWorkingDirectory = workingDirectory;
        mPlateFrames = plateFrames;
        // The arrays are cloned so later changes to the caller's arrays don't alter this request;
        // the MA_TImage objects themselves are shared, not copied.
        mPlateBounds = plateBounds.clone();
        mAutoMode = autoMode;
        mImages = images.clone();
        mMinimumFill = minimumFill;
        mPartialPlate = partialPlate;
        mPartialPlateCC = partialPlateCC;
        mCropMarks = p_cropMarks;
        mCropMarkMode = p_cropMarkMode;

        // Built from the images argument. If two images share an ID the later one wins in the map,
        // while getImages still returns both.
        mImageIdToImage = new HashMap<String, MA_TImage>();
        for (MA_TImage image : images)
        {
            mImageIdToImage.put(image.getId(), image);
        }
    }

    public String getPlate()
    {
        return mPlate;
    }

    public String getDrum()
    {
        return mDrum;
    }

    public String getOutputType()
    {
        return mOutputType;
    }

    public String getXLWorkflow()
    {
        return mXLWorkflow;
    }

    public String getJobName()
    {
        return mJobName;
    }

    public File getWorkingDirectory()
    {
        return mWorkingDirectory;
    }

    public MA_TFrame getPlateFrames()
    {
        return mPlateFrames;
    }

    public double getPlateBoundsWidth()
    {
        return mPlateBounds[0];
    }

    public double getPlateBoundsHeight()
    {
        return mPlateBounds[1];
    }

    public MA_TAutoArrangeMode getAutoMode()
    {
        return mAutoMode;
    }

    public MA_TImage[] getImages()
    {
        // Returns a copy so callers can't reorder or replace the stored images.
        return mImages.clone();
    }

    public double getMinimumFill()
    {
        return mMinimumFill;
    }

    public boolean getPartialPlate()
    {
        return mPartialPlate;
    }

    public boolean getPartialPlateCC()
    {
        return mPartialPlateCC;
    }

    public boolean isCropMarks()
    {
        return mCropMarks;
    }

    public String getCropMarkMode()
    {
        return mCropMarkMode;
    }

    public MA_TImage getImage(final String id)
    {
        // Returns null for an ID not among the images.
        return mImageIdToImage.get(id);
    }

    public boolean containsForceOutImages()
    {
        // True as soon as any image is force-out; false for an empty image array.
        for (MA_TImage image : mImages)
        {
            if (image.isForceOut())
            {
                return true;
            }
        }
        return false;
    }



    /**
     * Goes through the constructor, so the new images get a fresh ID map and a copied array, and
     * the bounds are checked and cloned again.
     */
    public MA_TAutoArrangeRequest withImages(final MA_TImage[] newImages)
    {
        return new MA_TAutoArrangeRequest(mPlate, mDrum, mOutputType, mXLWorkflow, mJobName, mWorkingDirectory,
                mPlateFrames, mPlateBounds, mAutoMode, newImages, mMinimumFill, mPartialPlate, mPartialPlateCC, mCropMarks, mCropMarkMode);
    }



    /**
     * Shares every other value with this request, including the same frames and mode objects.
     */
    public MA_TAutoArrangeRequest withWorkingDirectory(final File workingDir)
    {
        return new MA_TAutoArrangeRequest(mPlate, mDrum, mOutputType, mXLWorkflow, mJobName, workingDir,
                mPlateFrames, mPlateBounds, mAutoMode, mImages, mMinimumFill, mPartialPlate, mPartialPlateCC, mCropMarks, mCropMarkMode);
    }



    /**
     * Lists fields in declaration order; the ID map printout repeats the images already listed
     * under mImages.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("MA_TAutoArrangeRequest [mPlate="); //$NON-NLS-1$
        builder.append(mPlate);
        builder.append(", mDrum="); //$NON-NLS-1$
        builder.append(mDrum);
        builder.append(", mOutputType="); //$NON-NLS-1$
        builder.append(mOutputType);
        builder.append(", mXLWorkflow="); //$NON-NLS-1$
        builder.append(mXLWorkflow);
        builder.append(", mJobName="); //$NON-NLS-1$
        builder.append(mJobName);
        builder.append(", mWorkingDirectory="); //$NON-NLS-1$
        builder.append(mWorkingDirectory);
        builder.append(", mPlateFrames="); //$NON-NLS-1$
        builder.append(mPlateFrames);
        builder.append(", mPlateBounds="); //$NON-NLS-1$
        builder.append(Arrays.toString(mPlateBounds));
        builder.append(", mAutoMode="); //$NON-NLS-1$
        builder.append(mAutoMode);
        builder.append(", mImages="); //$NON-NLS-1$
        builder.append(Arrays.toString(mImages));
        builder.append(", mMinimumFill="); //$NON-NLS-1$
        builder.append(mMinimumFill);
        builder.append(", mPartialPlate="); //$NON-NLS-1$
        builder.append(mPartialPlate);
        builder.append(", mPartialPlateCC="); //$NON-NLS-1$
        builder.append(mPartialPlateCC);
        builder.append(", mImageIdToImage="); //$NON-NLS-1$
        builder.append(mImageIdToImage);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }



}
