// Replacement for the sibling tax application's taxation systems.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {

    CHAIN_MAINLAND(1L, "中国大陆");

    private final Long id;
    private final String name;

    TaxationSysEnum(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
