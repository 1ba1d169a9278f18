/*
 * Stand-in for the analytics service's event parameters: name/value pairs in the order put.
 */
package lib.common.tracking.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public EventParams put(String name, String value) {
        params.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
