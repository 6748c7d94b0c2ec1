/*
 * Turns a camera's media listing into a list of media objects made by a caller-supplied factory. A
 * subclass implements doParse: it reads the stream and sets fields on the BuilderBase that parse
 * creates for it. Each build call turns the builder's current fields into one GpCameraMedia for a
 * single file, or one per present number in a group's range, and passes each through createMedia.
 * Builder fields persist across build calls until they are set again or cleared by reset. Static
 * helpers map JSON type letters and file names to numeric type codes and 3D positions.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;
import com.torterex.wsdk.domain.camera.operation.media.model.GpCameraMedia;
import com.torterex.wsdk.domain.camera.operation.media.model.ICameraMediaFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

abstract class MediaListParserBase<TCameraMedia>
{
    public static final String TAG = MediaListParserBase.class.getSimpleName();
    public static final String VIDEO_SUFFIX = ".mp4";
    protected static final String VALUE_MEDIA_TYPE_VIDEO = "v";
    protected static final String VALUE_MEDIA_TYPE_PHOTO_IN_VIDEO = "p";
    protected static final String VALUE_MEDIA_TYPE_TIME_LAPSE = "t";
    protected static final String VALUE_MEDIA_TYPE_CONTINUOUS = "c";
    protected static final String VALUE_MEDIA_TYPE_BURST = "b";
    protected static final String VALUE_MEDIA_TYPE_NIGHTLAPSE = "n";
    protected static final int FILE_ID_SUFFIX_LENGTH = 4;  // length of sequential file number
    /**
     * Default low-res size in bytes for one file; for a group it is multiplied by the number of
     * files in the range.
     */
    public static final int SIZE_LOW_RES = 216000;
    protected static final String KEY_MEDIA = "media";
    protected static final String KEY_DIRECTORY = "d";
    protected static final String KEY_FILE_NAME = "n";
    protected static final String KEY_FILE_CREATED = "cre";
    protected static final String KEY_FILE_MODIFIED = "mod";
    protected static final String KEY_FILE_SIZE = "s";
    protected static final String KEY_FILE_SIZE_VIDEO_LOW = "ls";
    protected static final String KEY_MEDIA_TYPE = "t";
    protected static final String KEY_MISSING_GROUP_NUMBERS = "m";
    protected static final String KEY_GROUP_ID = "g";
    protected static final String KEY_FIRST_GROUP_NUMBER = "b";
    protected static final String KEY_LAST_GROUP_NUMBER = "l";
    protected static final String KEY_SDCARD_GUID = "id";
    protected static final String KEY_FILE_SYSTEM = "fs";
    /**
     * True for names starting with "G" and a digit, such as "G0010042.JPG".
     */
    protected static final String REGEX_IS_GROUP = "^G[0-9].*$";
    /**
     * Captures the last run of four digits that has no digit anywhere after it, e.g. "0042" from
     * "G0010042.JPG".
     */
    protected static final String REGEX_GROUP_FILE_NUMBER = "(\\d{4})(?!.*\\d)";
    private static final String PARSE_3D_PREFIX_LEFT = "3D_L";
    private static final String PARSE_3D_PREFIX_RIGHT = "3D_R";
    /**
     * Group members use a single letter, so any name starting with "L" or "R" is read as a 3D
     * side.
     */
    private static final String PARSE_3D_PREFIX_GROUP_LEFT = "L";
    private static final String PARSE_3D_PREFIX_GROUP_RIGHT = "R";

    //create a map so that we can quickly get the type enum from the json "t" value.
    private static ArrayMap<String, Integer> mMediaTypeMap;

    static
    {
        mMediaTypeMap = initMediaTypeMap();
    }

    // 2 = video, 1 = photo
    public static int parseMediaTypeFromFilename(String name)
    {
        // The match is case-insensitive on ".mp4" only, so "GOPR0042.MP4" gives 2 and any other
        // extension gives 1.
        if (GPTextUtil.endsWithIgnoreCase(name, VIDEO_SUFFIX))
        {
            return 2;
        }

        return 1;
    }

    /**
     * Video maps to 2, which agrees with parseMediaTypeFromFilename; code 0 is left for letters
     * not in the map.
     */
    public static ArrayMap<String,Integer> initMediaTypeMap()
    {
        ArrayMap<String, Integer> map = new ArrayMap<String, Integer>();
        map.put(VALUE_MEDIA_TYPE_NIGHTLAPSE, 7);
        map.put(VALUE_MEDIA_TYPE_VIDEO, 2);
        map.put(VALUE_MEDIA_TYPE_BURST, 3);
        map.put(VALUE_MEDIA_TYPE_TIME_LAPSE, 4);
        map.put(VALUE_MEDIA_TYPE_CONTINUOUS, 5);
        map.put(VALUE_MEDIA_TYPE_PHOTO_IN_VIDEO, 6);
        return map;
    }

    /**
     * For example, "b" gives 3, and a letter not in the map gives 0.
     */
    public static int parseMediaTypeFromJsonValue(String videoType)
    {
        final Integer mediaType = mMediaTypeMap.get(videoType);
        //no easy way to know if the mediatype is actually unknown vs not found in map.
        return mediaType != null ? mediaType : 0;
    }

    /**
     * The left prefixes are tested first, so "3D_R..." falls through to RIGHT, and "G0010042.JPG"
     * gives NONE. The name must not be null.
     */
    public static Camera3dPosition parse3dPositionFromFilename(String filename)
    {
        if (filename.startsWith(PARSE_3D_PREFIX_LEFT) || filename.startsWith(PARSE_3D_PREFIX_GROUP_LEFT))
        {
            return Camera3dPosition.LEFT;
        }
        else if (filename.startsWith(PARSE_3D_PREFIX_RIGHT) || filename.startsWith(PARSE_3D_PREFIX_GROUP_RIGHT))
        {
            return Camera3dPosition.RIGHT;
        }
        return Camera3dPosition.NONE;
    }

    /**
     * Replaced on every parse call.
     */
    private Builder<TCameraMedia> mBuilder;

    /**
     * Wraps the factory so that every media object built during this parse goes through
     * factory.createCameraMedia.
     */
    public MediaResponse<TCameraMedia> parse(InputStream inputStream, ICameraMediaFactory<TCameraMedia> factory)
    {
        mBuilder = new Builder<TCameraMedia>(factory);
        return doParse(inputStream, mBuilder);
    }

    /**
     * Implemented for each listing format; it receives the builder that parse has just created.
     */
    protected abstract MediaResponse<TCameraMedia> doParse(InputStream inputStream, BuilderBase<TCameraMedia> builder);

    /**
     * Concrete builder whose createMedia hands each record to the factory.
     */
    protected static class Builder<UCameraMedia> extends BuilderBase<UCameraMedia>
    {
        private final ICameraMediaFactory<UCameraMedia> mFactory;

        protected Builder(ICameraMediaFactory<UCameraMedia> factory) {
            mFactory = factory;
        }

        @Override
        protected UCameraMedia createMedia(GpCameraMedia gpCameraMedia)
        {
            return mFactory.createCameraMedia(gpCameraMedia);
        }
    }

    /**
     * Collects the fields of one listing entry. A value of -1 means the field has not been set.
     */
    protected static abstract class BuilderBase<UCameraMedia>
    {
        /**
         * Group id padded to three digits, then the file number padded to four: id 1 and number 42
         * give "G0010042.JPG". Wider values are not cut, so id 1234 gives "G12340042.JPG".
         */
        private static final String GROUP_FORMAT = "G%03d%04d.JPG";
        private static final String GROUP_3D_FORMAT_LEFT = "L%03d%04d.JPG";
        private static final String GROUP_3D_FORMAT_RIGHT = "R%03d%04d.JPG";

        /**
         * Derived in setDirectory and never set directly.
         */
        private int mFolderId = -1;
        private int mType = -1;
        private int mGroupId = -1;
        private long mFileSize = -1;
        private long mFileSizeLowRes = -1;
        private int mFirstGroupNumber = -1;
        private int mLastGroupNumber = -1;
        private boolean mLrvExists = true;
        private long mModifiedDate = -1;
        private long mCreatedDate = -1;
        /**
         * Used as a set of skipped group numbers; the stored value is always 1.
         */
        private SparseIntArray mMissingGroupNumbers = new SparseIntArray();
        private String mFilename = null;
        private String mDirectory = null;

        /**
         * A non-group entry yields exactly one item. A group yields one item for each number in
         * the range that is not marked missing.
         */
        public ArrayList<UCameraMedia> build()
        {
            ArrayList<UCameraMedia> result = new ArrayList<>();

            if (!isGroup())
            {
                // Parse non-group files.
                result.add(createMedia(buildThumbnail(mFilename, mDirectory)));
                return result;
            }

            // Handle group files
            Camera3dPosition position = parse3dPositionFromFilename(mFilename);

            //set up a backup file size for low res video by calculating the fixed video group count and assigning low constant bitrate of 216000bytes.
            final long fileSize = (long) SIZE_LOW_RES * (mLastGroupNumber - mFirstGroupNumber + 1);

            // With first 1, last 5 and {3} missing, this yields four items (0001, 0002, 0004,
            // 0005), each with a low-res size of 216000 × 5 = 1080000. Missing numbers still count
            // toward that total.
            for (int x = mFirstGroupNumber; x <= mLastGroupNumber; x++)
            {
                // The default of -1 is returned only for absent keys, because stored values are 1.
                if (mMissingGroupNumbers.get(x, -1) == -1) //not found
                {
                    GpCameraMedia thumbnail = buildThumbnail(buildGroupFilename(position, mGroupId, x), mDirectory);
                    // Replaces the size buildThumbnail set, including any mFileSizeLowRes taken
                    // from the listing.
                    thumbnail.setLowResFileSize(fileSize);
                    // Only group members carry the group id.
                    thumbnail.setGroupId(mGroupId);
                    result.add(createMedia(thumbnail));
                }
            }
            return result;
        }

        public BuilderBase<UCameraMedia> setType(int type)
        {
            mType = type;
            return this;
        }

        public BuilderBase<UCameraMedia> setGroupId(int groupId)
        {
            mGroupId = groupId;
            return this;
        }

        public BuilderBase<UCameraMedia> setFileSize(long fileSize)
        {
            mFileSize = fileSize;
            return this;
        }

        /**
         * Returns void, so it cannot be chained. Only values above 0 take effect in
         * buildThumbnail.
         */
        public void setFileSizeLowRes(long fileSizeLowRes)
        {
            mFileSizeLowRes = fileSizeLowRes;
        }

        public BuilderBase<UCameraMedia> setFirstGroupNumber(int firstGroupNumber)
        {
            mFirstGroupNumber = firstGroupNumber;
            return this;
        }

        public BuilderBase<UCameraMedia> setLastGroupNumber(int lastGroupNumber)
        {
            mLastGroupNumber = lastGroupNumber;
            return this;
        }

        public BuilderBase<UCameraMedia> setLrvExists(boolean lrvExists)
        {
            mLrvExists = lrvExists;
            return this;
        }

        public BuilderBase<UCameraMedia> setModified(long modifiedDate)
        {
            mModifiedDate = modifiedDate;
            return this;
        }

        public BuilderBase<UCameraMedia> setCreated(long createDate)
        {
            mCreatedDate = createDate;
            return this;
        }

        /**
         * Adding the same number twice has no further effect.
         */
        public BuilderBase<UCameraMedia> addMissingGroupNumber(int groupNumber)
        {
            mMissingGroupNumbers.put(groupNumber, 1);
            return this;
        }

        /**
         * Also derives mFolderId from the directory name.
         */
        public BuilderBase<UCameraMedia> setDirectory(String directory)
        {
            mDirectory = directory;
            mFolderId = getFolderId(directory);
            return this;
        }

        public BuilderBase<UCameraMedia> setFilename(String filename)
        {
            mFilename = filename;
            return this;
        }

        /**
         * mType and mCreatedDate are left as they are, so they carry over to the next entry unless
         * set again.
         */
        public void reset()
        {
            mGroupId = -1;
            mFolderId = -1;
            mFileSize = -1;
            mFileSizeLowRes = -1;
            mFirstGroupNumber = -1;
            mLastGroupNumber = -1;
            mModifiedDate = -1;
            mLrvExists = true;
            mMissingGroupNumbers.clear();
            mFilename = null;
            mDirectory = null;
        }

        /**
         * Parses the first three characters when the name has at least four, so "100GOPRO" gives
         * 100. Shorter or non-numeric names give -1.
         */
        private int getFolderId(String directory)
        {
            int result = -1;
            if (!TextUtils.isEmpty(directory) && directory.length() >= 4)
            {
                result = GPNumberUtil.tryParseInt(directory.substring(0, 3), -1);
            }
            return result;
        }

        /**
         * A group id of 0, or the unset -1, marks a single file.
         */
        private boolean isGroup()
        {
            return mGroupId > 0;
        }

        /**
         * NONE, and any other position, uses the plain "G" format.
         */
        private String buildGroupFilename(Camera3dPosition position, int groupId, int fileId)
        {
                String ret;
                switch(position)
                {
                    case LEFT:
                        ret = String.format(Locale.US, GROUP_3D_FORMAT_LEFT, groupId, fileId);
                        break;
                    case RIGHT:
                        ret = String.format(Locale.US, GROUP_3D_FORMAT_RIGHT, groupId, fileId);
                        break;
                    default:
                        ret = String.format(Locale.US, GROUP_FORMAT, groupId, fileId);
                }

                return ret;
        }

        /**
         * Every item gets the builder's shared type, folder, sizes and dates. Only the path, file
         * id and video paths depend on the filename.
         */
        private GpCameraMedia buildThumbnail(String filename, String directory)
        {
            final GpCameraMedia result = new GpCameraMedia();

            if (GPTextUtil.endsWithIgnoreCase(filename, VIDEO_SUFFIX))
            {
                result.setIsVideo(true);
            }

            result.setFilePathOnCamera("/" + directory + "/" + filename);
            result.setType(mType);
            result.setFolderId(mFolderId);
            result.setFileId(getFileId(filename));
            result.setHighResFileSize(mFileSize);
            // The default applies unless the listing gave a positive low-res size.
            result.setLowResFileSize(SIZE_LOW_RES);

            if(mFileSizeLowRes > 0){
                result.setLowResFileSize(mFileSizeLowRes);
            }
            //time stamp in json is in seconds
            result.setModifiedDate(mModifiedDate * 1000L);
            // An unset date of -1 becomes -1000.
            result.setCreatedDate(mCreatedDate * 1000L);

            if (result.isVideo())
            {
                result.setHasLrv(mLrvExists);
                // Unlike the camera path, this path has no leading slash and the name is
                // URL-decoded. "100GOPRO" with "GOPR0042.MP4" gives the low-res path
                // "100GOPRO/GOPR0042.lrv". The suffix is cut by length, so any letter case of
                // ".mp4" works.
                String filePath  =  directory + "/" + Uri.decode(filename);
                final String lrvPath = filePath.substring(0, filePath.length()-VIDEO_SUFFIX.length()) + ".lrv";
                result.setHighResVideoPath(filePath);
                result.setLowResVideoPath(lrvPath);
            }

            return result;
        }

        /**
         * "GOPR0042.MP4" loses its extension to give "GOPR0042", then its last four characters
         * "0042" parse to 42. Names shorter than four characters, or with non-numeric endings,
         * give -1.
         */
        private int getFileId(String fileName)
        {
            int returnValue = -1;
            int i = fileName.lastIndexOf(".");
            // A dot at index 0 is treated as part of the name, not as an extension.
            if(i > 0) {
                fileName = fileName.substring(0, i);
            }

            if(fileName.length() >= FILE_ID_SUFFIX_LENGTH) {
                returnValue = GPNumberUtil.tryParseInt(fileName.substring(fileName.length() - FILE_ID_SUFFIX_LENGTH), returnValue);
            }
            else
            {
                Log.w(TAG, "invalid fileName: " + fileName);
            }

            return returnValue;
        }

        /**
         * Turns the shared GpCameraMedia record into the caller's media type.
         */
        protected abstract UCameraMedia createMedia(GpCameraMedia cameraMedia);
    }
}
