package com.valratro.alansdk.events;

import com.valratro.alansdk.logging.AlanLogger;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A command event.
 */
public class EventCommand {
    /** The event's name. */
    public static final String EVENT_NAME = "command";

    @SerializedName("data")
    private JSONObject data;

    public EventCommand(JSONObject data) {
        this.data = data;
    }

    /**
     * Get event's data.
     * @return json object
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * Create an instance of EventCommand for the given json encoded string.
     * @param payload json encoded string
     * @return the command event
     */
    public static EventCommand fromPayload(String payload) {
        // Starts as an empty object so that data is never null when the payload fails to parse.
        JSONObject data = new JSONObject();
        try {
            // The payload must encode a JSON object; a JSONException is only logged and leaves
            // data empty.
            data = (JSONObject) new JSONTokener(payload).nextValue();
        } catch (JSONException e) {
            AlanLogger.e("failed to parse payload: " + payload);
        }

        return new EventCommand(data);
    }
}
