/*
 * Holds the name, path on the camera, size and modified timestamp of one session file. An instance
 * is filled through setters or copied from another instance by the package-private copy
 * constructor. equals and hashCode both use all four fields, so they stay consistent with each
 * other.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

/**
 * Represents a session file on the camera.
 */
public class GpCameraSessionFile
{
    /***************************************************************************************************************************
     * NON-STATIC MEMBERS
     **************************************************************************************************************************/
    private String mFileName;
    private String mFilePathOnCamera;
    private long mModified;
    private long mFileSize;

    /***************************************************************************************************************************
     * PUBLIC INTERFACE BEGIN
     **************************************************************************************************************************/

    public GpCameraSessionFile()
    {
    }

    /**
     * Copies all four fields through the getters. The copy shares the String references, which
     * cannot change because Strings are immutable.
     */
    GpCameraSessionFile(GpCameraSessionFile from)
    {
        this.mFileName = from.getFileName();
        this.mFilePathOnCamera = from.getFilePathOnCamera();
        this.mFileSize = from.getFileSize();
        this.mModified = from.getModifiedDate();
    }

    public String getFileName()
    {
        return mFileName;
    }

    /**
     * The parameter has the same name as the field, so the this. prefix is what makes the
     * assignment reach the field.
     */
    public void setFileName(String mFileName)
    {
        this.mFileName = mFileName;
    }

    public String getFilePathOnCamera()
    {
        return mFilePathOnCamera;
    }

    /**
     * Same shadowing as setFileName: without this. the parameter would be assigned to itself.
     */
    public void setFilePathOnCamera(String mFilePathOnCamera)
    {
        this.mFilePathOnCamera = mFilePathOnCamera;
    }

    public long getModifiedDate()
    {
        return mModified;
    }

    public void setModifiedDate(long modifiedDate)
    {
        mModified = modifiedDate;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    public void setFileSize(long fileSize)
    {
        mFileSize = fileSize;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GpCameraSessionFile that = (GpCameraSessionFile) o;

        // Checks the cheap long fields first, then the two strings. The string checks are
        // null-safe, and two nulls count as equal.
        if (mFileSize != that.mFileSize)
            return false;
        if (mModified != that.mModified)
            return false;
        if (mFilePathOnCamera != null
                ? !mFilePathOnCamera.equals(that.mFilePathOnCamera)
                : that.mFilePathOnCamera != null)
            return false;
        return mFileName != null
                ? mFileName.equals(that.mFileName)
                : that.mFileName == null;

    }

    @Override
    public int hashCode()
    {
        // Starting from 0, the first step only adds the name's hash. After that, each of path,
        // size and modified is combined with a factor of 31. A null string contributes 0, and a
        // long contributes its upper and lower halves XOR-ed together.
        int result = 0;
        result = 31 * result + (mFileName != null ? mFileName.hashCode() : 0);
        result = 31 * result + (mFilePathOnCamera != null ? mFilePathOnCamera.hashCode() : 0);
        result = 31 * result + (int) (mFileSize ^ (mFileSize >>> 32));
        result = 31 * result + (int) (mModified ^ (mModified >>> 32));
        return result;
    }
}
