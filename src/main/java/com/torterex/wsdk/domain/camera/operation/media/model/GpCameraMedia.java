/*
 * Holds what the app knows about one media item on the camera: folder, group and file identifiers,
 * a type code, the path on the camera, high- and low-resolution sizes and paths, a low-resolution
 * flag, a video flag, and modified and created timestamps. An instance is built empty and filled
 * through setters, or copied through the package-private copy constructor. equals and hashCode
 * read the same fields, and neither reads the created timestamp, so two items that differ only in
 * created date compare equal. getCreatedDate returns the modified timestamp whenever no positive
 * created value has been stored.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

/**
 * Represents a media file on the camera.
 */
public class GpCameraMedia
{
    /***************************************************************************************************************************
     * NON-STATIC MEMBERS
     **************************************************************************************************************************/
    private int mFolderId;
    private int mType;
    private int mGroupId;
    private int mFileId;
    private String mFilePathOnCamera;
    private long mHighResFileSize;
    private long mLowResFileSize;
    private String mLowResVideoPath;
    private String mHighResVideoPath;
    /**
     * Defaults to true, so a new instance reports a low-resolution copy until setHasLrv(false) is
     * called.
     */
    private boolean mHasLrv = true;
    private boolean mIsVideo = false;
    private long mModified;
    /**
     * -1 means "not set". getCreatedDate treats any value that is not positive as unset, so 0 also
     * counts as unset.
     */
    private long mCreated = -1;

    /***************************************************************************************************************************
     * PUBLIC INTERFACE BEGIN
     **************************************************************************************************************************/

    public GpCameraMedia()
    {
    }

    /**
     * Copies every field through its getter except mCreated, which stays -1. The copy's
     * getCreatedDate therefore returns the source's modified date, even when the source had a
     * created date. The constructor is package-private, so only code in this package can copy.
     */
    GpCameraMedia(GpCameraMedia from)
    {
        this.mFolderId = from.getFolderId();
        this.mType = from.getType();
        this.mGroupId = from.getGroupId();
        this.mFileId = from.getFileId();
        this.mFilePathOnCamera = from.getFilePathOnCamera();
        this.mHighResFileSize = from.getHighResFileSize();
        this.mHighResVideoPath = from.getHighResVideoPath();
        this.mLowResFileSize = from.getLowResFileSize();
        this.mLowResVideoPath = from.getLowResVideoPath();
        this.mHasLrv = from.hasLrv();
        this.mIsVideo = from.isVideo();
        this.mModified = from.getModifiedDate();
    }

    public int getFolderId()
    {
        return mFolderId;
    }

    public void setFolderId(int folderId)
    {
        mFolderId = folderId;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(int groupId)
    {
        mGroupId = groupId;
    }

    public int getFileId()
    {
        return mFileId;
    }

    public void setFileId(int fileId)
    {
        mFileId = fileId;
    }

    public long getHighResFileSize()
    {
        return mHighResFileSize;
    }

    public void setHighResFileSize(long fileSize)
    {
        mHighResFileSize = fileSize;
    }

    public long getLowResFileSize()
    {
        return mLowResFileSize;
    }

    public void setLowResFileSize(long fileSize)
    {
        mLowResFileSize = fileSize;
    }

    public boolean hasLrv()
    {
        return mHasLrv;
    }

    public void setHasLrv(boolean hasLrv)
    {
        mHasLrv = hasLrv;
    }

    public boolean isVideo()
    {
        return mIsVideo;
    }

    public void setIsVideo(boolean isVideo)
    {
        mIsVideo = isVideo;
    }

    public long getModifiedDate()
    {
        return mModified;
    }

    public void setModifiedDate(long modifiedDate)
    {
        mModified = modifiedDate;
    }

    /**
     * Fetches the created date. If creation date is not set, modification date is returned instead.
     * @return The created file date.
     */
    public long getCreatedDate()
    {
        // Strictly positive only. For example, mCreated of -1 or 0 returns mModified, and 1000
        // returns 1000.
        if (mCreated > 0)
        {
            return mCreated;
        }

        return mModified;
    }

    /**
     * Sets the file created date.
     * @param createdDate The created date.
     */
    public void setCreatedDate(long createdDate)
    {
        // The value is not checked. Storing 0 or a negative number makes getCreatedDate fall back
        // to the modified date again.
        mCreated = createdDate;
    }

    public String getFilePathOnCamera()
    {
        return mFilePathOnCamera;
    }

    public void setFilePathOnCamera(String filePathOnCamera)
    {
        mFilePathOnCamera = filePathOnCamera;
    }

    public String getLowResVideoPath()
    {
        return mLowResVideoPath;
    }

    public void setLowResVideoPath(String lowResVideoPath)
    {
        mLowResVideoPath = lowResVideoPath;
    }

    public String getHighResVideoPath()
    {
        return mHighResVideoPath;
    }

    public void setHighResVideoPath(String highResVideoPath)
    {
        mHighResVideoPath = highResVideoPath;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass())
            return false;

        GpCameraMedia media = (GpCameraMedia) o;

        // Compares the primitive fields first and the three path strings last. The string checks
        // are null-safe, and two nulls count as equal. mCreated is never compared.
        if (mFolderId != media.mFolderId)
            return false;
        if (mType != media.mType)
            return false;
        if (mGroupId != media.mGroupId)
            return false;
        if (mFileId != media.mFileId)
            return false;
        if (mHighResFileSize != media.mHighResFileSize)
            return false;
        if (mLowResFileSize != media.mLowResFileSize)
            return false;
        if (mHasLrv != media.mHasLrv)
            return false;
        if (mIsVideo != media.mIsVideo)
            return false;
        if (mModified != media.mModified)
            return false;
        if (mFilePathOnCamera != null
                ? !mFilePathOnCamera.equals(media.mFilePathOnCamera)
                : media.mFilePathOnCamera != null)
            return false;
        if (mLowResVideoPath != null
                ? !mLowResVideoPath.equals(media.mLowResVideoPath)
                : media.mLowResVideoPath != null)
            return false;
        return !(mHighResVideoPath != null
                ? !mHighResVideoPath.equals(media.mHighResVideoPath)
                : media.mHighResVideoPath != null);
    }

    @Override
    public int hashCode()
    {
        // Folds in exactly the fields that equals compares, multiplying by 31 at each step, so
        // equal objects get equal hashes. Null strings count as 0 and booleans as 1 or 0.
        int result = mFolderId;
        result = 31 * result + mType;
        result = 31 * result + mGroupId;
        result = 31 * result + mFileId;
        result = 31 * result + (mFilePathOnCamera != null ? mFilePathOnCamera.hashCode() : 0);
        // A long is folded by XOR-ing its upper and lower 32 bits and keeping the low int. For
        // example, 0x100000002 XOR 0x1 gives 0x100000003, which casts to 3.
        result = 31 * result + (int) (mHighResFileSize ^ (mHighResFileSize >>> 32));
        result = 31 * result + (int) (mLowResFileSize ^ (mLowResFileSize >>> 32));
        result = 31 * result + (mLowResVideoPath != null ? mLowResVideoPath.hashCode() : 0);
        result = 31 * result + (mHighResVideoPath != null ? mHighResVideoPath.hashCode() : 0);
        result = 31 * result + (mHasLrv ? 1 : 0);
        result = 31 * result + (mIsVideo ? 1 : 0);
        result = 31 * result + (int) (mModified ^ (mModified >>> 32));
        return result;
    }

    /***************************************************************************************************************************
     * PUBLIC INTERFACE END
     **************************************************************************************************************************/

}
