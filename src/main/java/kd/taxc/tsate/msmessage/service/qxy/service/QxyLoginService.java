/*
 * Wraps TaxChannel calls for hosted-account phone binding and tax-bureau login, and converts every
 * channel answer into a TaxResult through toResult. Flows that need a verification code take two
 * calls. The first call (etaxcookie or addSjhmApply) returns a taskId in data, and the second
 * (pushsms or addSjhmDo) sends that taskId back with the code.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import taxchannel.TaxChannel;

/**
 * 千喜云通道的税局登录与托管账号服务：托管账号绑定个人手机号、企业登录税局、企业添加托管账号。
 * 需要验证码的请求返回通道任务号，用户收到验证码后带任务号提交
 */
public class QxyLoginService {

    private static final Log LOGGER = LogFactory.getLog(QxyLoginService.class);

    /**
     * 托管账号绑定个人手机号
     */
    public TaxResult<Object> bindXh(String tgzh, String telephone) {
        return toResult(TaxChannel.bindPhone(tgzh, telephone));
    }

    /**
     * 托管账号解除绑定个人手机号
     */
    public TaxResult<Object> unbindXh(String tgzh, String telephone) {
        return toResult(TaxChannel.unbindPhone(tgzh, telephone));
    }

    /**
     * 托管账号改绑个人手机号：原手机号按存储值传入，去掉"+86-"前缀后交给通道
     */
    public TaxResult<Object> updateXh(String oldTelephone, String telephone, String tgzh) {
        // removeStart strips only a leading "+86-", so "+86-13900000000" becomes "13900000000",
        // and a number without that prefix passes unchanged.
        return toResult(TaxChannel.rebindPhone(StringUtils.removeStart(oldTelephone, "+86-"), telephone, tgzh));
    }

    /**
     * 企业登录税局：account 为空时用企业已同步到通道的登录账号。需要验证码时 data 含任务号 taskId 和提示 message，
     * 已登录时 data 不含 taskId
     */
    public TaxResult<Object> etaxcookie(Long aggOrgId, String account) {
        // String.valueOf on a null Long would produce the text "null", so a null id is forwarded
        // as null instead.
        return toResult(TaxChannel.etaxLogin(aggOrgId == null ? null : String.valueOf(aggOrgId), account));
    }

    /**
     * 提交税局登录的验证码
     */
    public TaxResult<Object> pushsms(String taskId, String smsCode) {
        return toResult(TaxChannel.verifyLogin(taskId, smsCode));
    }

    /**
     * 申请为企业添加托管账号：验证码发到个人手机号 sjhm，data 含任务号 taskId；account 为操作的登录账号，仅记日志
     */
    public TaxResult<Object> addSjhmApply(String aggOrgId, String account, String sjhm) {
        LOGGER.info("qxy addSjhmApply aggOrgId={} account={} sjhm={}", aggOrgId, account, sjhm);
        return toResult(TaxChannel.applyPhone(aggOrgId, sjhm));
    }

    /**
     * 提交验证码，为企业添加托管账号 tgzh（须已绑定收验证码的手机号）
     */
    public TaxResult<Object> addSjhmDo(String taskId, String smsCode, String tgzh) {
        return toResult(TaxChannel.addPhone(taskId, smsCode, tgzh));
    }

    /**
     * On failure only the channel message is kept. On success answer.data is copied, so it must
     * then be non-null, and the message is added under "message" unless data already has that key.
     * For example, data {taskId=T1} with message "sent" becomes {taskId=T1, message=sent}. The
     * message is also set on the result itself.
     */
    private static TaxResult<Object> toResult(TaxChannel.Answer answer) {
        if (!answer.success) {
            return TaxResult.fail(answer.message);
        }
        Map<String, Object> data = new HashMap<>(answer.data);
        if (answer.message != null) {
            data.putIfAbsent("message", answer.message);
        }
        TaxResult<Object> result = TaxResult.success(data);
        result.setMessage(answer.message);
        return result;
    }
}
