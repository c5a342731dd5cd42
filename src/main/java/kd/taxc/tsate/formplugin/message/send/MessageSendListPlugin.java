/*
 * Drives the sent-message list. Row values for node type and message type are swapped for display
 * labels from MessageConstant. A custom data provider loads each page from tsate_msg_send with all
 * fields, showing the stored tag fields instead of the full request and response content.
 */
package kd.taxc.tsate.formplugin.message.send;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.formplugin.message.constant.MessageConstant;

public class MessageSendListPlugin extends AbstractListPlugin {

  /**
   * Entity name used both for the field list and for the query.
   */
  public static final String TSATE_MSG_SEND = "tsate_msg_send";
  @Override
  public void packageData(PackageDataEvent e) {
    DynamicObject data = e.getRowData();
    String nodetype = data.getString("nodetype");
    // Codes missing from the map are shown unchanged instead of becoming blank.
    data.set("nodetype", MessageConstant.getNodeTypeMap().getOrDefault(nodetype, nodetype));
    String msgtype = data.getString("msgtype");
    data.set("msgtype", MessageConstant.getMsgTypeMap().getOrDefault(msgtype, msgtype));
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    ListDataProvider provider = new ListDataProvider() {
      @Override
      public DynamicObjectCollection getData(int start, int limit) {

        // shows the tag fields in place of the full request/response content, for the list's
        // filters and the rows of the page asked for
        DynamicObjectCollection rows = QueryServiceHelper.query(TSATE_MSG_SEND, MetadataUtil.getAllFieldString(TSATE_MSG_SEND),
            getQFilters().toArray(new QFilter[0]), "createtime desc", start + limit);
        // Paging is done in memory: the query fetches the first start + limit rows, newest first,
        // and the leading start rows are dropped. With start 20 and limit 10, up to 30 rows are
        // read and the first 20 cleared. If only 15 exist, Math.min clears all 15 and the page is
        // empty.
        rows.subList(0, Math.min(start, rows.size())).clear();
        for (DynamicObject row : rows) {
          String respcontentTag = row.getString("respcontent_tag");
          String reqcontentTag = row.getString("reqcontent_tag");
          row.set("respcontent", respcontentTag);
          row.set("reqcontent", reqcontentTag);
        }
        return rows;
      }

    };
    ListUserOption user = new ListUserOption();
    // Sets the return limit on the provider's user option before the provider is handed to the
    // list.
    user.setMaxReturnData(1000000000);
    provider.setListUserOption(user);
    args.setListDataProvider(provider);

  }

}
