/*
 * Fills the form for one declaration record after data binding: the id comes from the recordid
 * custom parameter or, when that is null, from the model's id field, and the loaded
 * tsate_declare_record is copied into the model. getLog builds the log text from the deallog
 * field, followed by any forceDesc entries listed under forceCodeList in the JSON attachment that
 * piclog names. getStringByInputStream reads attachment streams into UTF-8 strings for getLog. The
 * title field is then chosen from the execute status.
 */
package kd.taxc.tsate.formplugin.record;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 申报记录
 */
public class DirectDeclareRecordViewPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(DirectDeclareRecordViewPlugin.class);
	/**
	 * The platform line separator, appended after the deal log and after each line of the
	 * force-code section.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object pkId = formShowParameter.getCustomParam("recordid");
		if (pkId == null) {
			// 未传入记录id时取模型中的id
			pkId = this.getView().getModel().getValue("id");
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");

		if (obj != null) {
			String channel = obj.getString("channel");
			SupplierEnum supplier = SupplierEnum.valueOfCode(channel);
			// Shows the viewpic button and vectorap1 only for the YZF and QXY channels.
			if (SupplierEnum.YZF == supplier || SupplierEnum.QXY == supplier) {
				this.getView().setVisible(Boolean.TRUE, "viewpic", "vectorap1");
			} else {
				this.getView().setVisible(Boolean.FALSE, "viewpic", "vectorap1");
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
			String log = getLog(obj);
			this.getModel().setValue("log", log);
			String executestatus = (String) this.getModel().getValue("executestatus");
			ExecuteStatusEnum status = ExecuteStatusEnum.valueOfCode(executestatus);
			// The title starts as success and is replaced only for FAIL, INIT or PROCESSING; any
			// other result of valueOfCode keeps the success title.
			String logtitle = ResManager.loadKDString("执行成功", "DirectDeclareRecordPlugin_2",
					"taxc-tsate-formplugin", new Object[0]);
			if (ExecuteStatusEnum.FAIL == status) {
				logtitle = ResManager.loadKDString("执行失败", "DirectDeclareRecordPlugin_0",
						"taxc-tsate-formplugin", new Object[0]);
			}else if (ExecuteStatusEnum.INIT == status) {
				logtitle = ResManager.loadKDString("初始化", "DirectDeclareRecordPlugin_4",
						"taxc-tsate-formplugin", new Object[0]);
			}else if (ExecuteStatusEnum.PROCESSING == status) {
				logtitle = ResManager.loadKDString("执行中", "DirectDeclareRecordPlugin_5",
						"taxc-tsate-formplugin", new Object[0]);
			}
			this.getModel().setValue("logtitle", logtitle);
		}
	}

	/**
	 * Returns an empty string when deallog is blank and piclog yields no force codes.
	 */
	private String getLog(DynamicObject dyn) {
		String data = dyn.getString("deallog");
		StringBuilder message = new StringBuilder();
		if (StringUtils.isNotBlank(data)) {
			String log = null;
			// After the five-character FILE: prefix comes an attachment path whose content is
			// read; any other value is the log text itself.
			if (data.startsWith("FILE:")) {
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				InputStream in = fileService.getInputStream(data.substring(5));
				log = getStringByInputStream(in);
			} else {
				log = data;
			}
			message.append(log).append(SEPARATOR);
		}
		String picData = dyn.getString("piclog");
		// piclog is used as an attachment path to a JSON document, and only its forceCodeList
		// entry is read.
		if (EmptyCheckUtils.isNotEmpty(picData)) {
			String piclog = dyn.getString("piclog");
			if (StringUtils.isNotBlank(piclog)) {
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				InputStream in = fileService.getInputStream(piclog);
				String log = getStringByInputStream(in);
				
				// For example, {"forceCodeList":[{"forceDesc":"A"},{"forceDesc":"B"}]} appends the
				// system prompt line, then A and then B, each followed by a separator. A missing
				// or empty list appends nothing, and an entry without forceDesc appends the text
				// null.
				Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
				if (dataMap != null && dataMap.containsKey("forceCodeList")) {
					Object forceCodeData = dataMap.get("forceCodeList");
					if (EmptyCheckUtils.isNotEmpty(forceCodeData)) {
						List<Map<String, Object>> forceCodeList = (List) forceCodeData;
						if (CollectionUtils.isNotEmpty(forceCodeList)) {
							message.append(ResManager.loadKDString("系统提示:", "DirectDeclareRecordListPlugin_2", "taxc-tsate-formplugin", new Object[0])).append(SEPARATOR);
							for (Map<String, Object> forceCode : forceCodeList) {
								message.append(forceCode.get("forceDesc")).append(SEPARATOR);
							}
						}
					}
				}
			}
		}
		return message.toString();
	}

	/**
	 * 通过InputStream获取String
	 */
	private static String getStringByInputStream(InputStream inputStream) {
		// Copies the stream in 1024-byte chunks until read returns -1. Any exception is logged,
		// and the bytes read so far are still decoded, so a null stream gives an empty string.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[1024];
			int n;
			while ((n = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, n);
			}
		} catch (Exception e) {
			logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			// The stream is closed here whether or not reading failed; a failure while closing is
			// only logged.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				outputStream.close();
			} catch (Exception e1) {
				logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e1));
				logger.error(e1);
			}
		}
		return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
	}
}
