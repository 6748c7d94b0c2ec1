package com.torterex.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between int[] and List<Integer>. A null input gives an empty result, never null.
 */
public class GpNumberUtils
{
    /**
     * Convert ints[] to a list of {@link Integer}
     *
     * @param ints array to convert
     * @return list of ints
     */
    public static List<Integer> toIntegerList (@Nullable int[] ints)
    {
        List<Integer> intList = new ArrayList<>();
        if (ints != null)
        {
            for (int i = 0; i < ints.length; i++)
            {
                intList.add(ints[i]);
            }
        }

        return intList;
    }


    /**
     * Convert list of integers to a ints[]
     *
     * @param intList to convert
     * @return int[] populated from list
     */
    public static int[] toIntArray(@Nullable List<Integer> intList)
    {
        // A null list gives a zero-length array, so the loop never calls get on null.
        int[] intArray = new int[ intList != null ? intList.size() : 0];

        for (int i = 0; i < intArray.length; i++)
        {
            intArray[i] = intList.get(i);
        }

        return intArray;
    }
}
