/*
 * Creates, saves and looks up task monitoring records in tsate_declare_record. save and
 * assembleDeclareRecord persist at once, while newObject and assembleDeclareRecordNoSave return
 * unsaved objects that the caller must save. Each built record gets a dimentionindex string joined
 * from its business keys, with dates formatted as yyyyMMdd, so repeat runs for one period share a
 * key. The query methods find records by status, channel, task type, declaration id or
 * creation-time window. getPic turns a record's screenshot attachment into image URLs.
 */
package kd.taxc.tsate.business;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 报税任务监控记录（tsate_declare_record）：新建、保存与查询任务的执行记录
 */
public class TsateDeclareRecordBusiness {

    private static final Log LOGGER = LogFactory.getLog(TsateDeclareRecordBusiness.class);

    public static final String ENTITY = "tsate_declare_record";

    /**
     * formatDate builds a new SimpleDateFormat on each call, so this non-thread-safe class is
     * never shared between threads.
     */
    private static final String DATE_KEY_FORMAT = "yyyyMMdd";

    /**
     * 图片在临时文件缓存中的保留时间（秒）
     */
    private static final int PIC_TIMEOUT = 7200;

    /**
     * 新建并保存一条与申报表无关的任务记录（如信用等级、申报事项、税费种核定信息下载）
     *
     * @param orgId         组织
     * @param createTime    创建时间
     * @param creatorId     创建人
     * @param executeStatus 执行状态
     * @param sbqj          申报区间，可为空
     * @param channelNumber 通道编码
     * @param channelId     通道主键
     * @param executeType   任务类型编号
     * @param taskTypeId    任务类型主键
     * @return 保存后的记录
     */
    public static DynamicObject save(Long orgId, Date createTime, String creatorId, ExecuteStatusEnum executeStatus, Date sbqj,
                                     String channelNumber, Long channelId, String executeType, Long taskTypeId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("org", orgId);
        record.set("createtime", createTime);
        record.set("creator", creatorId);
        // The enum's code is stored, whereas newObject expects the caller to pass an already
        // encoded status.
        record.set("executestatus", executeStatus.getCode());
        record.set("sbqj", sbqj);
        record.set("channel", channelNumber);
        record.set("declarechannel", channelId);
        record.set("executetype", executeType);
        record.set("tasktype", taskTypeId);
        record.set("billstatus", "C");
        // The bill number is requested only after org is set, because newBillno passes
        // record.get("org") to the code rule service.
        record.set("billno", newBillno(record));
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * 按参数新建一条（未保存的）任务记录。单据编号取自业务维度（任务类型、组织、通道、申报表类型、税种、所属期），
     * 同一业务维度的记录编号相同，调用方据此去重
     *
     * @param params orgid、createtime、creatorid、executestatus（编码）、sbqj、skssqq、skssqz、channelnumber、channelid、
     *               executetype、tasktypeid、tasktypenumber、declaretype、taxtype（税种主键，0 表示无）
     * @return 新记录
     */
    public static DynamicObject newObject(Map<String, Object> params) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("org", params.get("orgid"));
        // A missing createtime defaults to now, and a missing creatorid defaults to the current
        // request user; a given creatorid is stored as text.
        record.set("createtime", params.get("createtime") == null ? new Date() : params.get("createtime"));
        record.set("creator", params.get("creatorid") == null ? RequestContext.get().getUserId() : String.valueOf(params.get("creatorid")));
        record.set("executestatus", params.get("executestatus"));
        record.set("sbqj", params.get("sbqj"));
        record.set("skssqq", params.get("skssqq"));
        record.set("skssqz", params.get("skssqz"));
        record.set("channel", params.get("channelnumber"));
        record.set("declarechannel", params.get("channelid"));
        record.set("executetype", params.get("executetype"));
        record.set("tasktype", params.get("tasktypeid"));
        record.set("type", params.get("declaretype"));
        Object taxtype = params.get("taxtype");
        // taxtype is stored only when it converts to a non-zero long, so 0, "0" or blank leave the
        // field unset. Non-numeric text makes toLong throw NumberFormatException.
        if (taxtype != null && toLong(taxtype) != 0L) {
            record.set("taxtype", taxtype);
        }
        record.set("billstatus", "C");
        // Missing keys print as "null" through String.valueOf, taxtype prints as 0 when absent,
        // and null dates print empty. For example, T, 100, C, D with no taxtype and no dates gives
        // T_100_C_D_0__.
        String dimention = String.join("_", String.valueOf(params.get("tasktypenumber")), String.valueOf(params.get("orgid")),
                String.valueOf(params.get("channelnumber")), String.valueOf(params.get("declaretype")),
                String.valueOf(taxtype == null ? 0L : toLong(taxtype)),
                formatDate((Date) params.get("skssqq")), formatDate((Date) params.get("skssqz")));
        record.set("dimentionindex", dimention);
        // The bill number is the dimension string itself, not a code-rule number, so records of
        // the same dimension share a bill number.
        record.set("billno", dimention);
        return record;
    }

    /**
     * 新建并保存一条申报数据下载类的任务记录（执行中）
     *
     * @param orgId       组织
     * @param skssqq      所属期起
     * @param skssqz      所属期止
     * @param declareType 申报表类型编码
     * @param supplier    通道
     * @param executeType 任务类型
     * @param taxCategory 税种，可为空
     * @return 保存后的记录
     */
    public static DynamicObject assembleDeclareRecord(long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier,
                                                      ExecuteTypeEnums executeType, TaxCategoryEnum taxCategory) {
        DynamicObject record = assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, executeType);
        if (taxCategory != null) {
            // The tax type is set after the shared builder runs, so the unsaved variant never
            // carries one.
            record.set("taxtype", taxCategory.getId());
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * 新建一条（未保存的）任务记录：已分配主键与单据编号，执行中，业务维度（dimentionindex）由组织、任务类型、通道、
     * 申报表类型与所属期组成，同一税期重复生成的记录业务维度相同
     *
     * @param orgId       组织
     * @param skssqq      所属期起
     * @param skssqz      所属期止
     * @param declareType 申报表类型编码
     * @param supplier    通道
     * @param executeType 任务类型
     * @return 新记录
     */
    public static DynamicObject assembleDeclareRecordNoSave(Long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier,
                                                            ExecuteTypeEnums executeType) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The primary key is assigned here, so callers of the unsaved variant have the id before
        // saving.
        record.setPkValue(ID.genLongId());
        record.set("org", orgId);
        record.set("skssqq", skssqq);
        record.set("skssqz", skssqz);
        record.set("type", declareType);
        record.set("createtime", new Date());
        record.set("creator", RequestContext.get().getUserId());
        record.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        record.set("executetype", executeType.getExecuteType());
        record.set("tasktype", executeType.getId());
        // Without a supplier, the channel fields stay unset and the dimension gets an empty
        // channel part.
        if (supplier != null) {
            record.set("channel", supplier.getCode());
            record.set("declarechannel", supplier.getId());
        }
        record.set("billstatus", "C");
        // Org comes first here, unlike in newObject, and no tax type is included. For example, org
        // 7, execute type X, no supplier, declareType null and no dates give 7_X__null__.
        record.set("dimentionindex", String.join("_", String.valueOf(orgId), executeType.getExecuteType(),
                supplier == null ? "" : supplier.getCode(), String.valueOf(declareType), formatDate(skssqq), formatDate(skssqz)));
        record.set("billno", newBillno(record));
        return record;
    }

    /**
     * 某通道某任务类型的执行中记录：创建时间在 (当前时间 - timeout) 与 (当前时间 - beforeTimeout) 之间
     *
     * @param timeout       只看这段时间内创建的记录（毫秒）
     * @param beforeTimeout 刚创建的记录在这段时间内不查（毫秒）
     * @param supplier      通道
     * @param executeType   任务类型
     * @return 记录（平铺行，引用字段为主键）
     */
    public static DynamicObjectCollection queryRunningRecord(Long timeout, Long beforeTimeout, SupplierEnum supplier, ExecuteTypeEnums executeType) {
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        // The channel code, execute type and creation-time window are chained onto the
        // processing-status filter; rows are returned ascending by createtime.
        filter.and("channel", "=", supplier.getCode());
        filter.and("executetype", "=", executeType.getExecuteType());
        filter.and(timeWindow(timeout, beforeTimeout));
        return QueryServiceHelper.query(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, "createtime");
    }

    /**
     * 给定任务类型的执行中记录：给了申报表时取这些申报表的记录，否则取时间窗口内创建的记录。按创建时间先后排列
     *
     * @param timeout       只看这段时间内创建的记录（毫秒）
     * @param beforeTimeout 刚创建的记录在这段时间内不查（毫秒）
     * @param executeTypes  任务类型
     * @param sbbids        申报表主键，可为空
     * @return 记录（平铺行，引用字段为主键）
     */
    public static DynamicObjectCollection queryAllRunningRecordByTimeOrSbbid(Long timeout, Long beforeTimeout, List<ExecuteTypeEnums> executeTypes,
                                                                             List<Long> sbbids) {
        List<String> types = executeTypes.stream().map(ExecuteTypeEnums::getExecuteType).collect(Collectors.toList());
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("executetype", "in", types);
        // The two modes are exclusive: when declaration ids are given the time window is not
        // applied, so older running records of those declarations are returned too.
        if (sbbids == null || sbbids.isEmpty()) {
            filter.and(timeWindow(timeout, beforeTimeout));
        } else {
            // sbbid is compared as text, so the Long ids are turned into strings first.
            filter.and("sbbid", "in", sbbids.stream().map(String::valueOf).collect(Collectors.toList()));
        }
        return QueryServiceHelper.query(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, "createtime");
    }

    /**
     * 组织在给定任务类型下尚未超时的执行中记录（最近 timeout 毫秒内创建），用于防止重复下载
     *
     * @param orgIds    组织
     * @param timeout   超时时间（毫秒）
     * @param taskTypes 任务类型资料
     * @return 记录（可读 org.name、tasktype.number、tasktype.name）
     */
    public static List<DynamicObject> checkTimeoutRecord(List<Long> orgIds, Long timeout, List<DynamicObject> taskTypes) {
        // Null entries in taskTypes are dropped before their primary keys are collected.
        List<Object> taskTypeIds = taskTypes == null ? Collections.emptyList()
                : taskTypes.stream().filter(type -> type != null).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // No organizations or no usable task types returns an empty list without a query.
        if (orgIds == null || orgIds.isEmpty() || taskTypeIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("tasktype", "in", taskTypeIds);
        filter.and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        // There is only a lower bound on createtime; for example, a timeout of 600000 keeps
        // records created in the last ten minutes.
        filter.and("createtime", ">=", new Date(System.currentTimeMillis() - timeout));
        // load is used rather than query so that reference fields such as org.name can be read
        // from the returned objects.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
        return new ArrayList<>(Arrays.asList(records));
    }

    /**
     * 申报表当前申报状态对应的最近一条直连申报记录
     *
     * @param sbbid         申报表主键
     * @param declareStatus 申报状态
     * @return 记录，无对应执行状态或无记录时为 null
     */
    public static DynamicObject getRecordBySbbid(Long sbbid, DeclareStatusEnum declareStatus) {
        // The status is mapped first. A null sbbid, or any declare status outside the three mapped
        // ones, ends the method with null.
        ExecuteStatusEnum executeStatus = getExecuteStatusByDeclareStatus(declareStatus);
        if (sbbid == null || executeStatus == null) {
            return null;
        }
        QFilter filter = new QFilter("sbbid", "=", String.valueOf(sbbid));
        filter.and("executetype", "=", ExecuteTypeEnums.ZLSB.getExecuteType());
        filter.and("executestatus", "=", executeStatus.getCode());
        // Records are sorted newest first, so index 0 is the latest matching record.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter},
                "createtime desc");
        return records.length == 0 ? null : records[0];
    }

    /**
     * 申报状态对应的直连申报执行状态：申报中-执行中，申报成功-执行成功，申报失败-执行失败，未申报没有对应
     */
    public static ExecuteStatusEnum getExecuteStatusByDeclareStatus(DeclareStatusEnum declareStatus) {
        if (declareStatus == null) {
            return null;
        }
        // Every other declare status, including the not-declared one, falls to default and maps to
        // null.
        switch (declareStatus) {
            case SUBMITTED:
                return ExecuteStatusEnum.PROCESSING;
            case DECLARED:
                return ExecuteStatusEnum.SUCCESS;
            case DECLAREFAILED:
                return ExecuteStatusEnum.FAIL;
            default:
                return null;
        }
    }

    /**
     * 记录的通道截图：piclog 为附件路径，附件内容是 JSON，其 imageList 中每项为图片地址或 Base64 图片内容；
     * Base64 图片放入临时文件缓存后给出地址
     *
     * @param record 任务记录
     * @return 图片地址，无图片时为空列表
     */
    public static List<String> getPic(DynamicObject record) {
        List<String> urls = new ArrayList<>(4);
        String piclog = record.getString("piclog");
        // A blank piclog means no screenshots; the empty list is returned without touching the
        // file service.
        if (piclog == null || piclog.trim().isEmpty()) {
            return urls;
        }
        JSONObject data;
        // try-with-resources closes the stream. A read or JSON parse failure is logged with the
        // record id and gives an empty list instead of an exception.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(piclog)) {
            data = JSON.parseObject(readText(in));
        } catch (Exception e) {
            LOGGER.error("tsate 读取任务截图失败，记录：" + record.getPkValue(), e);
            return urls;
        }
        // A JSON null document or a missing imageList also gives the empty list.
        JSONArray images = data == null ? null : data.getJSONArray("imageList");
        if (images == null) {
            return urls;
        }
        for (int i = 0; i < images.size(); i++) {
            String image = images.getString(i);
            if (image == null || image.trim().isEmpty()) {
                continue;
            }
            // Entries starting with http, / or tempfile/ count as ready addresses and pass through
            // unchanged.
            if (image.startsWith("http") || image.startsWith("/") || image.startsWith("tempfile/")) {
                urls.add(image);
            } else {
                // A data: prefix up to the first comma is stripped, so data:image/png;base64,AAAA
                // decodes only AAAA; other entries are decoded whole. The MIME decoder ignores
                // line breaks, and invalid Base64 throws IllegalArgumentException, which is not
                // caught here.
                String content = image.contains(",") && image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
                byte[] bytes = Base64.getMimeDecoder().decode(content);
                // Names use the bill number and the 1-based position in imageList: bill number B
                // and the third entry give B_3.png, whatever the image format.
                String name = record.getString("billno") + "_" + (i + 1) + ".png";
                // The bytes go into the temp file cache for PIC_TIMEOUT seconds, and the full URL
                // it returns is what the caller receives.
                urls.add(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new java.io.ByteArrayInputStream(bytes), PIC_TIMEOUT));
            }
        }
        return urls;
    }

    /**
     * 申报表在某执行状态、某任务类型下的记录，按创建时间倒序
     *
     * @param sbbid         申报表主键
     * @param executeStatus 执行状态
     * @param executeType   任务类型
     * @return 记录（平铺行，引用字段为主键）
     */
    public static DynamicObjectCollection queryBySbbIdExecuteStatusDescByCreateTime(String sbbid, ExecuteStatusEnum executeStatus, ExecuteTypeEnums executeType) {
        QFilter filter = new QFilter("sbbid", "=", sbbid);
        filter.and("executestatus", "=", executeStatus.getCode());
        filter.and("executetype", "=", executeType.getExecuteType());
        // Here the caller supplies sbbid as text; the newest record comes first.
        return QueryServiceHelper.query(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, "createtime desc");
    }

    /**
     * 申报表在某任务类型下的全部记录
     *
     * @param sbbids      申报表主键
     * @param executeType 任务类型
     * @return 记录（可读 tasktype.id 等引用字段）
     */
    public static DynamicObject[] loadBySbbIdsAndExecuteType(List<String> sbbids, ExecuteTypeEnums executeType) {
        // Null or empty ids return an empty array without a query.
        if (sbbids == null || sbbids.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("sbbid", "in", sbbids);
        filter.and("executetype", "=", executeType.getExecuteType());
        return BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
    }

    private static String readText(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until end of stream in 1 KB chunks; the whole attachment is held in memory, then
        // decoded as UTF-8.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static QFilter timeWindow(Long timeout, Long beforeTimeout) {
        long now = System.currentTimeMillis();
        // The window runs from now minus timeout to now minus beforeTimeout, both ends inclusive.
        // For example, 3600000 and 60000 select records created between an hour and a minute ago.
        // A null argument throws when unboxed.
        return new QFilter("createtime", ">=", new Date(now - timeout)).and("createtime", "<=", new Date(now - beforeTimeout));
    }

    private static String newBillno(DynamicObject record) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The code rule service numbers the record from the entity name, the record itself and its
        // org.
        return codeRuleService.getNumber(ENTITY, record, record.get("org"));
    }

    private static String formatDate(Date date) {
        // A null date becomes an empty string, so the dimension keeps the same number of parts.
        return date == null ? "" : new SimpleDateFormat(DATE_KEY_FORMAT).format(date);
    }

    /**
     * Numbers are truncated through longValue, and text is trimmed and parsed. Null or blank gives
     * 0, and other text throws NumberFormatException from Long.parseLong.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
