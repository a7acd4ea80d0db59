/*
 * Records the device and drum of each target of one merge queue in two parallel lists. addTarget
 * appends to both lists together, so index i of one matches index i of the other. getDevices and
 * getDrums read the targets back with duplicates removed in first-seen order, and dictify turns
 * devices into Hashtables of plain values.
 */
package com.dorviza.dfs.aeclient.impl;

import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Container class to store the targets of a merge queue service for a certain
 * technology.
 */
public class MQ_TTargets
{
    private String mMergeQueueName;
    private ArrayList<DEV_TDevice> mDevices; // Indexes of this list match the
                                             // indexes of mDrums
    private ArrayList<String> mDrums;



    public MQ_TTargets(final String mergeQueueName)
    {
        mMergeQueueName = mergeQueueName;
        mDevices = new ArrayList<DEV_TDevice>();
        mDrums = new ArrayList<String>();
    }



    public String getMergeQueueName()
    {
        return mMergeQueueName;
    }



    public void addTarget(final DEV_TDevice device, final String drum)
    {
        mDevices.add(device);
        mDrums.add(drum);
    }



    public DEV_TDevice[] getDevices()
    {
        // Remove duplicates, but keep order
        ArrayList<DEV_TDevice> result = new ArrayList<DEV_TDevice>(mDevices.size());
        // Devices are compared by getId(), not by object identity, so two instances with one ID
        // count once; for targets (A,d1),(B,d2),(A,d3) the result is [A,B].
        HashSet<String> ids = new HashSet<String>(mDevices.size());

        for (DEV_TDevice device : mDevices)
        {
            if (!ids.contains(device.getId()))
            {
                result.add(device);
                ids.add(device.getId());
            }
        }

        return result.toArray(new DEV_TDevice[result.size()]);
    }



    public String[] getDrums(final String deviceId)
    {
        // Remove duplicates, but keep order
        LinkedHashSet<String> result = new LinkedHashSet<String>(mDevices.size());

        // Walks both lists by their shared index. With the targets above, getDrums for A yields
        // [d1,d3], and a drum repeated for A appears once. An unknown ID yields an empty array.
        for (int index = 0; index < mDevices.size(); ++index)
        {
            if (deviceId.equals(mDevices.get(index).getId()))
            {
                result.add(mDrums.get(index));
            }
        }

        return result.toArray(new String[result.size()]);
    }



    // Static helper function
    public static Vector<Hashtable<String, Object>> dictify(final DEV_TDevice[] devices)
    {
        Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>(devices.length);

        for (int i = 0; i < devices.length; ++i)
        {
            DEV_TDevice device = devices[i];
            Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
            dictionary.put("ID", device.getId()); //$NON-NLS-1$
            dictionary.put("IP", device.getId2()); //$NON-NLS-1$
            dictionary.put("Name", device.getName()); //$NON-NLS-1$
            dictionary.put("Category", device.getCategory()); //$NON-NLS-1$
            Hashtable<?, ?> props = device.getProperties();
            // Hashtable rejects null values, so a device without properties gets an empty table
            // instead.
            dictionary.put("Properties", null != props ? props : new Hashtable<String, Object>()); //$NON-NLS-1$
            result.addElement(dictionary);
        }

        return result;
    }
}
