// Stand-in for the host platform's permission items.
package kd.bos.permission.nocode.model;

public enum PermItemEnum {

    NEW("47156aff000000ac"), VIEW("47150e89000000ac"), MODIFY("4715a0df000000ac");

    private final String permId;

    PermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getId() {
        return permId;
    }
}
