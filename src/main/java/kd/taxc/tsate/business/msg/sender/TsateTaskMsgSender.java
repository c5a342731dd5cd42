/*
 * Routes each message to a handler looked up by its concrete class name and its action, joined
 * with a '#'. The table is filled once in the static initialiser and is only read afterwards.
 * consume runs either directly or inside the scheduled job, depending on how send was configured.
 */
package kd.taxc.tsate.business.msg.sender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.business.datasync.declareconfig.qxy.QxyDeclareConfigSyncProcess;
import kd.taxc.tsate.business.msg.handler.TaxsourceDownloadMsgHandler;
import kd.taxc.tsate.business.msg.msgtype.AbstractTsateTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;

/**
 * 税企直连任务消息的发送者：按消息类型和动作找到处理者
 */
public class TsateTaskMsgSender extends AbstractBusMsgSender {

    private static final Log LOGGER = LogFactory.getLog(TsateTaskMsgSender.class);

    /**
     * Key example: a TsateTaxsourceDownloadTaskMsg with action refresh is stored under its full
     * class name followed by #refresh. A later register call with the same key replaces the
     * earlier handler.
     */
    private static final Map<String, Consumer<AbstractTsateTaskMsg>> HANDLERS = new HashMap<>(8);

    static {
        // 税局登录信息同步到千喜云通道
        register(TsateAccountTaskMsg.class, "syncQsLoginInfoAction",
                msg -> QxyDeclareConfigSyncProcess.syncToFpy(Collections.singletonList(((TsateAccountTaskMsg) msg).getTsateDeclareConfigId())));
        // 税源信息下载：发起下载、刷新下载状态
        register(TsateTaxsourceDownloadTaskMsg.class, "download", msg -> TaxsourceDownloadMsgHandler.download((TsateTaxsourceDownloadTaskMsg) msg));
        // Both refresh entries use only the inherited record id, so they behave the same for
        // either message class.
        register(TsateTaxsourceDownloadTaskMsg.class, "refresh", msg -> ChannelTaskHelper.refresh(msg.getRecordId()));
        // 人员信息采集报送：刷新报送状态
        register(TsatePersonalGatherTaskMsg.class, "refresh", msg -> ChannelTaskHelper.refresh(msg.getRecordId()));
    }

    private static void register(Class<? extends AbstractTsateTaskMsg> msgClass, String action, Consumer<AbstractTsateTaskMsg> handler) {
        HANDLERS.put(msgClass.getName() + "#" + action, handler);
    }

    @Override
    protected void consume(AbstractTsateTaskMsg msg) {
        // Matching uses the exact runtime class, so a subclass of a registered message class finds
        // no handler.
        Consumer<AbstractTsateTaskMsg> handler = HANDLERS.get(msg.getClass().getName() + "#" + msg.getAction());
        if (handler == null) {
            // An unmatched class and action pair is logged and dropped rather than thrown, so the
            // caller or job ends normally.
            LOGGER.warn("tsate msg: no handler for {} action {}", msg.getClass().getSimpleName(), msg.getAction());
            return;
        }
        handler.accept(msg);
    }
}
