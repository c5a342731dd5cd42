package kd.taxc.tsate.common.upgrade;

/**
 * 数据升级服务：由升级界面按类名加载
 */
public interface ITsateUpgradService {

    /**
     * 升级说明，确认前展示给用户
     */
    String getExplain();

    /**
     * 以任务 id 发起升级
     */
    void upgrade(String taskId);

    /**
     * 任务 id 对应的升级结果
     */
    UpgradeResult getResult(String taskId);
}
