package baidumap;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies shared by the plug-in's method channel handlers.
 */
final class MethodResults {
    private MethodResults() {}

    /** The plain success reply, {"ok": true}. */
    static Map<String, Object> ok() {
        Map<String, Object> m = new HashMap<>();
        m.put("ok", Boolean.TRUE);
        return m;
    }
}
