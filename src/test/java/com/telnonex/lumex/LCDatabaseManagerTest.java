/*
 * Checks how LCDatabaseManager stores LumeLight settings in the lc_settings database: a round trip
 * of every field, the upgrade of a version-1 table that lacks later columns, and how new rows get
 * ids and identifiers are matched. Every test reaches the store through
 * LCDatabaseManager.getInstance(mApp). Two of them also open the same file directly with
 * SQLiteDatabase, to plant an old schema or delete a row without going through the manager.
 */
package com.telnonex.lumex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.telnonex.lumecubesdk.LCPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LCDatabaseManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void savedLightReadsBackWithEveryFieldAndKeepsItsRow() {
        LCDatabaseManager db = LCDatabaseManager.getInstance(mApp);
        // Before anything is saved the identifier is unknown, and lookup yields null rather than a
        // default light.
        assertFalse(db.isRegisteredLight("TelnoNexV201"));
        assertNull(db.getLumeLightForIdentifier("TelnoNexV201"));

        db.saveLumeLight(new LumeLight("TelnoNex01", 75, 75, LightDuration.Flash, false, false, LCMode.Camera,
                LCColorKey.BlackColor, LightStatus.Connected_ON, LightModel.TelnoNexPeripheral, false, ""));
        LumeLight light = new LumeLight("TelnoNexV201", 40, 110, LightDuration.OneEighthSecond, true, true, LCMode.Video,
                LCColorKey.OrangeColor, LightStatus.Connected_ON, LightModel.TelnoNexV2Peripheral, true, "Key light");
        db.saveLumeLight(light);
        light.setVideoBrightness(90);
        light.setDuration(LightDuration.TenHertz);
        // Saving the same identifier again updates its row instead of adding one, which the count
        // of 2 below confirms.
        db.saveLumeLight(light);

        assertTrue(db.isRegisteredLight("TelnoNexV201"));
        assertEquals(2, db.getAllLumeLights().size());
        LumeLight read = db.getLumeLightForIdentifier("TelnoNexV201");
        // Flash brightness 40 comes from the first save; video brightness 90 and TenHertz come
        // from the second, so the update rewrote the whole row.
        assertEquals(40, read.getFlashBrightness());
        assertEquals(90, read.getVideoBrightness());
        assertEquals(LightDuration.TenHertz, read.getDuration());
        assertTrue(read.isOptoTriggerOn() && read.isRedEyeModeOn() && read.isDiveModeOn());
        assertEquals(LCMode.Video, read.getLightMode());
        assertEquals(LCColorKey.OrangeColor, read.getColorKey());
        assertEquals(LightModel.TelnoNexV2Peripheral, read.getModel());
        assertEquals("Key light", read.getCustomName());
        // The status is not stored: every light read back is StatusUnknown until it connects.
        assertEquals(LightStatus.StatusUnknown, read.getStatus());
    }

    @Test
    public void olderSchemaGainsNewColumnsAndItsLightsGetModelAndDefaults() {
        // The file name and table name here are the ones the manager opens. The table is made by
        // hand with only the older columns and values stored as text, to look like an old install.
        File path = mApp.getDatabasePath("lc_settings.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table lc_settings (id INTEGER PRIMARY KEY, identifier TEXT, flash_brightness NUMERIC, video_brightness NUMERIC, duration NUMERIC, mode NUMERIC, opto_trigger NUMERIC, redeye NUMERIC)");
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("identifier", "TelnoNexV201");
        row.put("flash_brightness", "50");
        row.put("video_brightness", "60");
        row.put("duration", "Constant");
        row.put("mode", "Video");
        row.put("opto_trigger", "false");
        row.put("redeye", "true");
        old.insert("lc_settings", null, row);
        // Version 1 marks the file as older than the manager's schema, so opening it through
        // getInstance must upgrade it in place and keep the row.
        old.setVersion(1);
        old.close();

        LCDatabaseManager db = LCDatabaseManager.getInstance(mApp);
        LumeLight stored = db.getLumeLightForIdentifier("TelnoNexV201");
        // The upgraded row gets defaults for the columns it lacked: unknown model, black color
        // key, dive mode off and an empty name.
        assertEquals(LightModel.UnknownPeripheral, stored.getModel());
        assertEquals(LCColorKey.BlackColor, stored.getColorKey());
        assertFalse(stored.isDiveModeOn());
        assertEquals("", stored.getCustomName());

        // Looking the light up through a peripheral named TelnoNexV201 sets the V2 model while
        // keeping the stored video brightness and red-eye values; the model is written back to the
        // same row, so the count stays 1.
        LumeLight light = db.getOrCreateLumeLightForPeripheral(new LCPeripheral("TelnoNexV201", "C0:FF:EE:00:00:02"));
        assertEquals(LightModel.TelnoNexV2Peripheral, light.getModel());
        assertEquals(60, light.getVideoBrightness());
        assertTrue(light.isRedEyeModeOn());
        assertEquals(LightModel.TelnoNexV2Peripheral, db.getLumeLightForIdentifier("TelnoNexV201").getModel());
        assertEquals(1, db.getAllLumeLights().size());
    }

    @Test
    public void newLightTakesAFreeRowAndANameFindsOnlyItsOwnLight() {
        LCDatabaseManager db = LCDatabaseManager.getInstance(mApp);
        db.saveLumeLight(light("TelnoNex01"));
        db.saveLumeLight(light("TelnoNexV201"));
        // Rows need not be numbered from 1: here only row 2 is left
        SQLiteDatabase rows = SQLiteDatabase.openDatabase(mApp.getDatabasePath("lc_settings.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        rows.delete("lc_settings", "identifier = ?", new String[]{"TelnoNex01"});
        rows.close();

        db.saveLumeLight(light("TelnoNexL01"));
        assertEquals(2, db.getAllLumeLights().size());
        assertEquals(LightModel.TelnoNexV2Peripheral, db.getLumeLightForIdentifier("TelnoNexV201").getModel());
        // Lookup by identifier is exact: a similar name and the same name in upper case both find
        // nothing.
        assertFalse(db.isRegisteredLight("TelnoNex_201"));
        assertNull(db.getLumeLightForIdentifier("TELNONEXV201"));
    }

    /**
     * Builds a light with default settings, picking the V2 model only when the name contains "V2".
     */
    private static LumeLight light(String name) {
        return new LumeLight(name, 75, 75, LightDuration.Flash, false, false, LCMode.Camera, LCColorKey.BlackColor,
                LightStatus.Connected_ON, name.contains("V2") ? LightModel.TelnoNexV2Peripheral : LightModel.TelnoNexPeripheral, false, "");
    }
}
