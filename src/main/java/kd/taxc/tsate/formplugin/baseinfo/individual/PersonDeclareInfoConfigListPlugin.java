/*
 * Makes the list load its rows through DeclareInfoConfigListDataProvider and, after the list binds
 * data, starts export operations when custom parameters ask for them, so a caller can open the
 * list and have it export straight away.
 */
package kd.taxc.tsate.formplugin.baseinfo.individual;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tsate.formplugin.baseinfo.DeclareInfoConfigListDataProvider;

public class PersonDeclareInfoConfigListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // 给分页列表添加加载数据监听事件
        BillList billList = this.getControl("billlistap");
        // Runs after each data bind, so each rebind repeats the export while the parameter is set;
        // if both parameters are set, both exports run, plain list first.
        billList.addAfterBindDataListener(e1 -> {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String exportlist = (String) listShowParameter.getCustomParam("exportlist");
            String exportlistbyselectfields = (String) listShowParameter.getCustomParam("exportlistbyselectfields");
            if(StringUtils.isNotBlank(exportlist)){
                this.getView().invokeOperation("exportlist");
            }

            if(StringUtils.isNotBlank(exportlistbyselectfields)){
                this.getView().invokeOperation("exportlistbyselectfields");
            }
        });
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Swaps the default provider for the one that builds this list's rows.
        args.setListDataProvider(new DeclareInfoConfigListDataProvider());
    }
}
