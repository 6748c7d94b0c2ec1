/*
 * Sets the camera clock from a Date over BLE, the control HTTP sender or the legacy sender. The
 * constructor formats the date once into a percent-escaped string of six hex values: two-digit
 * year, month, day, hour, minute and second. Both HTTP paths send that string unchanged. The BLE
 * path builds a binary payload at send time with the full year split into two bytes. After a
 * successful BLE set it sends a follow-up query for status id 40. All calendar fields are read in
 * the default time zone.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.common.GPNumberUtil;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.CommandUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class SetDateTimeCommand extends CameraCommandBase<Void>
{

    private static final boolean DEBUG_LOG = true;
    /**
     * Each "%%%02x" writes a literal '%' followed by two lowercase hex digits, one per value, in
     * year, month, day, hour, minute, second order.
     */
    private static final String FORMAT_SET_DATE = "%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x";

    private static final String GPCONTROL = "/command/setup/date_time";
    private static final String TAG = SetDateTimeCommand.class.getSimpleName();
    /**
     * Parses the constant "40", so the value is 40. The -1 default applies only if parsing fails.
     */
    private static final int DATE_TIME_STATUS_ID = GPNumberUtil.tryParseInt("40", -1);

    private final String mDateString;
    private final Date mDate;

    /**
     * The HTTP string is fixed here, but the BLE path reads mDate again at send time. Changing the
     * same Date object afterwards affects only BLE.
     */
    public SetDateTimeCommand(Date date)
    {
        mDateString = formatDate(date);
        mDate = date;
    }

    @Override
    public CameraCommandResult<Void> execute(GpControlHttpCommandSender gpControlHttpCommandSender)
    {
        return new CameraCommandResult<>(
                gpControlHttpCommandSender.sendCommand(GPCONTROL, mDateString));
    }

    @Override
    public CameraCommandResult<Void> execute(LegacyCameraCommandSender legacyCameraCommandSender)
    {
        return new CameraCommandResult<>(legacyCameraCommandSender.sendCommand("camera/TM",
                mDateString, ParameterFlag.FLAG_NONE));
    }

    private String formatDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The "yy" pattern keeps the last two digits of the year. A year ending in 07 gives "07",
        // which parses to 7.
        SimpleDateFormat yearInTwoDigitsFormat = new SimpleDateFormat("yy", Locale.US);
        final int twoDigitYear =
                Integer.parseInt(yearInTwoDigitsFormat.format(cal.getTime()));
        // Calendar.MONTH counts from 0, hence the +1. For example, year 7, month 1, day 15, hour
        // 9, minute 5, second 30 gives "%07%01%0f%09%05%1e".
        return String.format(FORMAT_SET_DATE,
                twoDigitYear,
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
    }

    @Override
    public CameraCommandResult<Void> execute(BleCommandSender bleCommandSender)
    {
        final byte[] bleCmdValue = getBleCommandValue();
        final byte[] params = {13, 0};
        final String debugMessage = getCommandKey() + " date= " + mDateString;

        CameraCommandResult<Void> result = CommandUtils.sendCameraControlCommand(
                bleCommandSender, getCommandKey(), bleCmdValue, params, debugMessage);
        // The status query is sent only after a successful set. Its reply is not read, and it does
        // not change the returned result.
        if (result.isSuccess())
        {
            // Query the date/time status after it was set
            byte[] queryPayload = bleCommandSender.createGetStatusQuery((byte) DATE_TIME_STATUS_ID);
            bleCommandSender.sendWsdkQueryCommand("GetStatusCommand_" + DATE_TIME_STATUS_ID, queryPayload);
        }

        return result;
    }

    private byte[] getBleCommandValue()
    {
        Calendar calendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        byte[] year = GPByteUtils.intToBytes(calendar.get(Calendar.YEAR), new byte[0]);
        // The payload is built only when the year converts to one or two bytes. With two bytes the
        // first becomes yearHigh and the second yearLow. With one byte, yearHigh is 0.
        if (year != null && year.length != 0 && year.length <= 2)
        {
            final byte yearHigh = (byte) (year.length == 2 ? year[0] : 0);
            final byte yearLow = (byte) (year.length == 2 ? year[1] : year[0]);
            final byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
            final byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            final byte hr = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            final byte min = (byte) calendar.get(Calendar.MINUTE);
            final byte sec = (byte) calendar.get(Calendar.SECOND);

            if (DEBUG_LOG)
            {
                Log.d(TAG, "getSetDateTimeCommandValue(): yearHigh=" + GPByteUtils.unsignedByteToInt(yearHigh) +
                        ", yearLow=" + GPByteUtils.unsignedByteToInt(yearLow) + ", month=" + month
                        + ", day=" + day + ", hr=" + hr + ", min=" + min + ",sec=" + sec);
            }

            // Nine bytes: the two leading bytes, then year high and low, 1-based month, day,
            // 24-hour hour, minute and second.
            return new byte[]{13, 7, yearHigh, yearLow,
                    month, day,
                    hr, min, sec};
        } else
        {
            Log.d(TAG, "Invalid year specified...");
            // Any other year size produces an empty payload instead of a partial one.
            return GPByteUtils.EMPTY_BYTES;
        }
    }

    @Override
    public String getCommandKey()
    {
        // Also used as the prefix of the BLE debug message and as the key passed to
        // sendCameraControlCommand.
        return "GPCAMERA_SET_DATE_AND_TIME_ID";
    }
}
