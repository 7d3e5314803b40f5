// Stand-in for Firebase 2.x DataSnapshot: an immutable copy of one node of the local database tree (see Firebase),
// mapped to objects with Jackson like the original.
package com.firebase.client;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Firebase ref;
    private final Object value;

    DataSnapshot(Firebase ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public Object getValue() {
        return Firebase.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Firebase.MAPPER.convertValue(getValue(), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        ParameterizedType type = (ParameterizedType) t.getClass().getGenericSuperclass();
        return Firebase.MAPPER.convertValue(getValue(),
                Firebase.MAPPER.getTypeFactory().constructType(type.getActualTypeArguments()[0]));
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Firebase.get(value, path));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Object key : ((Map<?, ?>) value).keySet()) children.add(child((String) key));
        return children;
    }
}
