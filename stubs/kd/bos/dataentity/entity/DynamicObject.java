// Stand-in for the host platform's data row: values keyed by property name. Dotted paths read
// through references, multi-references and entries; a reference held as an id reads back as the
// referenced row from the in-memory store; an unset field reads as its declared default; a
// query's row holds only the columns it selected.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * Always reads the value named id, where the platform reads whichever property the type marks
     * as its primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    /** The names of the values this row holds. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return normalize(name, values.get(name));
        }
        if (type.isColumnsOnly()) {
            throw new IllegalArgumentException("the query did not select " + name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) head;
                return col.isEmpty() ? null : col.get(0).get(rest);
            }
            return null;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof EntryProp) {
            return normalize(name, null);
        }
        // A name that is neither set nor declared reads as null here, where the platform's row
        // throws for a property its type lacks.
        return prop instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) prop).getDefaultValue() : null;
    }

    /** The value at a property index in the host's order: the primary key, then the type's properties. */
    public Object get(int index) {
        return index == 0 ? getPkValue() : get(type.getProperties().get(index - 1).getName());
    }

    /**
     * Stores any name without a check, where the platform rejects a property that the row's type
     * does not declare.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    private Object normalize(String name, Object raw) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof BasedataProp && raw != null && !(raw instanceof DynamicObject)) {
            DynamicObject row = isEmptyId(raw) ? null : Store.find(((BasedataProp) prop).getBaseEntityId(), raw);
            values.put(name, row);
            return row;
        }
        if (prop instanceof EntryProp && !(raw instanceof DynamicObjectCollection)) {
            EntryProp entry = (EntryProp) prop;
            DynamicObjectCollection col = entry instanceof MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(entry.getItemType(), this)
                    : new DynamicObjectCollection(entry.getItemType(), this);
            for (Object item : asCollection(raw)) {
                if (item instanceof DynamicObject && !(entry instanceof MulBasedataProp)) {
                    col.add((DynamicObject) item);
                } else if (entry instanceof MulBasedataProp) {
                    DynamicObject row = col.addNew();
                    Object id = item instanceof DynamicObject ? baseId((DynamicObject) item) : item;
                    row.set(MulBasedataProp.BASEDATA, item instanceof DynamicObject ? base((DynamicObject) item) : id);
                    row.set(MulBasedataProp.BASEDATA + "_id", id);
                }
            }
            values.put(name, col);
            return col;
        }
        return raw;
    }

    /** A multi-reference item may be given as its referenced row or as a row holding fbasedataid. */
    private static DynamicObject base(DynamicObject item) {
        Object inner = item.values.get(MulBasedataProp.BASEDATA);
        return inner instanceof DynamicObject ? (DynamicObject) inner : item;
    }

    private static Object baseId(DynamicObject item) {
        return item.values.containsKey(MulBasedataProp.BASEDATA) && !(item.values.get(MulBasedataProp.BASEDATA) instanceof DynamicObject)
                ? item.values.get(MulBasedataProp.BASEDATA) : base(item).getPkValue();
    }

    private static Collection<?> asCollection(Object raw) {
        if (raw == null) {
            return java.util.Collections.emptyList();
        }
        if (raw instanceof Collection) {
            return (Collection<?>) raw;
        }
        if (raw instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) raw);
        }
        return java.util.Collections.singletonList(raw);
    }

    private static boolean isEmptyId(Object raw) {
        return (raw instanceof Number && ((Number) raw).longValue() == 0L) || (raw instanceof String && ((String) raw).trim().isEmpty());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(name), this);
        for (Object item : asCollection(v)) {
            if (item instanceof DynamicObject) {
                col.add((DynamicObject) item);
            }
        }
        if (!name.contains(".")) {
            values.put(name, col);
        }
        return col;
    }

    @Override
    public String toString() {
        return type.getName() + values.keySet();
    }
}
