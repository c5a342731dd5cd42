/*
 * Runs account checks for the declare configs named in the job parameters, where each key is a
 * config id and each value is a taxpayer number. It loads all the configs in one query. For each
 * one it resolves the taxpayer number to an enterprise id for the QXY supplier and calls a check
 * service found by reflection. It then stamps the returned result and the check time on the
 * config, and saves every stamped config in one batch update at the end.
 */
package kd.taxc.tsate.formplugin.task;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 电子税局-账号校验定时任务
 *
 *
 */
public class AccountTask extends AbstractTsateTask {

    private final static Log LOGGER = LogFactory.getLog(AccountTask.class);

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // MapUtils.isEmpty also covers null, so a job with no parameters only logs an error and
        // returns.
        if (map == null || MapUtils.isEmpty(map)) {
            LOGGER.error("DirectDeclareTask doExecute:map is null or empty");
            return;
        }
        // Every key must parse as a long. A non-numeric key throws NumberFormatException here,
        // before any config is read or saved.
        List<Long> ids = map.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        Map<Long,DynamicObject> declareConfigMap = TsateDeclareConfigBusiness.getDeclareIdMap(ids);
        List<DynamicObject> updateList = new ArrayList<>(8);
        for (Map.Entry<String, Object> entry : map.entrySet()) {

            long id = Long.parseLong(entry.getKey());
            // String.valueOf turns a null value into the text "null", which is then looked up as a
            // taxpayer number.
            String nsrsbh = String.valueOf(entry.getValue());

            String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
            DynamicObject declareConfig = declareConfigMap.get(id);
            // A config deleted since the job was submitted has nothing to check.
            if (declareConfig == null) {
                continue;
            }
            // Passed to the check service as its third, Boolean argument.
            boolean specificsubjectlogin = declareConfig.getBoolean("specificsubjectlogin");
            // 通过反射调用账号校验服务
            String checkResult = "";
            try {
                // The check service is found by class name at runtime. Any failure, such as a
                // missing class, a changed signature or an exception from the call, is logged and
                // leaves the config's previous result in place.
                String clazzName = "kd.taxc.tsate.msmessage.service.qxy.service.QxyAccountService";
                Class<?> clazz = Class.forName(clazzName);
                Method method = clazz.getMethod("checkAccount", String.class,Long.class,Boolean.class);
                // newInstance needs a public no-argument constructor. The long id and boolean flag
                // are autoboxed to match the Long and Boolean parameters in the getMethod lookup.
                checkResult = (String) method.invoke(clazz.newInstance(),aggOrgId,id,specificsubjectlogin);
            }catch (Exception e){
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                continue;
            }

            declareConfig.set("checkresult", checkResult);
            declareConfig.set("accountchecktime", new Date());
            updateList.add(declareConfig);
        }
        // The save is skipped when no config got a result, for example when every reflective call
        // failed.
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }
}
