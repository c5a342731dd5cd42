// Stand-in for the host platform's multi-language text: one text, shown in every language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        // Keeps only the first value the map yields and drops the other languages, which the
        // platform would keep.
        return new LocaleString(map == null ? null : map.values().stream().findFirst().orElse(null));
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
