package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small value holders merged under one name; kind says which one a value is:
 * 10 a method call (method and its arguments in payload; target holds the method name too),
 * 3 the upstream resolvers of the call DNS proxy (servers, network),
 * 18 an update fetch result (reply JSON in payload, file path in target),
 * 14 a big-text notification style (bigText, builder),
 * 0 a library found in an APK (ZipFile in target, ZipEntry in payload),
 * 1 the engine injector holding the shared Dart runtime (instance()),
 * 2 a system channel of the engine (channel and its handler).
 */
public final class BridgeCall {
    public final int kind;
    public String method;
    public Object target;
    public Object payload;
    public Object servers;
    public Object network;
    public Object bigText;
    public Object builder;
    public MethodChannel channel;
    public Object handler;
    public Object runtime;

    private static BridgeCall injector;

    /**
     * The first and second values land in the fields of the kind: kind 3 takes servers and
     * network, kind 18 the reply and path, any other kind a method name and its arguments.
     */
    public BridgeCall(Object first, Object second, int kind, boolean marker) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.servers = first;
                this.network = second;
                break;
            case 18:
                this.payload = first;
                this.target = second;
                break;
            default:
                this.method = (String) first;
                this.target = first;
                this.payload = second;
                break;
        }
    }

    public BridgeCall(int kind, boolean marker) {
        this.kind = kind;
    }

    /**
     * The one injector of the process; its Dart runtime is shared by every engine.
     */
    public static synchronized BridgeCall instance() {
        if (injector == null) {
            BridgeCall created = new BridgeCall(1, false);
            created.runtime = new DartRuntime();
            injector = created;
        }
        return injector;
    }

    /**
     * The argument under key, for arguments sent as a map or a JSON object. JSON values come out
     * as maps, lists and plain values, and JSON null as null.
     */
    public final Object argument(String key) {
        Object arguments = this.payload;
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            return plain(((JSONObject) arguments).opt(key));
        }
        throw new ClassCastException();
    }

    private static Object plain(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map map = new HashMap();
            Iterator keys = object.keys();
            while (keys.hasNext()) {
                String name = (String) keys.next();
                map.put(name, plain(object.opt(name)));
            }
            return map;
        }
        return value;
    }
}
