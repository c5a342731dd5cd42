// Host stand-in: the in-memory tables that stand in for the database, one per entity number.
// Rows are kept as snapshots (references as ids, entries as child snapshots) and every read
// hands out a fresh row, as a load from the database would. The presets file (presets.json) is
// loaded at start and again on reset.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    static {
        reset();
    }

    private Store() {
    }

    /** Empties every table and loads the presets again. */
    public static synchronized void reset() {
        TABLES.clear();
        JSONObject presets = Meta.read("presets.json");
        for (Map.Entry<String, Object> table : presets.entrySet()) {
            JSONArray rows = (JSONArray) table.getValue();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(Meta.entityType(table.getKey()));
                for (Map.Entry<String, Object> v : rows.getJSONObject(i).entrySet()) {
                    row.set(v.getKey(), v.getValue() instanceof Integer ? Long.valueOf((Integer) v.getValue()) : v.getValue());
                }
                save(row);
            }
        }
    }

    /** The type of an entity number, as the metadata file declares it. */
    public static DynamicObjectType typeOf(String entity) {
        return Meta.entityType(entity);
    }

    /** A new id from the one generator. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    static Object key(Object id) {
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Meta.table(entity), e -> new LinkedHashMap<>());
    }

    /** Saves the row under its entity number; a row without an id gets one. */
    public static synchronized void save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        if (row.getPkValue() == null || key(row.getPkValue()).equals(0L) || "".equals(row.getPkValue())) {
            row.setPkValue(newId());
        }
        table(entity).put(key(row.getPkValue()), snapshot(row, Meta.entityType(entity)));
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public static synchronized boolean exists(String entity, Object id) {
        return id != null && table(entity).containsKey(key(id));
    }

    /** A fresh copy of the stored row, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Map<String, Object> snap = id == null ? null : table(entity).get(key(id));
        return snap == null ? null : restore(snap, Meta.entityType(entity));
    }

    /** Fresh copies of all rows of an entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType type = Meta.entityType(entity);
        for (Map<String, Object> snap : table(entity).values()) {
            rows.add(restore(snap, type));
        }
        return rows;
    }

    private static Map<String, Object> snapshot(DynamicObject row, DynamicObjectType type) {
        Map<String, Object> snap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (prop == null && !"id".equals(e.getKey()) && !e.getKey().contains(".")) {
                type.addProperty(new DynamicSimpleProperty(e.getKey(), Object.class, null));
            }
            if (prop instanceof MulBasedataProp || v instanceof MulBasedataDynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (Object item : items(v)) {
                    ids.add(item instanceof DynamicObject ? baseId((DynamicObject) item) : item);
                }
                snap.put(e.getKey(), ids);
            } else if (prop instanceof EntryProp || v instanceof DynamicObjectCollection) {
                List<Object> children = new ArrayList<>();
                DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType() : new DynamicObjectType(e.getKey());
                for (Object item : items(v)) {
                    DynamicObject child = (DynamicObject) item;
                    if (child.getPkValue() == null) {
                        child.setPkValue(newId());
                    }
                    children.add(snapshot(child, itemType));
                }
                snap.put(e.getKey(), children);
            } else if (v instanceof DynamicObject) {
                snap.put(e.getKey(), key(((DynamicObject) v).getPkValue()));
            } else if (v instanceof Date) {
                snap.put(e.getKey(), new Date(((Date) v).getTime()));
            } else {
                snap.put(e.getKey(), v);
            }
        }
        return snap;
    }

    private static Object baseId(DynamicObject item) {
        Object base = item.values().get(MulBasedataProp.BASEDATA);
        if (base == null) {
            return key(item.getPkValue());
        }
        return base instanceof DynamicObject ? key(((DynamicObject) base).getPkValue()) : key(base);
    }

    private static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) v);
        }
        return v == null ? new ArrayList<>() : java.util.Collections.singletonList(v);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject restore(Map<String, Object> snap, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : snap.entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (prop instanceof EntryProp && !(prop instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((EntryProp) prop).getItemType();
                DynamicObjectCollection col = new DynamicObjectCollection(itemType, row);
                for (Object child : (List<Object>) v) {
                    col.add(restore((Map<String, Object>) child, itemType));
                }
                row.set(e.getKey(), col);
            } else if (v instanceof List && !((List<Object>) v).isEmpty() && ((List<Object>) v).get(0) instanceof Map) {
                DynamicObjectType itemType = new DynamicObjectType(e.getKey());
                DynamicObjectCollection col = new DynamicObjectCollection(itemType, row);
                for (Object child : (List<Object>) v) {
                    col.add(restore((Map<String, Object>) child, itemType));
                }
                row.set(e.getKey(), col);
            } else if (v instanceof List) {
                row.set(e.getKey(), new ArrayList<>((List<Object>) v));
            } else if (v instanceof Date) {
                row.set(e.getKey(), new Date(((Date) v).getTime()));
            } else {
                row.set(e.getKey(), v);
            }
        }
        return row;
    }
}
