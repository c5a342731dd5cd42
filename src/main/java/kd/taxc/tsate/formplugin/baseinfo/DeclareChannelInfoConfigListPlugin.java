/*
 * Drives the list of declaration-channel records ("tsate_declare_channel"), which only ever shows
 * records whose channel is enabled. When the filter panel is built, the channel column is filled
 * with enabled "tsate_channel" entries. getChannelComboItem writes the page-cache keys
 * "defaultchannel" and "channel", and filterContainerInit reads them afterwards to choose the
 * default channel and whether to show the tbsynuser/tbsynsh sync buttons. Enabling records first
 * checks each selected disabled record against the enabled ones for repeated tax-organ/tax-type
 * pairs. Any repeat cancels the operation and reports every clash through dealMessage.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PageShowCommon;

public class DeclareChannelInfoConfigListPlugin extends AbstractListPlugin {

    private static final String CHANNEL = "declarechannel";

    private static final String CHANNEL_NAME = "channelName";

    private static final String TAXORGAN_COPY = "taxorgancopy";

    private static final String TAXORGAN_NUMBER = "taxorganNumber";

    private static final String TAXTYPE_COPY = "taxtypecopy";

    private static final String TAXORGAN = "taxorgan";

    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String NUMBER = "number";

    private static final String BILLNO = "billno";

    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";

    /**
     * Both loads in the enable check use this field list, and dealChannelRelation reads
     * taxorgancopy, taxtypecopy, billno and declarechannel from it.
     */
    private static final String ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY = "id,channel,taxorgancopy,taxtypecopy,billno,declarechannel";

    /**
     * Separates the clash messages so that dealMessage can split them again and count them.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An empty selection only raises a tip here, and the delete operation is not cancelled by
        // this code.
        if (args.getSource() instanceof Delete) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            if (rows == null || rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DeclareChannelInfoConfigListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            }
        } else if (args.getSource() instanceof Donothing && "tbsynuser".equals(((Donothing) args.getSource()).getOperateKey())) {
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_declare_dynuser", getView(), null);
        } else if (args.getSource() instanceof Donothing && "tbsynsh".equals(((Donothing) args.getSource()).getOperateKey())) {
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_declare_dynsh", getView(), null);
        } else if (args.getSource() instanceof StatusConvert && "enable".equalsIgnoreCase(((StatusConvert) args.getSource()).getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            DynamicObject[] objs = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY
                    , new QFilter[]{new QFilter("enable", "=", "1")});
            // Only selected records that are still disabled are checked, so selected records that
            // are already enabled take no part.
            DynamicObject[] selectObjs = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY
                    , new QFilter[]{new QFilter(ID, "in", listSelectedData.getPrimaryKeyValues()).and("enable", "=", "0")});
            List<DynamicObject> allEnableChannels = new ArrayList<>();
            allEnableChannels.addAll(Arrays.asList(objs));
            allEnableChannels.addAll(Arrays.asList(selectObjs));
            StringBuilder failMessage = new StringBuilder();
            for (DynamicObject selectObj : selectObjs) {
                // Removing the record stops it from matching itself, while the other selected
                // records stay in the list. For example, if selected A and B share a pair, A's
                // pass reports the clash with B. B's pass no longer sees A, so the clash is
                // reported once.
                allEnableChannels.remove(selectObj);
                DynamicObjectCollection taxorgancopy = selectObj.getDynamicObjectCollection(TAXORGAN_COPY);
                DynamicObjectCollection taxtypecopy = selectObj.getDynamicObjectCollection(TAXTYPE_COPY);
                String billno = selectObj.getString(BILLNO);
                dealChannelRelation(allEnableChannels, args, taxorgancopy, taxtypecopy, failMessage, billno);
            }
            // Messages from all selected records are gathered before anything is shown. The cancel
            // flag has already been set inside dealChannelRelation.
            if (failMessage.length() > 0) {
                dealMessage(failMessage);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Cleared first so that getChannelComboItem refills both keys from current data, and a
        // previously found SZYH channel does not linger.
        getPageCache().remove("defaultchannel");
        getPageCache().remove("channel");
        List<ComboItem> channelComboItem = getChannelComboItem();
        for (FilterColumn column : filterColumnList) {
            // Only columns that refer to the channel get the combo items and the default value.
            // The default is the SZYH channel's id if one was found, otherwise the first enabled
            // channel's id.
            if (column.getFieldName().startsWith(CHANNEL + ".")) {
                CommonFilterColumn channelColumn = (CommonFilterColumn) column;
                if (!CollectionUtils.isEmpty(channelComboItem)) {
                    channelColumn.setDefaultValue(getPageCache().get("defaultchannel"));
                    channelColumn.setComboItems(channelComboItem);
                }
            }
        }
        // The sync buttons show only when the SZYH channel was found and its number equals
        // the SZYH code.
        getView().setVisible(SupplierEnum.SZYH.getCode().equals(getPageCache().get("channel")), new String[]{"tbsynuser", "tbsynsh"});
    }

    /**
     * 过滤enable为1的数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 为列表添加过滤条件
        e.getQFilters().add(new QFilter(CHANNEL + ".enable", "=", "1"));
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // When no channel is chosen, the sync buttons keep their current visibility.
        Object channelId = args.getFilterValue("declarechannel.id");
        if (channelId == null) {
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(channelId, "tsate_channel");
        if (dyn != null) {
            String channel = dyn.getString(NUMBER);
            boolean isSzyh = SupplierEnum.SZYH.getCode().equals(channel);
            this.getView().setVisible(isSzyh, new String[]{"tbsynuser", "tbsynsh"});
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only the channel picker is narrowed, and other F7 pickers in the filter panel are
        // untouched.
        if ("tsate_channel".equals(args.getRefEntityId())) {
            // 只显示已启用的通道
            QFilter q = new QFilter("enable", "=", "1");
            args.getCustomQFilters().add(q);
        }
    }

    /**
     * 新增、编辑弹窗传递过滤器信息
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only the first selected channel id is passed to the new/edit form, as a string, under
        // the custom parameter key "declarechannel".
        List<Object> channels = (List<Object>) this.getControlFilters().getFilter("declarechannel.id");
        if (!CollectionUtils.isEmpty(channels)) {
            String channel = this.getControlFilters().getFilter("declarechannel.id").get(0).toString();
            e.getParameter().getShowParameter().getCustomParams().put(CHANNEL,channel);
        }
    }

    /**
     * 校验通道记录的 申报税局 和 申报税种 是否和其他可用的通道记录重复
     *
     * @param tobjs        除自身外的其他所有可用的通道记录
     * @param args         重复时用于取消操作
     * @param inputorgans  当前通道记录指定的申报税局
     * @param inputypes    当前通道记录指定的申报税种
     * @param failMessage  提示信息
     * @param billno 编码
     */
    private void dealChannelRelation(List<DynamicObject> tobjs, BeforeDoOperationEventArgs args,
                                     DynamicObjectCollection inputorgans, DynamicObjectCollection inputypes,
                                     StringBuilder failMessage, String billno) {
        // Every enabled record is expanded into one entry per organ×type pair, keyed by the organ
        // id joined to the type name. For example, organ id "100" and a type named "T" give
        // "100T". A later record with the same key overwrites an earlier one, so only the last
        // such record is reported.
        Map<String, Map<String, String>> records = new HashMap<>();
        for (DynamicObject tobj : tobjs) {
            DynamicObjectCollection taxorgans = (DynamicObjectCollection) tobj.get(TAXORGAN_COPY);
            DynamicObjectCollection taxtypes = (DynamicObjectCollection) tobj.get(TAXTYPE_COPY);
            DynamicObject declarechannel = tobj.getDynamicObject(CHANNEL);
            String channelName = declarechannel == null ? "" : declarechannel.getString(NAME);
            for (DynamicObject taxorgan : taxorgans) {
                for (DynamicObject taxtype : taxtypes) {
                    // The code treats the element at index 1 of each multi-basedata row as the
                    // referenced tax organ or tax type object and reads its id or name.
                    String organid = ((DynamicObject) taxorgan.get(1)).getString(ID);
                    String typename = ((DynamicObject) taxtype.get(1)).getString(NAME);
                    Map<String, String> record = new HashMap<>();
                    record.put(NUMBER, tobj.getString(BILLNO));
                    record.put(TAXORGAN_COPY, ((DynamicObject) taxorgan.get(1)).getString(NAME));
                    record.put(TAXTYPE_COPY, ((DynamicObject) taxtype.get(1)).getString(NAME));
                    record.put(CHANNEL_NAME, channelName);
                    records.put(organid + typename, record);
                }
            }
        }
        // Each clash is added twice, and the results set further down drops the repeat, so each
        // one is reported once.
        List<Map<String, String>> clashes = new ArrayList<>(12);
        for (DynamicObject inputorgan : inputorgans) {
            for (DynamicObject inputype : inputypes) {
                String organid = ((DynamicObject) inputorgan.get(1)).getString(ID);
                String typename = ((DynamicObject) inputype.get(1)).getString(NAME);
                if (records.containsKey(organid + typename)) {
                    clashes.add(records.get(organid + typename));
                    clashes.add(records.get(organid + typename));
                }
            }
        }
        if (clashes.size() > 0) {
            // A message is written once per distinct combination of clashing record number, organ
            // and type.
            Set<String> results = new HashSet<>(16);
            for (Map<String, String> clash : clashes) {
                String number = clash.get(NUMBER);
                String organ = clash.get(TAXORGAN_COPY);
                String type = clash.get(TAXTYPE_COPY);
                String key = number + organ + type;
                if (results.contains(key)) {
                    continue;
                }
                // The message names the record being enabled (billno), the organ and the type, and
                // the existing record's channel name and number.
                failMessage.append(String.format(ResManager.loadKDString("编号%1$s：申报税局为“%2$s”、税种为“%3$s”的组合值已存在可用的通道记录“%4$s 编号%5$s”，不可重复指定。", "DeclareChannelInfoConfigListPlugin_1", "taxc-tsate-formplugin", new Object[0]), billno, organ, type, clash.get(CHANNEL_NAME), number)).append(SEPARATOR);
                results.add(key);
            }
            // A single clash in any selected record cancels the whole enable operation.
            args.setCancel(true);
        }
    }

    /**
     * A single message is shown as an error notification without its leading "编号…：" part. Several
     * messages are shown together in a modal operation result.
     */
    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            // split drops trailing empty strings, so one clash, even with its trailing separator,
            // gives a length of 1.
            String[] messages = message.toString().split(SEPARATOR);
            if (messages.length == 1) {
                if (org.apache.commons.lang3.StringUtils.isBlank(message)) {
                    return;
                }
                // If no full-width colon is found, indexOf returns -1 and i becomes 0, so the
                // whole message is shown.
                int i = message.toString().indexOf("：", 1) + 1;
                getView().showErrorNotification(message.substring(i, message.length()));
            } else {
                // 弹出模态form
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    private List<ComboItem> getChannelComboItem() {
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_channel", "id,number,name", new QFilter[]{qFilter});
        // Each combo value is a channel id and each caption is the channel name, kept in load
        // order.
        List<ComboItem> combos = new ArrayList<>(objs.length);
        // The SZYH channel becomes the default and is swapped to the front. If there is
        // none, the first enabled channel is the default. If it is already at index 0, no swap
        // happens.
        int index = -1;
        int orgIndex = -1;
        for (DynamicObject obj : objs) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString(NAME)));
            item.setValue(obj.getString("id"));
            combos.add(item);
            // If several enabled channels are numbered as SZYH, the last one loaded wins.
            if (SupplierEnum.SZYH.getCode().equals(obj.getString(NUMBER))) {
                orgIndex = index;
                getPageCache().put("defaultchannel", obj.getString(ID));
                getPageCache().put("channel", obj.getString(NUMBER));
            }
        }
        // Falls back to the first loaded enabled channel when none is SZYH. The fallback is taken
        // before the swap below, so the first item is still in its original position.
        if (EmptyCheckUtils.isEmpty(getPageCache().get("defaultchannel")) && !CollectionUtils.isEmpty(combos)) {
            getPageCache().put("defaultchannel", combos.get(0).getValue());
        }
        // A single swap, not a shift. For example, [A, B, S] with S as SZYH becomes [S, B, A], so
        // A moves to the end.
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

}
