package com.torterex.wsdk.domain.camera.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Represents a log entry for tracking connection setup info
 */
public class ConnectionSetupLog implements Parcelable {

    /**
     * Local broadcast intent name
     */
    public static final String ACTION_CONNECTION_SETUP_LOG = "gopro.intent.action.CONNECTION_SETUP_LOG";

    /**
     * Extra on broadcaster containing the ConnectionSetupLog
     */
    public static final String EXTRA_CONNECTION_LOG = "connection_log";

    /**
     * Result for success
     */
    public static final String RESULT_SUCCESS = "SUCCESS";

    /**
     * Result for fail
     */
    public static final String RESULT_FAIL = "FAIL";

    /**
     * Add a subscriber to ConnectionSetupLog events
     * @param context context to add listener to
     * @param receiver receiver to add
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // Uses a local broadcast, so receivers only get logs sent within this app process.
        IntentFilter intentFilter = new IntentFilter(ACTION_CONNECTION_SETUP_LOG);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Remove a subscriber from ConnectionSetupLog events
     * @param context context to remove listener from
     * @param receiver receiver to remove
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Every throwable is ignored, so unregistering never propagates an error to the
            // caller.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch(Throwable t) {}
    }

    /**
     * Extract ConnectionSetupLog from a broadcast Intent
     * @param broadcast broadcast to extract log from
     * @return ConnectionSetupLog
     */
    @Nullable
    public static ConnectionSetupLog unpackBroadcast(Intent broadcast) {
        // Returns null for any other action, so a receiver may pass every intent it gets.
        if (!ACTION_CONNECTION_SETUP_LOG.equals(broadcast.getAction())) {
            return null;
        }

        return (ConnectionSetupLog) broadcast.getParcelableExtra(EXTRA_CONNECTION_LOG);
    }

    /**
     * Represents a single event that occurs during BLE connect
     */
    public static class ConnectionSetupEvent implements Parcelable {
        public final long EventTimeMs;
        public final String Result;
        public final String EventType;
        public final String Message;

        /**
         * Events are immutable once built. The parcel order (time, type, result, message) must
         * match writeToParcel.
         */
        private ConnectionSetupEvent(long eventTimeMs, String eventType, String result, String message) {
            EventTimeMs = eventTimeMs;
            EventType = eventType;
            Result = result;
            Message = message;
        }

        private ConnectionSetupEvent(Parcel in) {
            EventTimeMs = in.readLong();
            EventType = in.readString();
            Result = in.readString();
            Message = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(EventTimeMs);
            dest.writeString(EventType);
            dest.writeString(Result);
            dest.writeString(Message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ConnectionSetupEvent> CREATOR = new Creator<ConnectionSetupEvent>() {
            @Override
            public ConnectionSetupEvent createFromParcel(Parcel in) {
                return new ConnectionSetupEvent(in);
            }

            @Override
            public ConnectionSetupEvent[] newArray(int size) {
                return new ConnectionSetupEvent[size];
            }
        };
    }

    public static class ConnectionTypeEnum {
        public static final String CONNECTION_TYPE_UNKNOWN = "UNKNOWN";

        public static final String CONNECTION_TYPE_CONNECT = "CONNECT";
        public static final String CONNECTION_TYPE_RECONNECT = "RECONNECT";

        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}

        /**
         * Any name other than CONNECT or RECONNECT maps to UNKNOWN, including null. So a builder
         * log with no connection type arrives as "UNKNOWN" after a parcel round trip.
         */
        public static String toEnum(String name) {
            if(CONNECTION_TYPE_CONNECT.equals(name)) {
                return CONNECTION_TYPE_CONNECT;
            } else if(CONNECTION_TYPE_RECONNECT.equals(name)) {
                return CONNECTION_TYPE_RECONNECT;
            }
            return CONNECTION_TYPE_UNKNOWN;
        }
    }

    /**
     * Create and populate fields of ConnectionSetupLog
     */
    public static class Builder {
        /**
         * Both times default to 0, so duration is meaningful only after both are set. With only
         * setStart at 1000 and no setEnd, the duration is 0 - 1000 = -1000.
         */
        private long mStartTimeMs = 0;
        private long mEndTimeMs = 0;

        private String mConnectionType;
        /**
         * The result stays SUCCESS unless setEnd or setResult changes it.
         */
        private String mResult = RESULT_SUCCESS;

        private ArrayList<ConnectionSetupEvent> mEvents = new ArrayList<>();

        /**
         * Set the connection type and the current time as start time
         * @param connectionType connection type being logged
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setStart(@ConnectionTypeEnum.Value String connectionType) {
            setStartTime(System.currentTimeMillis());
            setConnectionType(connectionType);
            return this;
        }

        /**
         * Set the result and end time
         * @param result result of connect
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setEnd(String result) {
            setEndTime(System.currentTimeMillis());
            setResult(result);
            return this;
        }

        /**
         * Assign connection type for log
         * @param connectionType connection type being logged
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setConnectionType(@ConnectionTypeEnum.Value String connectionType) {
            mConnectionType = connectionType;
            return this;
        }

        /**
         * Assign result for log
         * @param result result of connect
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setResult(String result) {
            mResult = result;
            return this;
        }

        /**
         * Assign start time in milliseconds
         * @param startTimeMs start time in milliseconds
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setStartTime(long startTimeMs) {
            mStartTimeMs = startTimeMs;
            return this;
        }

        /**
         * Assign end time in milliseconds
         * @param endTimeMs end time in milliseconds
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder setEndTime(long endTimeMs) {
            mEndTimeMs = endTimeMs;
            return this;
        }

        /**
         * Add a ConnectionSetupEvent with a timestamp of now
         * @param eventType event type being logged
         * @param result result of connection event
         * @param message message to include in log
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder addEvent(String eventType, String result, String message) {
            addEvent(System.currentTimeMillis(), eventType, result, message);
            return this;
        }

        /**
         * Add a defined ConnectionSetupEvent
         * @param eventTimeMs time of event
         * @param eventType event type being logged
         * @param result result of connection event
         * @param message message to include in log
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder addEvent(long eventTimeMs, String eventType, String result, String message) {
            // Events keep insertion order. They are not sorted by time.
            mEvents.add(new ConnectionSetupEvent(eventTimeMs, eventType, result, message));
            return this;
        }

        /**
         * Add a ConnectionSetupEvent with a timestamp of now
         * @param eventType event type being logged
         * @param success result of connection event
         * @param message message to include in log
         * @return ConnectionSetupLog builder
         */
        public ConnectionSetupLog.Builder addEvent(String eventType, boolean success, String message) {
            return addEvent(eventType, success ? RESULT_SUCCESS : RESULT_FAIL, message);
        }

        /**
         * Create a populated ConnectionSetupLog
         * @return ConnectionSetupLog
         */
        public ConnectionSetupLog create() {
            // Each call builds a separate log. Later addEvent calls do not change logs already
            // created, because the constructor copies the list into a new array.
            return new ConnectionSetupLog(mConnectionType, mStartTimeMs, mEndTimeMs, mResult, mEvents);
        }
    }

    public final long StartTimeMs;
    public final long EndTimeMs;
    @ConnectionTypeEnum.Value
    public final String ConnectionType;
    public final String Result;
    public final ConnectionSetupEvent[] Events;

    private ConnectionSetupLog(@ConnectionTypeEnum.Value String connectionType, long startTime, long endTime, String result, ArrayList<ConnectionSetupEvent> events) {
        ConnectionType = connectionType;
        StartTimeMs = startTime;
        EndTimeMs = endTime;
        Result = result;

        // An empty event list gives a zero-length array, never null.
        Events = new ConnectionSetupEvent[events.size()];
        if (events.size() > 0) {
            events.toArray(Events);
        }
    }

    private static final String LOG_EVENT_VALUE_SEPARATOR = ",";
    private static final String LOG_FIELD_NAME_SEPARATOR = ":";
    private static final String LOG_NEWLINE = "\n";
    private static final String LOG_FIELD_RESULT = "RESULT";
    private static final String LOG_FIELD_DURATION = "DURATION";
    private static final String LOG_FIELD_TOTAL_EVENTS = "TOTAL_EVENTS";
    private static final String LOG_FIELD_TYPE = "TYPE";

    public static final String EVENT_BLE_RESTART = "BLE_RESTART";
    public static final String EVENT_BLE_ENABLE = "BLE_ENABLE";
    public static final String EVENT_BLE_CANCEL_CONNECT = "BLE_CANCEL_CONNECT";
    public static final String EVENT_BLE_FIND_CAMERA = "BLE_FIND_CAMERA";
    public static final String EVENT_BLE_CONNECT = "BLE_CONNECT";
    public static final String EVENT_BLE_PAIRING = "BLE_PAIRING";
    public static final String EVENT_BLE_PAIRING_COMPLETE = "BLE_PAIRING_COMPLETE";
    public static final String EVENT_BLE_LOAD_SVC_CHAR = "BLE_LOAD_SVC_CHAR";
    public static final String EVENT_BLE_ENABLE_NOTIFY = "BLE_ENABLE_NOTIFY";
    public static final String EVENT_BLE_TEST_CONNECTION = "BLE_TEST_CONNECTION";
    public static final String EVENT_BLE_GET_CAMERA_INFO = "BLE_GET_CAMERA_INFO";
    public static final String EVENT_BLE_SET_CONNECTION_SETTINGS = "BLE_SET_CONNECTION_SETTINGS";
    public static final String EVENT_BLE_SET_WIFI_CONFIG = "BLE_SET_WIFI_CONFIG";
    public static final String EVENT_BLE_GET_WIFI_CONFIG = "BLE_GET_WIFI_CONFIG";

    /**
     * Return duration of connect
     * @return duration of connect
     */
    public long getConnectDurationMs() {
        return (EndTimeMs - StartTimeMs);
    }

    /**
     * The read order must mirror writeToParcel. Events are written inline after their count, so
     * each one is read back through the event CREATOR in turn.
     */
    private ConnectionSetupLog(Parcel in) {
        StartTimeMs = in.readLong();
        EndTimeMs = in.readLong();
        ConnectionType = ConnectionTypeEnum.toEnum(in.readString());
        Result = in.readString();
        int eventCount = in.readInt();
        Events = new ConnectionSetupEvent[eventCount];

        for(int i = 0; i < eventCount; i++) {
            Events[i] = ConnectionSetupEvent.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(StartTimeMs);
        dest.writeLong(EndTimeMs);
        dest.writeString(ConnectionType);
        dest.writeString(Result);
        dest.writeInt(Events.length);
        // Each event writes only its fields, with no class name, which is why the reader needs the
        // count first.
        for(ConnectionSetupEvent event : Events) {
            event.writeToParcel(dest, flags);
        }
    }

    /**
     * Return ConnectionSetupLog as log string
     * @return ConnectionSetupLog as log string
     */
    public String toLogString() {
        // Output example: "DURATION:250\nTYPE:CONNECT\nRESULT:SUCCESS\nTOTAL_EVENTS:1\n", followed
        // by one line per event.
        StringBuilder log = new StringBuilder();

        log.append(LOG_FIELD_DURATION);
        log.append(LOG_FIELD_NAME_SEPARATOR);
        log.append(getConnectDurationMs());
        log.append(LOG_NEWLINE);

        log.append(LOG_FIELD_TYPE);
        log.append(LOG_FIELD_NAME_SEPARATOR);
        log.append(ConnectionType);
        log.append(LOG_NEWLINE);

        log.append(LOG_FIELD_RESULT);
        log.append(LOG_FIELD_NAME_SEPARATOR);
        log.append(Result);
        log.append(LOG_NEWLINE);

        log.append(LOG_FIELD_TOTAL_EVENTS);
        log.append(LOG_FIELD_NAME_SEPARATOR);
        log.append(String.valueOf(Events.length));
        log.append(LOG_NEWLINE);

        getEventsAsLogString(log);

        return log.toString();
    }

    /**
     * Get events as log string
     * @return events as log string
     */
    public String getEventsAsLogString(){
        StringBuilder log = new StringBuilder();

        getEventsAsLogString(log);

        return log.toString();
    }

    /**
     * Get events as log string and append to a provided StringBuilder
     * @param sb StringBuilder to append events to
     */
    public void getEventsAsLogString(StringBuilder sb){
        for(int x = 0; x < Events.length; x++) {
            ConnectionSetupEvent event = Events[x];

            // Event times are written relative to StartTimeMs. With a start of 1000 and an event
            // at 1250, the line is "250,BLE_CONNECT,SUCCESS". The message and its comma are left
            // out when the message is null or empty.
            sb.append(String.valueOf(event.EventTimeMs - StartTimeMs));
            sb.append(LOG_EVENT_VALUE_SEPARATOR);

            sb.append(event.EventType);
            sb.append(LOG_EVENT_VALUE_SEPARATOR);

            sb.append(event.Result);
            if (!TextUtils.isEmpty(event.Message)) {
                sb.append(LOG_EVENT_VALUE_SEPARATOR);
                sb.append(event.Message);
            }

            sb.append(LOG_NEWLINE);
        }
    }

    public static final Creator<ConnectionSetupLog> CREATOR = new Creator<ConnectionSetupLog>() {
        @Override
        public ConnectionSetupLog createFromParcel(Parcel in) {
            return new ConnectionSetupLog(in);
        }

        @Override
        public ConnectionSetupLog[] newArray(int size) {
            return new ConnectionSetupLog[size];
        }
    };

    /**
     * Broadcast ConnectionSetupLog as EXTRA_CONNECTION_LOG on ACTION_CONNECTION_SETUP_LOG
     * @param context context to broadcast
     */
    public void sendBroadcast(Context context) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        Intent broadcastIntent = new Intent(ACTION_CONNECTION_SETUP_LOG);
        // The receiving side reads the log back through unpackBroadcast using this same extra name
        // and action.
        broadcastIntent.putExtra(EXTRA_CONNECTION_LOG, this);

        manager.sendBroadcast(broadcastIntent);
    }
}
