/*
 * A plain mutable carrier for the request that opens a declaration, with getters and setters and
 * no validation.
 */
package kd.taxc.tsate.common.model.request;

/**
 * 打开申报表时的请求数据：组织、申报表类型、申报表主键、所属期、操作（如 read 只读）、是否刷新与数据来源
 */
public class DeclareRequestModel {

    /**
     * The primitive ids default to 0 when not set, so 0 means no organisation or declaration was
     * given.
     */
    private long orgId;
    private String templateType;
    private long id;
    /**
     * The start and end of the tax period are kept as text in whatever format the caller supplies,
     * because nothing here parses them.
     */
    private String skssqq;
    private String skssqz;
    private String operation;
    /**
     * This is a boxed Boolean, so it is null when not set, and unboxing it without a null check
     * throws.
     */
    private Boolean refresh;
    private String dataSource;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
}
