/*
 * Checks the account and password of a login configuration at the tax channel and turns the
 * outcome into a localized message. The configuration is loaded by id, and its stored taxmanname
 * and taxmanpassword are sent together with the channel-side organisation id. The channel's
 * success flag then picks the text.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import taxchannel.TaxChannel;

/**
 * 千喜云账密检查服务：用税局登录配置的个人登录账号和密码，经通道向税局校验
 */
public class QxyAccountService {

    private static final Log LOGGER = LogFactory.getLog(QxyAccountService.class);

    /**
     * 检查通道侧企业（aggOrgId）的登录配置 configId 的账号密码，返回检查结果文本。
     * specific 表示特定主体登录，账号密码同样取配置的个人登录账号
     */
    public String checkAccount(String aggOrgId, Long configId, Boolean specific) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "tsate_declare_config");
        // A missing configuration yields a message instead of an exception, so callers always get
        // text back.
        if (config == null) {
            return ResManager.loadKDString("税局登录配置不存在。", "QxyAccountService_0", "taxc-tsate-business");
        }
        LOGGER.info("qxy checkAccount aggOrgId={} config={} specific={}", aggOrgId, configId, specific);
        TaxChannel.Answer answer = TaxChannel.checkAccount(aggOrgId, config.getString("taxmanname"), config.getString("taxmanpassword"));
        if (answer.success) {
            return ResManager.loadKDString("账密正确", "QxyAccountService_1", "taxc-tsate-business");
        }
        // The channel's failure reason fills the %s, so the user sees why the check failed.
        return String.format(ResManager.loadKDString("账密错误：%s", "QxyAccountService_2", "taxc-tsate-business"), answer.message);
    }
}
