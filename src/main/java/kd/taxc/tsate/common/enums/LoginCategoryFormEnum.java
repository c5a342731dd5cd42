/*
 * Two login-category groups. Each is tied to a group id, the form that edits its configuration, a
 * localized form name and an optional import-plugin class name, and both share one comma-separated
 * field list. Lookups go by form id or by group id, and the group-id lookup accepts either a Long
 * or a digit string.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 税局登录配置的登录类型分组：分组资料 tsate_declare_config_group 的主键、对应的配置界面、导入插件与共享字段
 */
public enum LoginCategoryFormEnum {

    QYS(2215407977718999040L, "tsate_declare_config", new MultiLangEnumBridge("企业税登录配置", "LoginCategoryFormEnum_0", "taxc-tsate-common"),
            "kd.taxc.tsate.formplugin.declare.DeclareConfigImportPlugin"),
    /**
     * GRS has no import plugin, so getImportplugin returns null for it and callers must handle
     * that.
     */
    GRS(2215408186503069696L, "tsate_declare_config_grs", new MultiLangEnumBridge("个人税登录配置", "LoginCategoryFormEnum_1", "taxc-tsate-common"),
            null);

    /**
     * 各分组配置界面共用的字段
     */
    private static final String SHARE_FIELD = "id,billno,org,taxorgan,logincategory,taxofficelocation,specificsubjectlogin,checkresult,accountchecktime";

    private final Long loginCategoryId;
    private final String formId;
    private final MultiLangEnumBridge formName;
    private final String importplugin;

    LoginCategoryFormEnum(Long loginCategoryId, String formId, MultiLangEnumBridge formName, String importplugin) {
        this.loginCategoryId = loginCategoryId;
        this.formId = formId;
        this.formName = formName;
        this.importplugin = importplugin;
    }

    public Long getLoginCategoryId() {
        return loginCategoryId;
    }

    public String getFormId() {
        return formId;
    }

    public MultiLangEnumBridge getFormName() {
        return formName;
    }

    public String getImportplugin() {
        return importplugin;
    }

    /**
     * Returns the same static list for both groups; split on commas it gives nine field keys.
     */
    public String getShareField() {
        return SHARE_FIELD;
    }

    /**
     * Case-sensitive match on formId; null gives null.
     */
    public static LoginCategoryFormEnum getCategoryByFromId(String formId) {
        for (LoginCategoryFormEnum category : values()) {
            if (category.formId.equals(formId)) {
                return category;
            }
        }
        return null;
    }

    public static LoginCategoryFormEnum getCategoryByGroupId(Long groupId) {
        for (LoginCategoryFormEnum category : values()) {
            if (category.loginCategoryId.equals(groupId)) {
                return category;
            }
        }
        return null;
    }

    public static LoginCategoryFormEnum getCategoryByGroupId(String groupId) {
        // Null, or any text that is not all digits such as "" or "-1", returns null before any
        // parsing. An all-digit string beyond the long range still reaches Long.valueOf and throws
        // NumberFormatException.
        return groupId == null || !groupId.matches("\\d+") ? null : getCategoryByGroupId(Long.valueOf(groupId));
    }
}
