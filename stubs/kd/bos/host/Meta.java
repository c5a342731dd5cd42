// Host stand-in: reads the metadata file (metadata.json on the class path) that names, for each
// form, its plug-in classes, and for each entity, its reference, multi-reference, combo and entry
// fields, and the plain fields with a default value ({"default": v}, e.g. a check box). Fields
// that it does not declare are plain values.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {

    private static final JSONObject ROOT = read("metadata.json");
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    static JSONObject read(String resource) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(bytes(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /** Reads a whole stream. */
    public static byte[] bytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** The declaration of a form number, or an empty one. */
    public static JSONObject form(String formId) {
        JSONObject forms = ROOT.getJSONObject("forms");
        JSONObject form = forms == null ? null : forms.getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    /** Whether the metadata file declares the form number. */
    public static boolean known(String formId) {
        JSONObject forms = ROOT.getJSONObject("forms");
        return forms != null && forms.containsKey(formId);
    }

    /** The class registered for a service named cloud/app/name, or null. */
    public static String service(String name) {
        JSONObject services = ROOT.getJSONObject("services");
        return services == null ? null : services.getString(name);
    }

    /** The entity a form number works on: its "entity" key, or the form number itself. */
    public static String entityOf(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    /** The plug-in classes of a form for the given kind: "form", "bill" or "list". */
    public static List<String> plugins(String formId, String kind) {
        JSONArray array = form(formId).getJSONArray(kind);
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.getString(i));
            }
        }
        return result;
    }

    /** Sets the default values the metadata file gives a form's fields ("defaults") on a new row. */
    public static void defaults(String formId, kd.bos.dataentity.entity.DynamicObject row) {
        JSONObject defaults = form(formId).getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(row::set);
        }
    }

    /** The table an entity number is kept in: the "tables" section names the numbers that share one. */
    public static String table(String number) {
        JSONObject tables = ROOT.getJSONObject("tables");
        String table = tables == null ? null : tables.getString(number);
        return table == null ? number : table;
    }

    public static MainEntityType entityType(String number) {
        MainEntityType known = TYPES.get(number);
        if (known != null) {
            return known;
        }
        String table = table(number);
        MainEntityType shared = table.equals(number) ? null : entityType(table);
        return TYPES.computeIfAbsent(number, n -> {
            MainEntityType type = shared == null ? new MainEntityType(n) : new MainEntityType(n, shared.getProperties());
            JSONObject entities = ROOT.getJSONObject("entities");
            JSONObject fields = entities == null ? null : entities.getJSONObject(n);
            if (fields != null) {
                String name = fields.getString("$name");
                if (name != null) {
                    type.setDisplayName(new LocaleString(name));
                }
                declare(type, fields);
            }
            return type;
        });
    }

    private static void declare(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object decl = field.getValue();
            if (name.startsWith("$")) {
                continue;
            }
            if (decl instanceof String) {
                type.addProperty(new BasedataProp(name, (String) decl));
            } else if (decl instanceof JSONArray) {
                type.addProperty(new MulBasedataProp(name, ((JSONArray) decl).getString(0)));
            } else if (((JSONObject) decl).containsKey("combo")) {
                List<ValueMapItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> item : ((JSONObject) decl).getJSONObject("combo").entrySet()) {
                    items.add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                }
                type.addProperty(new ComboProp(name, items, ((JSONObject) decl).get("default")));
            } else if (((JSONObject) decl).containsKey("default")) {
                type.addProperty(new DynamicSimpleProperty(name, Object.class, ((JSONObject) decl).get("default")));
            } else {
                DynamicObjectType itemType = new DynamicObjectType(name);
                declare(itemType, (JSONObject) decl);
                type.addProperty(new EntryProp(name, itemType));
            }
        }
    }
}
