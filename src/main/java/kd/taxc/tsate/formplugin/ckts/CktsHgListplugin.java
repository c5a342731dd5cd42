/*
 * Makes the list use CktsHgListProvider, so list rows show taxpayer ID, name and tax authority
 * derived from each row's org.
 */
package kd.taxc.tsate.formplugin.ckts;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表使用补全纳税人信息的数据提供者
 */
public class CktsHgListplugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CktsHgListProvider());
    }

}
