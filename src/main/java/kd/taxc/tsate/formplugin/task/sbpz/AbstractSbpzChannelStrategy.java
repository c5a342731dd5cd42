/*
 * Holds the channel a strategy was created for and gives subclasses two helpers: one builds the
 * base download parameters for a declaration, the other decides whether a downloaded record
 * belongs to the same organization and period. setChannel must be called before genBaseSbpzParams,
 * because every map it builds copies channelId and channelNumber.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报凭证通道策略的公共部分：策略所属的通道、申报表的基础凭证参数、所属期匹配
 */
public abstract class AbstractSbpzChannelStrategy implements ISbpzChannelStrategy {

    private Long channelId;

    private String channelNumber;

    /**
     * 工厂创建策略时设置所属通道
     */
    void setChannel(Long channelId, String channelNumber) {
        this.channelId = channelId;
        this.channelNumber = channelNumber;
    }

    public Long getChannelId() {
        return channelId;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    /**
     * 申报表的基础凭证参数：组织、纳税人识别号、所属期起止、申报期间（申报日期所在月）及通道
     */
    protected Map<String, Object> genBaseSbpzParams(DynamicObject declareMain) {
        Map<String, Object> params = new HashMap<>(16);
        long orgId = declareMain.getLong("org");
        params.put("orgid", orgId);
        // The taxpayer number comes from the tax organization whose id equals the declaration's
        // org. When no such organization exists, nsrsbh is still put into the map, with a null
        // value.
        DynamicObject taxorg = QueryServiceHelper.queryOne("bastax_taxorg", "id,unifiedsocialcode", new QFilter[]{new QFilter("id", "=", orgId)});
        params.put("nsrsbh", taxorg == null ? null : taxorg.getString("unifiedsocialcode"));
        params.put("skssqq", declareMain.getDate("skssqq"));
        params.put("skssqz", declareMain.getDate("skssqz"));
        Date sbrq = declareMain.getDate("sbrq");
        // The filing date is moved to the first day of its month, so a filing on the 15th becomes
        // the 1st of that month. A missing filing date gives null.
        params.put("sbqj", sbrq == null ? null : DateUtils.getFirstDateOfMonth(sbrq));
        params.put("channelid", channelId);
        params.put("channelnumber", channelNumber);
        return params;
    }

    /**
     * 凭证与参数的组织相同且所属期起止同日
     */
    protected boolean checkPeriodMatch(Map sbpzParam, DynamicObject sbpzRecord) {
        Object orgId = sbpzParam.get("orgid");
        // A missing orgid never matches, and neither does a different organization; only then are
        // the dates compared.
        if (orgId == null || DynamicObject.toLong(orgId) != sbpzRecord.getLong("org")) {
            return false;
        }
        return sameDay((Date) sbpzParam.get("skssqq"), sbpzRecord.getDate("skssqq"))
                && sameDay((Date) sbpzParam.get("skssqz"), sbpzRecord.getDate("skssqz"));
    }

    private static boolean sameDay(Date a, Date b) {
        // Compares the two dates as yyyy-MM-dd text, so different times on the same day still
        // match. A null on either side never matches.
        return a != null && b != null && DateUtils.format(a, "yyyy-MM-dd").equals(DateUtils.format(b, "yyyy-MM-dd"));
    }
}
