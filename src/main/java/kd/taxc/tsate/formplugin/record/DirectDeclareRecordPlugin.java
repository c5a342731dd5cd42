/*
 * Shows one declaration record in the form: the caller passes the record id as the custom
 * parameter recordid, afterCreateNewData loads tsate_declare_record and copies its fields into the
 * model, and the log text from getOriginText goes into the log field and the lognew rich text
 * editor. The editor shows the log formatted for the record's channel by DeclareRecordNotifyText,
 * and propertyChanged switches it between raw and formatted text when vieworigin changes.
 * itemClick reloads the record on each toolbar click to export the log as a text file or to open
 * the record's pictures.
 */
package kd.taxc.tsate.formplugin.record;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.taxdialog.DeclareRecordNotifyText;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

/**
 * 申报记录
 */
public class DirectDeclareRecordPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(DirectDeclareRecordPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick only through this listener on the tbmain toolbar.
        Toolbar tb = this.getView().getControl("tbmain");
        tb.addItemClickListener(this);
    }

    @Override
    public void initialize() {
        // Registers this plugin as click listener on the controls btnexporterror and viewpic.
        addClickListeners(new String[]{"btnexporterror", "viewpic",});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Puts the form in edit status and enables vieworigin, the field whose changes
        // propertyChanged handles to switch the editor between raw and formatted log text.
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setEnable(Boolean.TRUE, new String[]{"vieworigin"});

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The record id must come from the caller as recordid; when no record is loaded, obj is
        // null and no field, button visibility or title is set.
        Object pkId = formShowParameter.getCustomParam("recordid");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");

        if (obj != null) {
            // 判断是否要显示查看申报图片按钮
            String channel = obj.getString("channel");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channel);
            // The picture button and vectorap1 are shown only when the channel maps to YZF or QXY;
            // any other result of valueOfCode hides both.
            if (SupplierEnum.YZF == supplier || SupplierEnum.QXY == supplier) {
                this.getView().setVisible(Boolean.TRUE, "viewpicbtn", "vectorap1");
            } else {
                this.getView().setVisible(Boolean.FALSE, "viewpicbtn", "vectorap1");
            }
            this.getModel().setValue("billno", obj.get("billno"));
            this.getModel().setValue("org", obj.get("org"));
            this.getModel().setValue("type", obj.get("type"));
            this.getModel().setValue("skssqq", obj.get("skssqq"));
            this.getModel().setValue("skssqz", obj.get("skssqz"));
            this.getModel().setValue("tasktype", obj.get("tasktype"));
            this.getModel().setValue("executestatus", obj.get("executestatus"));
            this.getModel().setValue("createtime", obj.get("createtime"));
            this.getModel().setValue("creator", obj.get("creator"));
            this.getModel().setValue("taxtype", obj.get("taxtype"));
            this.getModel().setValue("channel", obj.get("channel"));

            // The log is taken from the show parameter or the configured override, not from the
            // loaded record; when it is null, neither the log field nor the editor is set.
            String originText = this.getOriginText();
            if (originText != null) {
                this.getModel().setValue("log", originText);
                // 渠道消息
                RichTextEditor logEditor = this.getControl("lognew");
                // The editor first shows the channel-formatted text, while the log field keeps the
                // raw text that the export uses.
                String formatText = DeclareRecordNotifyText.getNotifyText(supplier, originText);
                logEditor.setText(formatText);
            }
            Object executestatus = this.getModel().getValue("executestatus");
            // Only the status SUCCESS counts as success. Null or any other value shows the
            // failure title.
            if (executestatus != null && StringUtils.equals(String.valueOf(executestatus), ExecuteStatusEnum.SUCCESS.getCode())) {
                this.getModel().setValue("logtitlenew", ResManager.loadKDString("执行成功", "DirectDeclareRecordPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            } else {
                this.getModel().setValue("logtitlenew", ResManager.loadKDString("执行失败", "DirectDeclareRecordPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The record is reloaded from recordid on every click, because the export needs its bill
        // number and the picture view needs the record itself.
        Object pkId = formShowParameter.getCustomParam("recordid");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");

        if ("exporterrorbtn".equals(evt.getItemKey())) {
            if (EmptyCheckUtils.isNotEmpty(this.getModel().getValue("log"))){
                String data = String.valueOf(this.getModel().getValue("log"));
                InputStream in = null;
                // A value such as FILE:abc/x.log streams the attachment abc/x.log, which is
                // everything after the five-character prefix; any other value is exported as the
                // log text itself, encoded in UTF-8.
                if (data.startsWith("FILE:")) {
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    in = fileService.getInputStream(data.substring(5));
                } else {
                    in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                }
                // Stores the stream in the temporary file cache under the name billno.txt and
                // opens the returned URL in the view.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(obj.getString("billno") + ".txt", in, 5000);
                this.getView().openUrl(url);

            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("日志内容为空","DirectDeclareRecordPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            }
        }else if ("viewpicbtn".equals(evt.getItemKey())) {
            // Pictures need the loaded record; without one the click does nothing.
            if (obj == null) {
                return;
            }
            List<String> piclist = TsateDeclareRecordBusiness.getPic(obj);
            // An empty list from getPic shows an error; otherwise the picture viewer opens at
            // index 0, the first picture.
            if (piclist.size() == 0) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("图片内容为空。", "DirectDeclareRecordPlugin_3", "taxc-tsate-formplugin", new Object[0]));
            } else {
                this.getView().showPictureView(piclist.toArray(new String[0]), 0);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // Only vieworigin is handled: true shows the raw text, and false reformats it for the
        // channel stored in the model. The text is fetched again through getOriginText on each
        // change.
        if ("vieworigin".equals(prop)) {
            String originText = this.getOriginText();
            boolean viewOrigin = (boolean) this.getModel().getValue("vieworigin");
            RichTextEditor logEditor = this.getControl("lognew");
            String channel = (String) this.getModel().getValue("channel");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channel);
            if (viewOrigin) {
                logEditor.setText(originText);
            } else {
                logEditor.setText(DeclareRecordNotifyText.getNotifyText(supplier, originText));
            }
        }
    }

    /**
     * 获取原始消息
     */
    public String getOriginText() {
        // A non-empty parameter setting tsate_declare_record_view_text takes precedence, so every
        // record shows that configured text; only when it is empty or null is the caller's log
        // parameter returned, and that may be null too.
        String originText = this.getView().getFormShowParameter().getCustomParam("log");
        String text = TsateCommonConfig.getInstance().getPramSettingValue("tsate_declare_record_view_text");
        if (StringUtils.isNotEmpty(text)) {
            return text;
        }
        return originText;
    }
}
