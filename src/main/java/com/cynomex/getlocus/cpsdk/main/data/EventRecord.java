/*
 * Wraps one JSON event payload. The constructor parses the text into a flat string map, then pulls
 * out the event id and an optional hour value. Equality hashing is keyed on the event id alone.
 */
package com.cynomex.getlocus.cpsdk.main.data;

import java.util.ArrayList;
import java.util.HashMap;

import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord {

    /**
     * Default type. In the switch below this case does nothing.
     */
    private static final int TYPE_UNSET = 20;

    private int type = TYPE_UNSET;

    private final String jsonText;
    private String eventId;
    private HashMap<String, String> fields;
    /**
     * -1 means the payload had no "next_check_hour" or the text failed to parse.
     */
    private long nextCheckHour = -1;

    public final ArrayList<String> items = new ArrayList<String>();

    public EventRecord(int type, String jsonText){
        this.type = type;
        this.jsonText = jsonText;

        try {
            JSONObject result = new JSONObject(jsonText);
            this.fields = SdkUtils.jsonToMap(result);

            eventId = fields.get("evtId");

            nextCheckHour = -1;
            if(fields.get("next_check_hour") != null){
                // A value that is not a whole number throws NumberFormatException. That is not a
                // JSONException, so it escapes the constructor.
                nextCheckHour = Long.valueOf(fields.get("next_check_hour"));
            }

            switch (type) {

                case TYPE_UNSET:
                    break;

            }

        }catch (JSONException e) {
            // After a parse failure, fields and eventId stay null and nextCheckHour stays -1.
            e.printStackTrace();
        }

    }

    public HashMap<String, String> getFields() {

        // A null or empty map both come back as a new empty map, so callers never receive null.
        if(this.fields != null && this.fields.size() > 0){
            return this.fields;
        }
        return new HashMap<String, String>();
    }

    public int getType() {
        return type;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Records with a null event id all hash to 0.
     */
    @Override
    public int hashCode() {
        if(eventId == null) return 0;
        return eventId.hashCode();
    }

    /**
     * Always reports the entry as valid.
     *
     * @return true
     */
    public boolean isValid() {

        return true;

    }

    @Override
    public String toString() {
        return "";
    }
}
