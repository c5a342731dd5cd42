package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报凭证下载的通道策略
 */
public interface ISbpzChannelStrategy {

    /**
     * 该通道是否支持申报凭证下载
     */
    boolean checkSupport();

    /**
     * 一张已缴款申报表需要下载的凭证参数，一张申报表可能对应多个凭证；返回可修改的列表
     */
    List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain);

    /**
     * 已下载的凭证（tsate_sbpz_admin 查询行）能否复用于该凭证参数
     */
    boolean match(Map sbpzParam, DynamicObject sbpzRecord);
}
