/*
 * Exercises the scheduled task that syncs running declare records. Each test builds records in the
 * running state "1" for the previous month's VAT period of one taxpayer, some of them backed by a
 * finished channel task. It then runs doExecute once and checks two things: which status queries
 * landed in tsate_msg_send, and which record and declaration statuses changed. setUp resets the
 * host and the channel, then rebuilds the tax office, the taxpayer and the QXY channel. The record
 * and declaration helpers depend on the org field that setUp fills in. Creation times are set
 * relative to now, so the minutesAgo argument decides whether a record falls inside the age window
 * the task applies.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class SyncDeclareStatusTaskTest {

    private static final String NSRSBH = "91110000000000001A";
    /**
     * The period is the whole previous calendar month: the first day of the month before today
     * here, and that month's last day below. For example, a run on any March date gives February 1
     * to the last day of February.
     */
    private static final Date SKSSQQ = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
    private static final Date SKSSQZ = DateUtils.getLastDateOfMonth(SKSSQQ);

    /**
     * Primary key of the taxpayer org built in setUp; every record and declaration in these tests
     * belongs to it.
     */
    private long org;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        org = Fixtures.taxpayer("甲公司", NSRSBH, Fixtures.BEIJING);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
    }

    /**
     * Now minus the given minutes: 0 is the present moment and 31 * 24 * 60 is thirty-one days
     * back.
     */
    private static Date ago(long minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** A running record of a task type, created minutes ago; with a finished channel task when taskOk is given. */
    private long record(ExecuteTypeEnums type, SupplierEnum supplier, Object sbbid, long minutesAgo, Boolean taskOk) {
        // Saves the record as running ("1") with billstatus "C"; sbbid is stored as text, or null
        // when the record links no form.
        DynamicObject record = Fixtures.save("tsate_declare_record", "org", org, "channel", supplier.getCode(), "declarechannel", supplier.getId(),
                "executetype", type.getExecuteType(), "tasktype", type.getId(), "executestatus", "1", "createtime", ago(minutesAgo),
                "sbbid", sbbid == null ? null : String.valueOf(sbbid), "type", DeclareTypeEnum.ZZSYBNSR.getCode(), "skssqq", SKSSQQ,
                "skssqz", SKSSQZ, "sbqj", new Date(), "billstatus", "C");
        // When taskOk is null the record keeps no taskid, so nothing finished at the channel can
        // be read back for it.
        if (taskOk != null) {
            Map<String, Object> request = new HashMap<>();
            request.put("supplier", supplier.getCode());
            request.put("key", type.getKey());
            request.put("nsrsbh", NSRSBH);
            request.put("businessId", sbbid);
            request.put("type", "zzsybnsr");
            request.put("skssqq", SKSSQQ);
            request.put("skssqz", SKSSQZ);
            request.put("taxtype", "10111");
            request.put("taxsourcetypes", "fcs_cj");
            // Opens a task at the channel for this request and finishes it at once with the given
            // outcome, so the sync finds a completed task behind the record.
            String taskId = TaxChannel.request(request).taskId;
            TaxChannel.finish(taskId, taskOk, null);
            record.set("taskid", taskId);
            // A second save is needed because taskid is set only after the first save.
            Store.save(record);
        }
        return (Long) record.getPkValue();
    }

    /**
     * Saves a VAT declaration for the same org and period with the given declare and pay states;
     * its primary key serves as the sbbid of the records that link to it.
     */
    private long declaration(String declareStatus, String payStatus) {
        return (Long) Fixtures.save("tcvat_nsrxx", "org", org, "type", DeclareTypeEnum.ZZSYBNSR.getCode(), "skssqq", SKSSQQ, "skssqz", SKSSQZ,
                "sbrq", ago(2), "declarestatus", declareStatus, "paystatus", payStatus, "billstatus", "C").getPkValue();
    }

    private static String status(String entity, long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString(field);
    }

    /** Request key -> number of status queries sent through the message service. */
    private static Map<String, Integer> queries() {
        // A TreeMap keeps the keys sorted, so the key-set string compared in the tests has a fixed
        // order.
        Map<String, Integer> keys = new TreeMap<>();
        for (DynamicObject msg : Store.all("tsate_msg_send")) {
            // Counts each sent message under its msgtype, so a type sent twice shows 2.
            keys.merge(msg.getString("msgtype"), 1, Integer::sum);
        }
        return keys;
    }

    @Test
    public void eachStepSendsTheStatusQueriesOfItsRunningRecords() {
        long declaring = declaration("submitted", "unpaid");
        long zlsb = record(ExecuteTypeEnums.ZLSB, SupplierEnum.QXY, declaring, 2, true);
        long paying = declaration("declared", "paying");
        long zljk = record(ExecuteTypeEnums.ZLJK, SupplierEnum.QXY, paying, 2, true);
        long voided = declaration("declared", "unpaid");
        long sbzf = record(ExecuteTypeEnums.SBZF, SupplierEnum.QXY, voided, 2, true);
        long ryxxbs = record(ExecuteTypeEnums.RYXXBS, SupplierEnum.QXY, null, 2, false);
        long syxxxz = record(ExecuteTypeEnums.SYXXXZ, SupplierEnum.QXY, null, 2, true);
        // These ten types get records with no channel task, so the run has to send a status query
        // for each one; SFZHDXX is the only one without a linked form.
        for (ExecuteTypeEnums type : new ExecuteTypeEnums[]{ExecuteTypeEnums.SJYZ, ExecuteTypeEnums.WSPZ, ExecuteTypeEnums.SBJT,
                ExecuteTypeEnums.KKJT, ExecuteTypeEnums.TBZT, ExecuteTypeEnums.LSXZ, ExecuteTypeEnums.SBBFILE, ExecuteTypeEnums.QCXZ,
                ExecuteTypeEnums.SBQC, ExecuteTypeEnums.SFZHDXX}) {
            record(type, SupplierEnum.QXY, type == ExecuteTypeEnums.SFZHDXX ? null : declaring, 2, null);
        }
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        // There is one key per type in the loop; nine keys carry the type's own name and SJYZ
        // appears as verify. The five records that already carry a finished task add no key.
        assertEquals("[kkjt, lsxz, qcxz, sbbfile, sbjt, sbqc, sfzhdxx, tbzt, verify, wspz]", queries().keySet().toString());
        // A task that finished successfully moves its record to "2", and a failed one (RYXXBS was
        // finished with false) moves it to "3". The linked forms follow: submitted becomes
        // declared, paying becomes paid, and the voided form returns to undeclared.
        assertEquals("2", status("tsate_declare_record", zlsb, "executestatus"));
        assertEquals("declared", status("tcvat_nsrxx", declaring, "declarestatus"));
        assertEquals("paid", status("tcvat_nsrxx", paying, "paystatus"));
        assertEquals("2", status("tsate_declare_record", sbzf, "executestatus"));
        assertEquals("undeclared", status("tcvat_nsrxx", voided, "declarestatus"));
        assertEquals("3", status("tsate_declare_record", ryxxbs, "executestatus"));
        assertEquals("2", status("tsate_declare_record", syxxxz, "executestatus"));
        assertEquals("2", status("tsate_declare_record", zljk, "executestatus"));
    }

    @Test
    public void recordsJustCreatedOrOlderThanThirtyDaysAreNotQueried() {
        // A record aged 0 is too new and the two aged thirty-one days are too old, so none of the
        // three is queried and no message is sent.
        record(ExecuteTypeEnums.SJYZ, SupplierEnum.QXY, null, 0, null);
        record(ExecuteTypeEnums.WSPZ, SupplierEnum.QXY, null, 31 * 24 * 60, null);
        record(ExecuteTypeEnums.LSXZ, SupplierEnum.QXY, null, 31 * 24 * 60, null);
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("{}", queries().toString());
    }

    @Test
    public void aRunningBankPaymentIsSyncedThoughItsFormIsNotPaying() {
        long form = declaration("declared", "unpaid");
        long zljk = record(ExecuteTypeEnums.ZLJK, SupplierEnum.SZYH, form, 2, true);
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("2", status("tsate_declare_record", zljk, "executestatus"));
        assertEquals("paid", status("tcvat_nsrxx", form, "paystatus"));
    }
}
