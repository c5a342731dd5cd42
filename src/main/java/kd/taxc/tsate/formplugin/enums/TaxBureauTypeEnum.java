/*
 * Defines login methods, each with a code, a display order, a localized name and the business
 * kinds it applies to. getMatchEnums filters the methods by business kind, while getAllEnums takes
 * all of them. Both build ComboItem options whose caption is the name loaded through
 * MultiLangEnumBridge and whose value is the code. Neither builder reads order, so items follow
 * declaration order.
 */
package kd.taxc.tsate.formplugin.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Only TYPE_02 applies to both business kinds. TYPE_09 applies to personal tax only, and the rest
 * to corporate tax only.
 */
public enum TaxBureauTypeEnum {

    /**
     * 短信验证登录
     */
    TYPE_01("1", 1, new MultiLangEnumBridge("短信验证登录", "TaxBureauTypeEnum_1", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 用户名密码登录
     */
    TYPE_02("2", 2, new MultiLangEnumBridge("用户名密码登录", "TaxBureauTypeEnum_2", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX, TsateBusinessEnum.PERSONAL_TAX)),
    /**
     * ca登录
     */
    TYPE_03("3", 3, new MultiLangEnumBridge("CA验证登录", "TaxBureauTypeEnum_3", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 代理人登录
     */
    TYPE_04("4", 4, new MultiLangEnumBridge("代理人登录", "TaxBureauTypeEnum_4", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 实名登录
     */
    TYPE_05("5", 5, new MultiLangEnumBridge("实名登录", "TaxBureauTypeEnum_5", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 普通登录
     */
    TYPE_06("6", 6, new MultiLangEnumBridge("普通登录", "TaxBureauTypeEnum_6", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 快捷登录
     */
    TYPE_07("7", 7, new MultiLangEnumBridge("快捷登录", "TaxBureauTypeEnum_7", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 数字证书登录
     */
    TYPE_08("8", 8, new MultiLangEnumBridge("数字证书登录", "TaxBureauTypeEnum_8", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.CORPORATE_TAX)),
    /**
     * 申报密码登录
     */
    TYPE_09("9", 9, new MultiLangEnumBridge("申报密码登录", "TaxBureauTypeEnum_9", "taxc-tsate-formplugin"), Sets.newHashSet(TsateBusinessEnum.PERSONAL_TAX)),
    ;

    private String code;
    private Integer order;
    private MultiLangEnumBridge name;

    /**
     * The business kinds for which this login method is offered; getMatchEnums tests membership in
     * this set.
     */
    private Set<TsateBusinessEnum> baseEnums;

    public Integer getOrder() {
        return order;
    }

    TaxBureauTypeEnum(String code, Integer order, MultiLangEnumBridge name, Set<TsateBusinessEnum> baseEnums) {
        this.code = code;
        this.name = name;
        this.order = order;
        this.baseEnums = baseEnums;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public Set<TsateBusinessEnum> getBaseEnums() {
        return baseEnums;
    }

    /**
     * Replaces the set held by the shared enum constant, which changes what getMatchEnums returns
     * for all later calls.
     */
    public void setBaseEnums(Set<TsateBusinessEnum> baseEnums) {
        this.baseEnums = baseEnums;
    }

    /**
     * 根据业务类型转申报方式
     */
    public static List<ComboItem> getMatchEnums(TsateBusinessEnum businessEnum) {
        // For CORPORATE_TAX this yields eight items (codes 1 to 8), and for PERSONAL_TAX two
        // (codes 2 and 9). A null argument matches none, since no set holds null.
        return Arrays.stream(TaxBureauTypeEnum.values()).filter(s -> s.getBaseEnums().contains(businessEnum)).map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()),s.getCode())).collect(Collectors.toList());
    }

    /**
     * 获取所有申报方式
     */
    public static List<ComboItem> getAllEnums() {
        // Builds all nine options without filtering. The caption text is loaded anew on each call.
        return Arrays.stream(TaxBureauTypeEnum.values()).map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()),s.getCode())).collect(Collectors.toList());
    }

}
