/*
 * Stores one row of settings per light, keyed by its identifier, in the SQLite table lc_settings,
 * and rebuilds LumeLight objects from those rows. Each public query or write opens its own
 * connection to the file at DB_PATH, works inside a transaction, and closes the connection again.
 * The long-lived handle in mDatabase is closed and reopened only around the raw file copies in
 * exportSqlDb and importSqlDb. Every write goes through saveLumeLight, which first looks up the
 * identifier to pick the row id. This includes the defaults created by the getOrCreate methods and
 * the model corrections.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.telnonex.lumecubesdk.LCPeripheral;
import com.torterex.common.GPStreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LCDatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = "LCDatabaseManager";

    /**
     * SQLiteOpenHelper compares this number with the version stored in the file, and calls
     * onUpgrade when the stored one is lower.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "lc_settings.db";
    /**
     * Set by the constructor and read by every per-call openDatabase below, so it is only valid
     * once getInstance has built the singleton.
     */
    private static String DB_PATH;
    private static LCDatabaseManager mLCDatabaseManager;
    private static Context mContext;

    /**
     * The column order here is the contract for every index-based cursor read: 0 id, 1 identifier,
     * 2 flash_brightness, and so on up to 11 custom_name. Reordering or inserting columns shifts
     * every getString index.
     */
    private static final String DATABASE_CREATE =
            "create table lc_settings (id INTEGER PRIMARY KEY, identifier TEXT, flash_brightness NUMERIC, video_brightness NUMERIC, duration NUMERIC, mode NUMERIC, opto_trigger NUMERIC, redeye NUMERIC, color_key NUMERIC, light_model NUMERIC, dive_mode NUMERIC, custom_name TEXT)";

    /**
     * Name of the exported copy, placed at the root of external storage by exportSqlDb and read
     * back by importSqlDb.
     */
    private static final String TEMP_SQL_DB = ".8a24e1bbf4cfc44a52cd617cb732c953.db.tmp";

    /**
     * Writable handle opened at construction. exportSqlDb and importSqlDb close it before copying
     * the file and always reopen it afterwards.
     */
    private SQLiteDatabase mDatabase;

    private LCDatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        DB_PATH = mContext.getDatabasePath(DB_NAME).getAbsolutePath();
        // Opening here makes the helper run onCreate or onUpgrade immediately, so the table and
        // all columns exist before any method opens the file directly by path.
        mDatabase = this.getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized LCDatabaseManager getInstance(Context c) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mLCDatabaseManager == null) {
            mLCDatabaseManager = new LCDatabaseManager(c.getApplicationContext());
        }

        return mLCDatabaseManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Works from any older version because each column is added only when absent. Example: a file
     * lacking all four columns gets four ALTERs, and one lacking only custom_name gets one. Rows
     * that existed before hold null in the new columns, which the readers replace with defaults.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Check if columns exist before adding to gracefully handle DB schema changes
        String[] columnsToAdd = new String[]{"color_key", "light_model", "dive_mode", "custom_name"};

        for (String columnToAdd : columnsToAdd) {
            if (!doesColumnExist(columnToAdd, db)) {
                // Every added column is declared NUMERIC, whatever type DATABASE_CREATE gives it.
                String alterString = String.format("ALTER TABLE lc_settings ADD COLUMN %s NUMERIC", columnToAdd);
                db.execSQL(alterString);
            }
        }
    }

    /**
     * Polls the SQLite database and returns all LumeLights in the database.
     * @return All LumeLights in the database.  All will have status StatusUnknown.
     */
    public ArrayList<LumeLight> getAllLumeLights() {

        ArrayList<LumeLight> lumeLightList = new ArrayList<>();

        // Uses a fresh connection on the file rather than mDatabase, and closes it in the finally
        // block.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String selectLumeLights = "SELECT * FROM lc_settings";

        // Start transaction
        db.beginTransaction();

        Cursor c = null;
        try {
            c = db.rawQuery(selectLumeLights, null);

            while (c.moveToNext()) {
                // Indices follow the column order of DATABASE_CREATE, with index 0 being the id,
                // which is not read here.
                String identifier = c.getString(1);
                String flash_brightness = c.getString(2);
                String video_brightness = c.getString(3);
                String duration = c.getString(4);
                String mode = c.getString(5);
                String opto_trigger = c.getString(6);
                String redeye = c.getString(7);
                String color_key = c.getString(8);
                String light_model = c.getString(9);
                String dive_mode = c.getString(10);
                String custom_name = c.getString(11);

                // Assign defaults for missing items due to DB upgrade
                if (color_key == null) color_key = LCColorKey.BlackColor.name();
                if (light_model == null) light_model = LightModel.UnknownPeripheral.name();
                if (dive_mode == null) dive_mode = "false";
                if (custom_name == null) custom_name = "";

                // Rows whose identifier is the literal text "(null)" are left out of the returned
                // list.
                if (!identifier.equals("(null)")) {
                    // saveLumeLight stores String.valueOf of each field, so valueOf here expects
                    // that text to be a constant name. A non-numeric brightness makes parseInt
                    // throw, and an unknown name makes valueOf throw. The finally block still
                    // closes the connection in both cases.
                    LumeLight lumeLight = new LumeLight(identifier, Integer.parseInt(flash_brightness), Integer.parseInt(video_brightness), LightDuration.valueOf(duration), Boolean.parseBoolean(opto_trigger), Boolean.parseBoolean(redeye), LCMode.valueOf(mode), LCColorKey.valueOf(color_key), LightStatus.StatusUnknown, LightModel.valueOf(light_model), Boolean.parseBoolean(dive_mode), custom_name);
                    lumeLightList.add(lumeLight);
                }
            }

            // Only reads happen here, so committing just ends the transaction cleanly.
            db.setTransactionSuccessful();

        }
        finally {
            if (c != null) c.close();
            db.endTransaction();
            db.close();
        }

        return lumeLightList;
    }

    /**
     * Returns null when no row matches. If several rows share the identifier, each overwrites
     * lumeLight, so the last row read is returned.
     */
    public LumeLight getLumeLightForIdentifier(String identifier) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String selectLumeLight = "SELECT * FROM lc_settings WHERE identifier = ?";

        // Start transaction
        db.beginTransaction();

        LumeLight lumeLight = null;
        Cursor c = null;
        try {
            // String.valueOf turns a null identifier into the text "null", so the query then looks
            // for that text instead of failing.
            c = db.rawQuery(selectLumeLight, new String[]{String.valueOf(identifier)});

            while (c.moveToNext()) {
                String ident = c.getString(1);
                String flash_brightness = c.getString(2);
                String video_brightness = c.getString(3);
                String duration = c.getString(4);
                String mode = c.getString(5);
                String opto_trigger = c.getString(6);
                String redeye = c.getString(7);
                String color_key = c.getString(8);
                String light_model = c.getString(9);
                String dive_mode = c.getString(10);
                String custom_name = c.getString(11);

                // Assign defaults for missing items due to DB upgrade
                if (color_key == null) color_key = LCColorKey.BlackColor.name();
                if (light_model == null) light_model = LightModel.UnknownPeripheral.name();
                if (dive_mode == null) dive_mode = "false";
                if (custom_name == null) custom_name = "";

                // Unlike getAllLumeLights, no "(null)" identifier check is made here.
                lumeLight = new LumeLight(ident, Integer.parseInt(flash_brightness), Integer.parseInt(video_brightness), LightDuration.valueOf(duration), Boolean.parseBoolean(opto_trigger), Boolean.parseBoolean(redeye), LCMode.valueOf(mode), LCColorKey.valueOf(color_key),  LightStatus.StatusUnknown, LightModel.valueOf(light_model), Boolean.parseBoolean(dive_mode), custom_name);
            }

            db.setTransactionSuccessful();

        }
        finally {
            if (c != null) c.close();
            db.endTransaction();
            db.close();
        }

        return lumeLight;
    }

    /**
     * Defaults are 75 flash and video brightness, Flash duration, Camera mode, and the
     * TelnoNexPeripheral model. The new light is saved before it is returned, so a later call
     * finds the row.
     */
    public LumeLight getOrCreateLumeLightForIdentifier(String identifier) {

        LumeLight lumeLight = getLumeLightForIdentifier(identifier);

        if (lumeLight == null) {
            // This light doesn't exist.  Create defaults and return back.
            lumeLight = new LumeLight(identifier, 75, 75, LightDuration.Flash, false,false, LCMode.Camera, LCColorKey.BlackColor, LightStatus.StatusUnknown, LightModel.TelnoNexPeripheral, false, "");
            saveLumeLight(lumeLight);
        }

        return lumeLight;

    }

    /**
     * Polls the SQLite database and either returns the stored
     * LumeLight object for the given LCPeripheral or creates
     * a default LumeLight if it doesn't exist.
     * @param peripheral The LCPeripheral on which the LumeLight
     *                   is based.
     * @return The LumeLight representing the physical light
     * passed in.
     */
    public LumeLight getOrCreateLumeLightForPeripheral(LCPeripheral peripheral) {

        // The Bluetooth device name serves as the row identifier.
        LumeLight lumeLight = getLumeLightForIdentifier(peripheral.getBluetoothDeviceName());

        if (lumeLight != null) {
            // this light already exists. if 'model' is Unknown, figure out model from the peripheral name
            if (lumeLight.getModel() == LightModel.UnknownPeripheral) {
                lumeLight.setModel(LumeLight.getLightModelForPeripheralName(peripheral.getBluetoothDeviceName()));
                saveLumeLight(lumeLight);
            }

            // Upgrade a stored TelnoNex to V2 if the peripheral name identifies it as one
            if (lumeLight.getModel() == LightModel.TelnoNexPeripheral && LumeLight.getLightModelForPeripheralName(peripheral.getBluetoothDeviceName()) == LightModel.TelnoNexV2Peripheral) {
                lumeLight.setModel(LightModel.TelnoNexV2Peripheral);
                saveLumeLight(lumeLight);
            }
        } else {
            // This light doesn't exist.  Create defaults and return back.
            int defaultPower = 75;
            LightModel model = LumeLight.getLightModelForPeripheralName(peripheral.getBluetoothDeviceName());
            if (model == LightModel.TelnoNexV2Peripheral) {
                defaultPower = 60;
            }

            lumeLight = new LumeLight(peripheral.getBluetoothDeviceName(), defaultPower, defaultPower, LightDuration.Flash, false, false, LCMode.Camera, LCColorKey.BlackColor, LightStatus.StatusUnknown, model, false, "");

            saveLumeLight(lumeLight);
        }

        return lumeLight;
    }

    /**
     * Returns true as soon as at least one row has the identifier; the loop only sets the flag.
     */
    public boolean isRegisteredLight(String identifier) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String selectLumeLight = "SELECT * FROM lc_settings WHERE identifier = ?";

        // Start transaction
        db.beginTransaction();

        boolean isRegistered = false;
        try {
            Cursor c = db.rawQuery(selectLumeLight, new String[]{String.valueOf(identifier)});

            while (c.moveToNext()) {
                isRegistered = true;
            }

            c.close();
            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }

        db.close();
        return isRegistered;

    }

    public void saveLumeLight(LumeLight lumeLight) {
        // New lights get the next ID after the highest stored ID; existing lights keep their stored ID.
        int lightID = getLumeLightForIdentifier(lumeLight.getLumeLightIdentifier()) == null ? getNextSqlID() : getSqlIDForIdentifier(lumeLight.getLumeLightIdentifier());
        String insertAndReplaceSQL = "insert or replace into lc_settings (id, identifier, flash_brightness, video_brightness, duration, mode, opto_trigger, redeye, color_key, light_model, dive_mode, custom_name)" +
                "values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // Every value is bound as text. NUMERIC columns turn numeric text such as "75" into
        // numbers, while enum names and "true"/"false" stay text. The readers use getString, so
        // both kinds read back as strings.
        Object[] values = new Object[]{String.valueOf(lightID), String.valueOf(lumeLight.getLumeLightIdentifier()), String.valueOf(lumeLight.getFlashBrightness()), String.valueOf(lumeLight.getVideoBrightness()),
                String.valueOf(lumeLight.getDuration()), String.valueOf(lumeLight.getLightMode()), String.valueOf(lumeLight.isOptoTriggerOn()), String.valueOf(lumeLight.isRedEyeModeOn()), String.valueOf(lumeLight.getColorKey()),
                String.valueOf(lumeLight.getModel()), String.valueOf(lumeLight.isDiveModeOn()), String.valueOf(lumeLight.getCustomName())};

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Start transaction
        db.beginTransaction();

        try {
            db.execSQL(insertAndReplaceSQL, values);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Returns false when external storage is not writable or any stream step fails. mDatabase is
     * reopened at the end in every case except the early storage check.
     */
    public boolean exportSqlDb() {

        // Make sure we can write to external storage
        if (!FileManager.isExternalStorageWritable()) {
            return false;
        }

        // Close the database
        mDatabase.close();

        InputStream ins = null;
        OutputStream outs = null;
        try {
            ins = new FileInputStream(DB_PATH);
        }
        catch (FileNotFoundException | SecurityException fnf) {
            // When the app database cannot be opened, ins stays null and the copy is skipped,
            // leaving success false.
            fnf.printStackTrace();
        }

        boolean success = false;
        if (ins != null) {
            try {
                String tmpDbPath = Environment.getExternalStorageDirectory() + File.separator + TEMP_SQL_DB;
                outs = new FileOutputStream(tmpDbPath);
            }
            catch (FileNotFoundException | SecurityException fnf) {
                fnf.printStackTrace();
            }

            if (outs != null) {
                // Copies in 1024-byte chunks. read returns -1 at end of file, which stops the
                // loop.
                byte[] buffer = new byte[1024];
                int length;

                try {
                    while ((length = ins.read(buffer)) > 0) {
                        outs.write(buffer, 0, length);
                    }

                    outs.flush();
                    outs.close();
                    ins.close();
                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Catches the paths where an exception skipped the explicit closes above.
        GPStreamUtil.closeQuietly(ins);
        GPStreamUtil.closeQuietly(outs);

        // Reopens the helper handle so a later export or import has one to close again.
        mDatabase = this.getWritableDatabase();
        return success;
    }

    /**
     * Overwrites the app database file with the exported copy. The copy is deleted only after the
     * write succeeded.
     */
    public boolean importSqlDb() {

        // Make sure we can read external storage
        if (!FileManager.isExternalStorageReadable()) {
            return false;
        }

        // Transfer bytes from the temporary SQL database back into the app database
        String tmpDbPath = Environment.getExternalStorageDirectory() + File.separator + TEMP_SQL_DB;
        File tmpSqlDb = new File(tmpDbPath);
        InputStream ins = null;
        OutputStream outs = null;

        try {
            ins = new FileInputStream(tmpSqlDb);
        }
        catch (FileNotFoundException | SecurityException fnf) {
            fnf.printStackTrace();
            // Returns before mDatabase is closed, so a missing or unreadable copy leaves the
            // current database open and untouched.
            return false;
        }

        // Closed only once the source stream is open, just before the app database file is
        // overwritten.
        mDatabase.close();

        try {
            outs = new FileOutputStream(DB_PATH);
        }
        catch (FileNotFoundException | SecurityException fnf) {
            fnf.printStackTrace();
        }

        boolean success = false;
        if (outs != null) {
            byte[] buffer = new byte[1024];
            int length;

            try {
                while ((length = ins.read(buffer)) > 0) {
                    outs.write(buffer, 0, length);
                }

                outs.flush();
                outs.close();
                ins.close();
                // The result of delete is not checked, so success is reported even if the copy
                // remains.
                tmpSqlDb.delete();
                success = true;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        GPStreamUtil.closeQuietly(ins);
        GPStreamUtil.closeQuietly(outs);

        // Reopening reads the version stored in the imported file. A copy from an older schema
        // therefore passes through onUpgrade before use.
        mDatabase = this.getWritableDatabase();
        return success;
    }

    /**
     * Returns the id of the last matching row, or 0 when none matches. saveLumeLight calls it only
     * after confirming that a row exists.
     */
    private int getSqlIDForIdentifier(String identifier) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String selectLumeLight = "SELECT * FROM lc_settings WHERE identifier = ?";

        // Start transaction
        db.beginTransaction();

        int id = 0;
        try {
            Cursor c = db.rawQuery(selectLumeLight, new String[]{String.valueOf(identifier)});
            while (c.moveToNext()) {
                id = c.getInt(0);
            }

            c.close();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        db.close();
        return id;
    }

    /**
     * Example: stored ids 1, 2 and 5 give 6. The default of 1 applies only when the query yields
     * no row at all.
     */
    private int getNextSqlID() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        int id = 1;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT MAX(id) FROM lc_settings", null);
            if (c.moveToFirst()) id = c.getInt(0) + 1;
        }
        finally {
            if (c != null) c.close();
            db.close();
        }
        return id;
    }

    /**
     * Receives the database passed to onUpgrade instead of opening the file, since the upgrade
     * runs on that connection before the file is ready for other readers.
     */
    private boolean doesColumnExist(String column, SQLiteDatabase db) {

        boolean exists;
        db.beginTransaction();

        try {
            // LIMIT 0 returns no rows, but the cursor still carries every column name, so
            // getColumnIndex returns -1 only for a column the table lacks.
            Cursor cursor = db.rawQuery("SELECT * FROM lc_settings LIMIT 0", null);
            exists = cursor.getColumnIndex(column) != -1;
            cursor.close();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return exists;
    }
}
