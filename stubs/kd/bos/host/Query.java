// Host stand-in: evaluates QFilter for real against the in-memory store (=, !=, <>, >, >=, <, <=,
// in, not in, like, not like, is null, is not null, and / or, paths through references and
// collections), sorts by an order-by text, and builds the flat rows of a query.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** A row, and for a flattened query the child row chosen for each collection path. */
    private static final class Ctx {
        final DynamicObject root;
        final Map<String, DynamicObject> bound;

        Ctx(DynamicObject root, Map<String, DynamicObject> bound) {
            this.root = root;
            this.bound = bound;
        }
    }

    /** The stored rows of an entity that pass all filters, sorted by the order-by text. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            Ctx ctx = new Ctx(row, Collections.<String, DynamicObject>emptyMap());
            if (matches(ctx, filters)) {
                rows.add(ctx);
            }
        }
        sort(rows, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx ctx : rows) {
            result.add(ctx.root);
        }
        return result;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        return matches(new Ctx(row, Collections.<String, DynamicObject>emptyMap()), filters);
    }

    /**
     * Flat rows: one per row (and per child row of each collection that a column reaches), keyed
     * by the column's path or its alias; a reference column holds the id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Store.typeOf(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String col : selectFields.split(",")) {
            String c = col.trim();
            if (c.isEmpty()) {
                continue;
            }
            String[] parts = c.split("(?i)\\s+as\\s+");
            columns.put(parts.length > 1 ? parts[1].trim() : c, parts[0].trim());
        }
        List<String> prefixes = new ArrayList<>();
        for (String path : columns.values()) {
            String prefix = collectionPrefix(type, path);
            if (prefix != null && !prefixes.contains(prefix)) {
                prefixes.add(prefix);
            }
        }
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            for (Ctx ctx : expand(row, prefixes)) {
                if (matches(ctx, filters)) {
                    rows.add(ctx);
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity).columnsOnly();
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Ctx ctx : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (Map.Entry<String, String> col : columns.entrySet()) {
                List<Object> vs = values(ctx, col.getValue());
                flat.set(col.getKey(), vs.isEmpty() ? null : vs.get(0));
            }
            result.add(flat);
        }
        return result;
    }

    private static String collectionPrefix(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty prop = t.getProperty(segs[i]);
            if (prop instanceof EntryProp) {
                return String.join(".", Arrays.copyOfRange(segs, 0, i + 1));
            }
            if (!(prop instanceof BasedataProp)) {
                return null;
            }
            t = Store.typeOf(((BasedataProp) prop).getBaseEntityId());
        }
        return null;
    }

    private static List<Ctx> expand(DynamicObject row, List<String> prefixes) {
        List<Ctx> ctxs = new ArrayList<>();
        ctxs.add(new Ctx(row, new HashMap<String, DynamicObject>()));
        for (String prefix : prefixes) {
            List<Ctx> next = new ArrayList<>();
            Object col = row.get(prefix);
            for (Ctx ctx : ctxs) {
                if (col instanceof DynamicObjectCollection && !((DynamicObjectCollection) col).isEmpty()) {
                    for (DynamicObject item : (DynamicObjectCollection) col) {
                        Map<String, DynamicObject> bound = new HashMap<>(ctx.bound);
                        bound.put(prefix, item);
                        next.add(new Ctx(row, bound));
                    }
                } else {
                    Map<String, DynamicObject> bound = new HashMap<>(ctx.bound);
                    bound.put(prefix, null);
                    next.add(new Ctx(row, bound));
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static boolean matches(Ctx ctx, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Ctx ctx, QFilter f) {
        boolean result = compare(values(ctx, f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            boolean other = test(ctx, nest.getFilter());
            result = "and".equals(nest.getOp()) ? result && other : result || other;
        }
        return result;
    }

    /** Every value the path reaches: through a collection it reaches each child row. */
    private static List<Object> values(Ctx ctx, String path) {
        String[] segs = path.trim().split("\\.");
        List<Object> current = new ArrayList<>();
        current.add(ctx.root);
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            String prefix = String.join(".", Arrays.copyOfRange(segs, 0, i + 1));
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                Object v = ((DynamicObject) obj).get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    List<DynamicObject> items = new ArrayList<>();
                    if (ctx.bound.containsKey(prefix)) {
                        if (ctx.bound.get(prefix) != null) {
                            items.add(ctx.bound.get(prefix));
                        }
                    } else {
                        items.addAll((DynamicObjectCollection) v);
                    }
                    for (DynamicObject item : items) {
                        if (last) {
                            Object base = item.get("fbasedataid");
                            result.add(base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : item.getPkValue());
                        } else {
                            next.add(item);
                        }
                    }
                } else if (v instanceof DynamicObject) {
                    if (last) {
                        result.add(((DynamicObject) v).getPkValue());
                    } else {
                        next.add(v);
                    }
                } else if (last) {
                    result.add(v);
                }
            }
            current = next;
        }
        return result;
    }

    private static boolean compare(List<Object> values, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return values.stream().allMatch(Query::isNull);
            case "is not null":
                return !values.stream().allMatch(Query::isNull);
            case "in":
                return values.stream().anyMatch(v -> toList(expected).stream().anyMatch(e -> equal(v, e)));
            case "not in":
                return values.isEmpty() || values.stream().anyMatch(v -> toList(expected).stream().noneMatch(e -> equal(v, e)));
            case "=":
                return values.stream().anyMatch(v -> equal(v, expected));
            case "!=":
            case "<>":
                return values.isEmpty() || values.stream().anyMatch(v -> !equal(v, expected));
            case "like":
                return values.stream().anyMatch(v -> v != null && like(v.toString(), String.valueOf(expected)));
            case "not like":
                return values.stream().noneMatch(v -> v != null && like(v.toString(), String.valueOf(expected)));
            case ">":
                return values.stream().anyMatch(v -> order(v, expected) > 0);
            case ">=":
                return values.stream().anyMatch(v -> order(v, expected) >= 0 && order(v, expected) != Integer.MIN_VALUE);
            case "<":
                return values.stream().anyMatch(v -> order(v, expected) < 0 && order(v, expected) != Integer.MIN_VALUE);
            case "<=":
                return values.stream().anyMatch(v -> order(v, expected) <= 0 && order(v, expected) != Integer.MIN_VALUE);
            default:
                throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Whether two field values are the same: rows by id, collections by their rows' ids. */
    public static boolean same(Object a, Object b) {
        if (a instanceof Collection || b instanceof Collection) {
            return ids(a).equals(ids(b));
        }
        return equal(a, b);
    }

    private static List<Object> ids(Object v) {
        List<Object> ids = new ArrayList<>();
        for (Object item : v instanceof Collection ? (Collection<?>) v : Collections.emptyList()) {
            Object base = item instanceof DynamicObject ? ((DynamicObject) item).get("fbasedataid") : null;
            ids.add(Store.key(plain(base != null ? base : item)));
        }
        return ids;
    }

    static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Orders two values; Integer.MIN_VALUE when either is missing or they do not compare. */
    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da == null || db == null ? Integer.MIN_VALUE : da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static void sort(List<Ctx> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Ctx> c = (x, y) -> {
                List<Object> vx = values(x, words[0]);
                List<Object> vy = values(y, words[0]);
                Object ox = vx.isEmpty() ? null : vx.get(0);
                Object oy = vy.isEmpty() ? null : vy.get(0);
                if (ox == null || oy == null) {
                    return ox == oy ? 0 : ox == null ? -1 : 1;
                }
                int r = order(ox, oy);
                return r == Integer.MIN_VALUE ? 0 : r;
            };
            if (desc) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }
}
