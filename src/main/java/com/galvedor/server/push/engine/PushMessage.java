package com.galvedor.server.push.engine;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.push.PNAction;
import com.galvedor.prop.push.PNActions;
import com.galvedor.prop.push.PNMessageProp;
import com.galvedor.push.IPushNotification;
import com.galvedor.text.KString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A push notification payload, serialized as notification JSON: the title and the
 * options (body, tag, icon, data, actions, …).
 * <p>
 * Immutable: the options map is defensively copied and exposed unmodifiable.
 */
public final class PushMessage implements IPushNotification {
    /** The JSON member of the notification title. */
    public static final String TITLE = "title";

    private final String title;
    private final Map<String, Object> options;
    private final long timeToLiveMillis;

    public PushMessage(String title, Map<String, Object> options, long timeToLiveMillis) {
        // The constructor is the single check, so fromJSON and fromProperty throw
        // IllegalArgumentException for a missing title.
        if ((title == null) || title.isEmpty())
            throw new IllegalArgumentException("A notification requires a title");
        this.title = title;
        // Only the map is copied; nested values such as a data JSONObject are shared with the
        // caller. Null options throw NullPointerException.
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
        this.timeToLiveMillis = timeToLiveMillis;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** The notification options (body, tag, actions, data, …). Unmodifiable. */
    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public long getTimeToLiveMillis() {
        return timeToLiveMillis;
    }

    /** An option as string, null if not set or JSON null. */
    public String getOptionString(String option) {
        Object value = options.get(option);
        // JSON null counts as not set, just like an absent option.
        return ((value != null) && (value != JSONObject.NULL)) ? String.valueOf(value) : null;
    }

    /** The notification body (the {@code body} option), null if not set. */
    public String getBody() {
        return getOptionString("body");
    }

    /**
     * The per-message ID ({@code data["iizi"]["message"]}), null if there is none or it
     * is empty.
     */
    public String getMessageID() {
        Object data = options.get("data");
        // data is a JSONObject when it came from the builder or fromJSON, and may be a plain Map
        // when the caller supplied the options directly. Both forms are read.
        Object iizi = (data instanceof JSONObject) ? ((JSONObject)data).opt("iizi")
                : (data instanceof Map) ? ((Map<?, ?>)data).get("iizi") : null;
        Object message = (iizi instanceof JSONObject) ? ((JSONObject)iizi).opt("message")
                : (iizi instanceof Map) ? ((Map<?, ?>)iizi).get("message") : null;
        // A non-string or empty message ID counts as none.
        return (message instanceof String) && !((String)message).isEmpty() ? (String)message : null;
    }

    /** The notification JSON: the title member followed by the options. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(TITLE, title);
        for (Map.Entry<String, Object> option : options.entrySet()) {
            // An option named "title" is skipped so it cannot overwrite the title member.
            if (!TITLE.equals(option.getKey()))
                json.put(option.getKey(), option.getValue());
        }
        return json;
    }

    /** The payload bytes as transported — the UTF-8 encoded JSON text. */
    public byte[] toWireBytes() {
        // The byte length can exceed the character count: "é" is one character but two bytes.
        return toJSON().toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reconstructs the message from its JSON form (see {@link #toJSON()}). */
    public static PushMessage fromJSON(JSONObject json, long timeToLiveMillis) {
        Map<String, Object> options = new LinkedHashMap<>();
        for (String option : json.keySet()) {
            if (!TITLE.equals(option))
                options.put(option, json.get(option));
        }
        // A missing title yields "" and so an IllegalArgumentException from the constructor.
        return new PushMessage(json.optString(TITLE, ""), options, timeToLiveMillis);
    }

    /**
     * The property form of the message — title and body in plain text, tag, icon, data
     * and actions on their own columns, all other options as JSON text.
     */
    public PNMessageProp asProperty(Atom origin) throws PropException {
        PNMessageProp property = new PNMessageProp(origin);
        property.setTitlePlain(title);
        for (Map.Entry<String, Object> option : options.entrySet()) {
            String name = option.getKey();
            Object value = option.getValue();
            // Null values are skipped so the property never holds the text "null".
            if ((value == null) || (value == JSONObject.NULL))
                continue;
            switch (name) {
                case "body" -> property.setBodyPlain(String.valueOf(value));
                case "tag" -> property.setTag(String.valueOf(value));
                case "icon" -> property.setIcon(String.valueOf(value));
                case "data" -> {
                    if (value instanceof JSONObject) {
                        for (String key : ((JSONObject)value).keySet()) {
                            // Data values become strings: a JSON null becomes "", and 5 becomes
                            // "5". fromProperty therefore returns them as strings, except an
                            // "iizi" object, which it parses back from its JSON text.
                            Object data = ((JSONObject)value).isNull(key) ? "" : ((JSONObject)value).get(key);
                            property.putData(key, String.valueOf(data));
                        }
                    } else if (value instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
                            property.putData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    } else
                        property.putOption(name, JSONObject.valueToString(value));
                }
                case "actions" -> {
                    if (value instanceof JSONArray) {
                        PNActions actions = property.getActions();
                        for (int i = 0; i < ((JSONArray)value).length(); i++) {
                            // Non-object entries of the array are dropped. Missing members are
                            // passed as null.
                            JSONObject action = ((JSONArray)value).optJSONObject(i);
                            if (action != null)
                                actions.addAction(action.optString("action", null), action.optString("title", null),
                                        action.optString("icon", null), action.optString("navigate", null));
                        }
                    } else
                        property.putOption(name, JSONObject.valueToString(value));
                }
                // Stored as JSON text: the string x becomes "\"x\"", so fromProperty's tokener
                // restores a string rather than another type.
                default -> property.putOption(name, JSONObject.valueToString(value));
            }
        }
        return property;
    }

    /** Reconstructs the message from its property form (see {@link #asProperty(Atom)}). */
    public static PushMessage fromProperty(PNMessageProp property, long timeToLiveMillis) {
        Map<String, Object> options = new LinkedHashMap<>();
        KString body = property.getBody();
        if (body != null)
            options.put("body", toRawText(body));
        String tag = property.getTag();
        if (tag != null)
            options.put("tag", tag);
        String icon = property.getIcon();
        if (icon != null)
            options.put("icon", icon);
        StringMapProp data = property.getDataProp();
        if (data != null) {
            JSONObject dataJSON = new JSONObject(data.getHashMap());
            // The nested "iizi" object is held as JSON text and is restored as an object.
            String iizi = dataJSON.optString("iizi", null);
            if ((iizi != null) && iizi.startsWith("{")) {
                try {
                    dataJSON.put("iizi", new JSONObject(iizi));
                } catch (Exception ignore) {
                    // not JSON object text: kept as plain string
                }
            }
            options.put("data", dataJSON);
        }
        PNAction[] buttons = property.getActions().getActions();
        if (buttons.length > 0) {
            JSONArray actions = new JSONArray();
            for (PNAction button : buttons) {
                JSONObject action = new JSONObject();
                // putOpt leaves out null members instead of writing JSON null.
                action.putOpt("action", button.getAction());
                action.putOpt("title", button.getTitle());
                action.putOpt("icon", button.getIcon());
                action.putOpt("navigate", button.getNavigate());
                actions.put(action);
            }
            options.put("actions", actions);
        }
        StringMapProp forceSent = property.getOptionsProp();
        if (forceSent != null) {
            for (Map.Entry<String, String> option : forceSent.getHashMap().entrySet()) {
                Object value;
                try {
                    // JSON text becomes its value again: "42" becomes the number 42, and "\"x\""
                    // becomes the string x.
                    value = new JSONTokener(option.getValue()).nextValue();
                } catch (Exception ignore) {
                    // not JSON text: kept as plain string
                    value = option.getValue();
                }
                options.put(option.getKey(), value);
            }
        }
        KString title = property.getTitle();
        // A missing title yields "", which the constructor rejects.
        return new PushMessage((title != null) ? toRawText(title) : "", options, timeToLiveMillis);
    }

    /** The raw text of a KString, plain or HTML depending on its type. */
    private static String toRawText(KString string) {
        return (string.getType() == KString.Type.PLAIN) ? string.getRawPLAINString() : string.getRawHTMLString();
    }

    /**
     * The notification's actions (the objects of {@code options["actions"]}). Empty if the
     * notification has no actions.
     */
    public List<JSONObject> getActions() {
        // Each call returns a new list, but its entries are the JSONObjects held in the options.
        List<JSONObject> result = new ArrayList<>();
        Object actions = options.get("actions");
        if (actions instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray)actions).length(); i++) {
                JSONObject action = ((JSONArray)actions).optJSONObject(i);
                if (action != null) {
                    result.add(action);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
