/*
 * Describes one tax-source download. The download handler copies the tax category and source type
 * ids both into the execution record's task context and into the channel request.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.List;

/**
 * 税源信息下载任务消息：一个组织、一个税种分类下的若干税源类型
 */
public class TsateTaxsourceDownloadTaskMsg extends AbstractTsateTaskMsg {

    /**
     * Organisation whose taxpayer number is looked up and sent along with the request.
     */
    private Long orgId;

    /**
     * 税种分类主键
     */
    private Long taxtypeId;

    /**
     * 税源类型主键
     */
    private List<Long> taxsourceTypeIds;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxtypeId() {
        return taxtypeId;
    }

    public void setTaxtypeId(Long taxtypeId) {
        this.taxtypeId = taxtypeId;
    }

    public List<Long> getTaxsourceTypeIds() {
        return taxsourceTypeIds;
    }

    public void setTaxsourceTypeIds(List<Long> taxsourceTypeIds) {
        this.taxsourceTypeIds = taxsourceTypeIds;
    }
}
