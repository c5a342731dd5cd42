/*
 * Serves as the list plugin for tsate_sbpz_admin records and turns toolbar operations into
 * actions: downloading the selected rows' attachments, opening modal forms, re-sending unfinished
 * tasks on refresh, and linking or unlinking tpo_declare_base records. beforeDoOperation validates
 * and runs the immediate actions. afterDoOperation runs the follow-ups for clear, zd and unzd.
 * closedCallBack and confirmCallBack finish the dialog flows those steps open. Organisation
 * filters and defaults come from the user's permitted organisations, reduced to taxpayer
 * organisations. The page cache key zd_zj_sbbids carries selected ids from closedCallBack to
 * confirmCallBack while the append confirmation is open.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.MultiDeclarePageOpenHelper;
import kd.taxc.tsate.business.TsateSbpzBusiness;
import kd.taxc.tsate.business.sbpz.SbpzZdConfigHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.tool.DownloadAttachmentFileHelper;

/**
 * module:申报凭证管理
 */
public class SbpzDownloadPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * Shared by all instances; batch download failures and per-file download exceptions are
     * written here.
     */
    private static final Log logger = LogFactory.getLog(SbpzDownloadPlugin.class);
    public static final String TOOLBARID = "toolbarap";
    public static final String BILLLISTID = "billlistap";
    public static final String TSATE_SBPZ_ADMIN = "tsate_sbpz_admin";
    /**
     * Only unfinished declare records on these two channels are re-sent when the list is
     * refreshed.
     */
    public static final List<String> SBPZ_REFRESH_CHANNEL_CODES = Arrays.asList(SupplierEnum.ZWY.getCode(), SupplierEnum.QXY.getCode());
    /**
     * Created on first use by getDownloadAttachmentFile and kept for the life of this plugin
     * instance; it holds a reference back to this plugin.
     */
    public DownloadAttachmentFileHelper downloadFileHelper;
    /**
     * Permission item key given to the download helper and to the temp-file permission cache for
     * every file this plugin hands out.
     */
    public static final String DOWNLOAD_PZ_PERMISSION = "28T/6NDH==F3";


    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks still reach the operation events below, which pick their branch by
        // operate key.
        this.addItemClickListeners(new String[]{TOOLBARID});
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // Only top-level filters on skssqq are collected here; nested conditions are reached
        // through getNests in the loop below.
        List<QFilter> skssqqFilterList = e.getQFilters().stream()
                .filter(item -> "skssqq".equals(item.getProperty()))
                .collect(Collectors.toList());

        skssqqFilterList.forEach(item -> {
            // An upper bound written against the period start is moved onto the period end, so a
            // "<" bound is compared with skssqz and a period counts only when it ends before the
            // bound.
            if ("<".equals(item.getCP())) {
                // 转换过滤条件为skssqz
                item.__setProperty("skssqz");
            } else {
                //如果skssqq被嵌套了处理嵌套的skssqq过滤条件
                item.getNests(true).forEach((nest) -> {
                    if ("<".equals(nest.getFilter().getCP()) && "skssqq".equals(nest.getFilter().getProperty())) {
                        // 将过滤条件改为skssqz
                        nest.getFilter().__setProperty("skssqz");
                    }
                });
            }
        });
        // The properties are rewritten in place before the base call, so the list query is built
        // from the adjusted filters.
        super.setFilter(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // 设置税务组织
        long orgId = RequestContext.get().getOrgId();
        // Fetches the organisations the current user may use for this app and entity; the result
        // can be empty, partial, or flag that all organisations are allowed.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", TSATE_SBPZ_ADMIN, "47150e89000000ac",
                RequestContext.get().getCurrUserId());
        List<Long> orgList = new ArrayList<>();//全量拥有税务组织的id集合
        // A non-empty result without all-org permission supplies the explicit list; a null or
        // empty result, or all-org permission, falls back to the complete organisation list.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            //没有全量税务组织权限，查找手动维护的所有的组织权限
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }

        }
        if (!CollectionUtils.isEmpty(orgList)) {
             // Removes organisations that are not taxpayers, changing the list in place.
             orgList = excludeByTaxPayer(orgList, true);
        }
        // The default is the current organisation when it is still permitted, otherwise the first
        // remaining id; an empty list leaves the filter without a default.
        if (!CollectionUtils.isEmpty(orgList)) {
            if (orgList.contains(orgId))
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgId));
            else
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgList.get(0)));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Downloads the attachments of every selected row; primary keys are collected in selection
        // order.
        if (args.getSource() instanceof Donothing && "xzpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            BillList billlist = this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // With nothing selected, only a tip is shown and the method returns.
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "SbpzDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            List<Object> pkIds = new ArrayList<Object>(list.size());
            for (ListSelectedRow row : list) {
                Object pkId = row.getPrimaryKeyValue();
                pkIds.add(pkId);
            }
            // Reads the attachment entries in attachmentpanelap for the collected keys; each entry
            // map is later read for relativeUrl and name.
            List<Map<String, Object>> fileInfos =  FileUploadUtils.getFileInfos(TSATE_SBPZ_ADMIN, pkIds, "attachmentpanelap",false);
            if (CollectionUtils.isEmpty(fileInfos)) {
                getView().showTipNotification(ResManager.loadKDString("当前申报没有附件，请重新选择。", "SbpzDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // The number of entries decides between per-file downloads and one batch download.
            downloadPZAttachments(fileInfos);
        } else if (args.getSource() instanceof Donothing && "zlxz".equals(((Donothing) args.getSource()).getOperateKey())) {
            // Opens a modal form; closedCallBack matches the "zlxz" action id and confirms
            // submission only when data comes back.
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tsate_sbpz_zlxz");
            formshowParameter.setCaption(ResManager.loadKDString("直连下载", "SbpzDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "zlxz"));
            getView().showForm(formshowParameter);
        } else if (args.getSource() instanceof Donothing && "scpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            // Opens a new tsate_sbpz_admin bill in scpz mode as a modal; the "close" action id
            // makes closedCallBack refresh this list.
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setFormId(TSATE_SBPZ_ADMIN);
            formshowParameter.setCaption(ResManager.loadKDString("上传凭证", "SbpzDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            formshowParameter.getCustomParams().put("opmode", "scpz");
            getView().showForm(formshowParameter);
        } else if (args.getSource() instanceof Refresh && "refresh".equals(((Refresh) args.getSource()).getOperateKey())) {
            // Maps task type numbers to display labels; the keys also form the tasktype filter, so
            // only these four types are re-sent.
            Map<String, String> executetypeMap = new HashMap<>();
            // 扣款记录
            executetypeMap.put("KKJT", ResManager.loadKDString("扣款记录", "SbpzDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
            // 申报记录
            executetypeMap.put("SBJT", ResManager.loadKDString("申报记录", "SbpzDownloadPlugin_9", "taxc-tsate-formplugin", new Object[0]));
            // 申报表文件
            executetypeMap.put("SBBFILE", ResManager.loadKDString("申报表文件", "SbpzDownloadPlugin_11", "taxc-tsate-formplugin", new Object[0]));
            // 申报凭证
            executetypeMap.put(ExecuteTypeEnums.WSPZ.getExecuteType(), ResManager.loadKDString("申报凭证", "SbpzDownloadPlugin_12", "taxc-tsate-formplugin", new Object[0]));
            // Only records with executestatus PROCESSING, a channel in SBPZ_REFRESH_CHANNEL_CODES and a
            // task type from the map are re-sent.
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record", "id,org,sbqj,executetype,tasktype,declarechannel,type,skssqq,skssqz,taxtype.number",
                    new QFilter[]{new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()).and("declarechannel.number", "in", SBPZ_REFRESH_CHANNEL_CODES).and("tasktype.number", "in", new ArrayList<>(executetypeMap.keySet()))});

            // Builds one parameter map per record and dispatches it at once, so N matching records
            // cause N service calls.
            if (executerecords != null) {
                for (DynamicObject executerecord : executerecords) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // The record's tax organisation supplies the unified social credit code sent
                    // as nsrsbh.
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode", new QFilter[]{new QFilter("id", "=", ((DynamicObject) executerecord.get("org")).get("id"))});
                    paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    // The period is cut to year-month text and parsed back with yyyy-MM, which
                    // drops the day before formatting; records whose period gives blank text are
                    // skipped.
                    String sbqjMonth = DateUtils.formatMonth((Date) executerecord.get("sbqj"));
                    if (sbqjMonth == null || "".equals(sbqjMonth)) continue;
                    Date date = DateUtils.stringToDate(sbqjMonth, "yyyy-MM");
                    String format = DateUtils.format(date);
                    paramMap.put("sbqj", format);
                    paramMap.put("org", executerecord.get("org.id"));
                    paramMap.put("recordid", executerecord.get("id"));
                    paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
                    // The lowercased task number is sent as "key" and also used as a parameter
                    // name; a SBJT record gets key "sbjt" and parameter "sbjt" set to the SBJT
                    // label from the map above.
                    String taskKey = executerecord.getDynamicObject("tasktype").getString("number").toLowerCase();
                    paramMap.put("key", taskKey);
                    paramMap.put("declareTypeNumber", executerecord.getString("type"));
                    paramMap.put("supplier", executerecord.getDynamicObject("declarechannel").getString("number"));
                    // The voucher type is derived from the channel number together with the
                    // lowercased task key.
                    paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(executerecord.getDynamicObject("declarechannel").getString("number"), taskKey));
                    paramMap.put(taskKey, executetypeMap.get(executerecord.getDynamicObject("tasktype").getString("number")));
                    paramMap.put("taxtype", executerecord.getString("taxtype.number"));
                    paramMap.put("isQuery", Boolean.TRUE);
                    // Each call goes out synchronously through the dispatch service inside the
                    // loop.
                    sendTask(paramMap);
                }
            }
        } else if (args.getSource() instanceof Donothing && "zd".equals(((Donothing) args.getSource()).getOperateKey())) {

            // 指定只能选一条记录进行操作
            int selectSize = getSelectedRows().size();
            // Exactly one row is required; cancelling here keeps afterDoOperation's zd branch from
            // running, and that branch reads the first selected row.
            if (selectSize != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作，如需多份申报凭证指定一份申报表，可分多次指定。", "SbpzDownloadPlugin_13", "taxc-tsate-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object pk = getSelectedRows().get(0).getPrimaryKeyValue();
            // 只有申报表或完税证明请求执行指定
            DynamicObject sbpzDyn = BusinessDataServiceHelper.loadSingle(pk, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
            // Only pztype "1" or "2" may go on; any other value, including null, cancels with a
            // tip.
            String pztype = sbpzDyn.getString("pztype");
            if (!("1".equals(pztype) || "2".equals(pztype))) {
                getView().showTipNotification(ResManager.loadKDString("请先选择申报表或完税证明，再执行此操作。", "SbpzDownloadPlugin_14", "taxc-tsate-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 检查是否满足指定条件
            if (!SbpzZdConfigHelper.zdCheck(sbpzDyn)) {
                // When SbpzZdConfigHelper.zdCheck rejects the record, the operation is cancelled
                // with an error notification.
                getView().showErrorNotification(ResManager.loadKDString("申报凭证已关联了申报表，不允许再次指定，可先取消指定后再执行指定操作。", "SbpzDownloadPlugin_15", "taxc-tsate-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else if (args.getSource() instanceof Donothing && "unzd".equals(((Donothing) args.getSource()).getOperateKey())) {
            // Every selected record must already have at least one sbb entry; one empty record
            // cancels the whole operation.
            Object[] pks = getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] sbpzDyns = BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
            for (DynamicObject sbpzDyn : sbpzDyns) {
                DynamicObjectCollection sbbDyns = sbpzDyn.getDynamicObjectCollection("sbb");
                // The loop does not stop at the first failure, so the same error can be shown once
                // per record without entries.
                if (sbbDyns.size() == 0) {
                    String err = ResManager.loadKDString("请先选择已关联申报表的数据，再取消指定。", "SbpzDownloadPlugin_18", "taxc-tsate-formplugin", new Object[0]);
                    getView().showErrorNotification(err);
                    args.setCancel(true);

                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base handling runs first; the branches below only act on their own operate keys.
        super.afterDoOperation(afterDoOperationEventArgs);
        // The clear operation deletes the selected rows through the delete operation of
        // tsate_sbpz_admin.
        if (afterDoOperationEventArgs.getSource() instanceof Donothing && "clear".equals(((Donothing) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            BillList billlist = this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SbpzDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Deletion goes through the operation service, so the entity's own delete validation
            // applies to each key.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", TSATE_SBPZ_ADMIN, list.getPrimaryKeyValues());
            String message = deleteResult.getMessage();
            if (deleteResult.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SbpzDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]));
            } else {
                // When the result has no summary message, one is built from each error or
                // validation info, one per line.
                if (StringUtils.isBlank(message)) {
                    StringBuilder errMessage = new StringBuilder();
                    for (IOperateInfo operateInfo : deleteResult.getAllErrorOrValidateInfo()) {
                        errMessage.append(operateInfo.getMessage()).append(System.lineSeparator());
                    }
                    message = errMessage.toString();
                }
                // Errors are shown before the refresh below, so the refresh happens after both
                // success and failure.
                getView().showErrorNotification(message);
            }
            // 刷新列表
            this.getView().invokeOperation("refresh");
        } else if (afterDoOperationEventArgs.getSource() instanceof Donothing && "zd".equals(((Donothing) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            // Opens a modal lookup list of tpo_declare_base records to choose from.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setLookUp(true);
            showParameter.setShowTitle(false);
            String title = ResManager.loadKDString("纳税申报表列表", "SbpzDownloadPlugin_19", "taxc-tsate-formplugin", new Object[0]);
            showParameter.setCaption(title);
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId("tpo_declare_base");
            // The cast expects a Long primary key; beforeDoOperation has already ensured exactly
            // one row is selected.
            Long pzId = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
            // 当前选中单据---凭证
            DynamicObject pzDyn = BusinessDataServiceHelper.loadSingle(pzId, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
            // 返回凭证id
            String actionId = "zdsbb_pzid_" + pzId;
            // The action id carries the record's key, so closedCallBack can reload it without page
            // state; key 1001 gives "zdsbb_pzid_1001".
            showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            // The helper builds the candidate filter from the loaded record, and its value is read
            // as the list of matching ids.
            QFilter q = SbpzZdConfigHelper.zdSbbF7Qfilter(pzDyn);
            List<Long> qvalue = (List<Long>) q.getValue();
            // When no ids match, only an error explaining the matching rules is shown and the
            // lookup is not opened.
            if (qvalue == null || qvalue.size() == 0) {
                String tip = ResManager.loadKDString("未找到符合条件的数据，匹配条件为：税务组织、所属税期、税种或申报表类型且申报状态为申报成功，请检查申报凭证或申报表数据。", "SbpzDownloadPlugin_22", "taxc-tsate-formplugin", new Object[0]);
                getView().showErrorNotification(tip);
                return;
            }
            showParameter.getListFilterParameter().setFilter(q);
            getView().showForm(showParameter);

        } else if (afterDoOperationEventArgs.getSource() instanceof Donothing && "unzd".equals(((Donothing) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            // Each selected key is unlinked separately, then a success message is shown and the
            // list is refreshed.
            Object[] pzIds = getSelectedRows().getPrimaryKeyValues();
            for (Object pk : pzIds) {
                TsateSbpzBusiness.unzdSbb((Long) pk);
            }
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SbpzDownloadPlugin_16", "taxc-tsate-formplugin", new Object[0]));
            BillList billList = this.getControl(BILLLISTID);
            billList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id picks the dialog flow; ids starting with zdsbb_pzid_ or opensbb are
        // matched by prefix.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase("close", actionId)) {
            //刷新列表
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equalsIgnoreCase("zlxz", actionId)) {
            // A successful submission is reported only when the modal form returned data; closing
            // it without data shows nothing.
            if (closedCallBackEvent.getReturnData() != null) {
                getView().showSuccessNotification(ResManager.loadKDString("申报凭证下载任务提交成功。", "SbpzDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
            }
        } else if (actionId.startsWith("zdsbb_pzid_")) {
            // Recovers the record key from the action id set in afterDoOperation.
            Long pzId = Long.parseLong(actionId.replace("zdsbb_pzid_", ""));
            DynamicObject pzDyn = BusinessDataServiceHelper.loadSingle(pzId, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
            // The lookup returns the chosen rows; an empty or missing return means the user closed
            // the list without choosing.
            ListSelectedRowCollection selectCollections = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectCollections == null || selectCollections.size() == 0)
                return;
            List<Long> sbbids = selectCollections.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());
            List<String> sbbidsStr = sbbids.stream().map(item -> item.toString()).collect(Collectors.toList());

            // 二次指定
            List<Long> relationPzIds = TsateSbpzBusiness.queryPzIdBySbbid(sbbids, pzDyn.getString("pztype"));
            // Because pzId is a Long, remove(Object) drops that element rather than an index,
            // leaving only other records linked to the chosen ids with the same pztype.
            relationPzIds.remove(pzId);
            DynamicObject[] sbbDyns = BusinessDataServiceHelper.load("tpo_declare_base", "id,templatetype", new QFilter[]{new QFilter("id", "in", sbbids)});
            for (DynamicObject sbbDyn : sbbDyns) {
                // If any chosen record uses append mode while other linked records exist, the ids
                // are stashed in the page cache and confirmation is asked; the link is then made
                // in confirmCallBack.
                if (SbpzZdConfigHelper.zdSbbZjMode(pzDyn, sbbDyn) && relationPzIds.size() > 0) {
                    getPageCache().put("zd_zj_sbbids", String.join(",", sbbidsStr));
                    getView().showConfirm("", ResManager.loadKDString("所选申报表已经关联了申报凭证，继续指定将追加关联，是否确认指定？", "SbpzDownloadPlugin_17", "taxc-tsate-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("zd_zj", this));
                    return;
                }
            }
            // Otherwise all chosen records are linked at once, followed by a success message and a
            // list refresh.
            TsateSbpzBusiness.zdSbb(pzDyn, Arrays.asList(sbbDyns));
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SbpzDownloadPlugin_16", "taxc-tsate-formplugin", new Object[0]));
            // 刷新列表
            BillList list = this.getControl(BILLLISTID);
            list.refresh();

        } else if (actionId.startsWith("opensbb")) {
            // The lookup opened from the hyperlink is single-select, so only the first returned
            // key is opened.
            ListSelectedRowCollection selectCollections = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectCollections == null || selectCollections.size() == 0)
                return;
            List<Object> sbbids = selectCollections.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            Long sbbid = (Long) sbbids.get(0);
            openSbb(sbbid);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The organisation picker is limited to the same permitted organisations used for the
        // default in filterContainerInit.
        if ("org.id".equalsIgnoreCase(fieldName) || "org.number".equalsIgnoreCase(fieldName)) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", TSATE_SBPZ_ADMIN, "47150e89000000ac",
                    RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();//全量拥有税务组织的id集合
            QFilter qFilter = null;
            // Partial permission gives the permitted ids reduced to taxpayers; any other result
            // allows every taxpayer organisation.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                //没有全量税务组织权限，查找手动维护的所有的组织权限
                orgList = hasPermOrgResult.getHasPermOrgs();
                if (!CollectionUtils.isEmpty(orgList)) {
                    orgList = excludeByTaxPayer(orgList, true);
                }
                qFilter = new QFilter("id", "in", orgList);
            } else {
                List<Long> ids = filterByIsTaxpayer(true);
                qFilter = new QFilter("id", "in", ids);
            }
            if (qFilter != null)
                args.getQfilters().add(qFilter);
        }

        // The channel picker is told to list disabled channels too.
        if ("tsate_channel".equals(args.getRefEntityId())) {
            args.addCustomParam("isshowdisabled", "true");
        }
    }

    /**
     * The skssqq column shows the whole period as start and end joined by "-", each formatted as
     * yyyy-MM-dd.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("skssqq".equals(columnDesc.getKey())){
            String skssqq = DateUtils.format(data.getDate("skssqq"), "yyyy-MM-dd");
            String skssqz = DateUtils.format(data.getDate("skssqz"), "yyyy-MM-dd");
            // Since each date already contains hyphens, the shown value is two ten-character dates
            // around one extra hyphen.
            e.setFormatValue(skssqq + "-" + skssqz);
        }

    }

    /**
     * 根据是否为纳税人排除税务组织
     *
     * @param orgList        税务组织
     * @param isincludeNoable 纳税人是否含停用
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList, boolean isincludeNoable) {
        // Keeps only ids in the taxpayer set and returns the same list, changed in place; each
        // check scans the taxpayer list.
        List<Long> orgIds = filterByIsTaxpayer(isincludeNoable);
        orgList.removeIf(s -> !orgIds.contains(s));

        return orgList;
    }

    /**
     * 根据是否为纳税人查询税务组织
     *
     * @param isincludeNoable 纳税人是否含停用
     */
    private static List<Long> filterByIsTaxpayer(boolean isincludeNoable) {
        // Taxpayer organisations are selected by istaxpayer; status "1" is added only when
        // isincludeNoable is false.
        QFilter qFilter = new QFilter("istaxpayer", "=", Boolean.TRUE);
        // Every call in this class passes true, so the status condition is not applied here.
        if (!isincludeNoable) {
            qFilter.and(new QFilter("status", "=", "1"));
        }
        // Selects the linked organisation id under the alias id, which the stream below reads.
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{qFilter});
        // An empty query result yields a new empty list, so callers can build an "in" filter from
        // it.
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    private void sendTask(Map<String, Object> params) {
        // Passes the parameter map as the single argument to doCustomService of MessageSendPlugin
        // in the tsate app.
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The continue_download confirmation is handed back to the download helper when the user
        // answers Yes.
        if ("continue_download".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            getDownloadAttachmentFile().continueDownload(e);
        } else if ("zd_zj".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // The ids stashed in closedCallBack are read back; a blank value ends the flow.
            String sbbidsStr = getPageCache().get("zd_zj_sbbids");
            if (kd.bos.util.StringUtils.isEmpty(sbbidsStr)) {
                return;
            }
            // The key is removed before linking, so a later confirmation cannot reuse the same
            // ids.
            getPageCache().remove("zd_zj_sbbids");
            // Splits the comma-joined ids from closedCallBack back into Long values.
            List<Long> sbbids = Arrays.stream(sbbidsStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // The record key is taken from the current list selection rather than from the lookup
            // action id.
            Long pzId = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject pzDyn = BusinessDataServiceHelper.loadSingle(pzId, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
            DynamicObject[] sbbDyns = BusinessDataServiceHelper.load("tpo_declare_base", "id,templatetype", new QFilter[]{new QFilter("id", "in", sbbids)});
            // Links the reloaded records in one call and refreshes the list; no success
            // notification is shown on this path.
            TsateSbpzBusiness.zdSbb(pzDyn, Arrays.asList(sbbDyns));
            BillList billList = this.getControl(BILLLISTID);
            billList.refresh();
        }
    }

    /**
     * The helper is built with this plugin and the download permission key on first use.
     */
    private DownloadAttachmentFileHelper getDownloadAttachmentFile() {
        if (downloadFileHelper == null) {
            downloadFileHelper = new DownloadAttachmentFileHelper(this, DOWNLOAD_PZ_PERMISSION);
        }
        return downloadFileHelper;
    }

    protected void downloadPZAttachments(List<Map<String, Object>> urlInfos) {
        //逐个下载
        if (urlInfos.size() <= 10) {
            for (Map<String, Object> urlInfo : urlInfos) {
                downloadSingleAttachement(urlInfo);
            }
            getView().showSuccessNotification(ResManager.loadKDString("下载附件成功", "SbpzDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        } else {
            try {
                // 批量下载附件，失败时改为逐个下载
                getDownloadAttachmentFile().batchDownloadAttachmentFiles();
            } catch (Throwable e) {
                // The success notification is shown only on the per-file paths; a batch download
                // that succeeds shows none here.
                logger.error("SbpzDownloadPlugin.beforeDoOperation error:" + e.getMessage(), e);
                for (Map<String, Object> urlInfo : urlInfos) {
                    downloadSingleAttachement(urlInfo);
                }
                getView().showSuccessNotification(ResManager.loadKDString("下载附件成功", "SbpzDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
            }
        }
    }

    // 下载单个附件
    protected void downloadSingleAttachement(Map<String, Object> urlInfo) {
        // Entries missing a relative url or a name are skipped without notice.
        Object url = urlInfo.get("relativeUrl");
        Object name = urlInfo.get("name");
        if (EmptyCheckUtils.isEmpty(url) || EmptyCheckUtils.isEmpty(name))
            return;
        String fileUrl = url.toString();
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream fis = null;
        try {
            String fileName = name.toString();
            // The attachment content is read from the file service by its relative url.
            fis = service.getInputStream(fileUrl);
            // The stream is copied into the temp file cache under the original file name, and the
            // browser is sent the temp url.
            String tempUrl = tempFileCache.saveAsFullUrl(fileName, fis, 7200);
            getView().download(tempUrl);
            // Registers the temp url with this form's app id, entity and permission key so the
            // download request is checked against them.
            kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils.putTempFilePermissionCache(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), TSATE_SBPZ_ADMIN, SbpzDownloadPlugin.DOWNLOAD_PZ_PERMISSION);
        } catch (Exception e) {
            // Failures are logged, not rethrown, so one bad file does not stop the remaining
            // downloads.
            logger.error(ExceptionUtil.toString(e));
        } finally {
            // The stream is closed in finally whether saving succeeded or not; a close error is
            // only logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error("Failed to close input stream", e);
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // A click on sbb_billno is cancelled and replaced by opening the linked record or a list
        // of them.
        if (e.getFieldName().equals("sbb_billno")) {
            // 点击申报表查看
            e.setCancel(true);
            Long sbpzId = (Long) this.getFocusRowPkId();
            // Queries the record's sbb entries, giving one row per linked id.
            DynamicObjectCollection sbbRows = QueryServiceHelper.query(TSATE_SBPZ_ADMIN, "sbb.fbasedataid", new QFilter[]{new QFilter("id", "=", sbpzId)});

            List<Long> sbbIds = sbbRows.stream().map(item -> item.getLong("sbb.fbasedataid")).collect(Collectors.toList());
            // With exactly one linked id the record opens directly; otherwise a single-select list
            // of the linked ids opens.
            if (sbbIds.size() == 1) {
                openSbb(sbbIds.get(0));
                return;
            }

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setShowTitle(false);
            String title = ResManager.loadKDString("纳税申报表列表", "SbpzDownloadPlugin_19", "taxc-tsate-formplugin", new Object[0]);
            listShowParameter.setCaption(title);
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setBillFormId("tpo_declare_base");
            listShowParameter.setLookUp(true);
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", sbbIds));
            // The "opensbb" action id sends the chosen row to closedCallBack, which opens it
            // through openSbb.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "opensbb"));
            getView().showForm(listShowParameter);
        }
    }

    private void openSbb(Long sbbid) {
        // 根据申报表id获取模板类型
        List<DynamicObject> declares = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Lists.newArrayList(sbbid)).getData();
        if (!CollectionUtils.isEmpty(declares)) {
            DynamicObject declare = declares.get(0);
            String type = declare.getString("templatetype.id");
            Map<String, Object> customParams = new HashMap<>(16);
            // 是否是新模板标识
            customParams.put("isNewTemplate", TemplateTypeBusiness.isNewTemplate(type));
            MultiDeclarePageOpenHelper.openDeclareSbb(getView(), type, sbbid, null, customParams);
        }
    }


}
