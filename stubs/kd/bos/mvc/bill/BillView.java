// Stand-in for the host platform's bill view: a form on a stored entity, opened new, by its pk or
// as a copy of a stored bill.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, IFormView parent) {
        super(showParameter, parent);
    }

    @Override
    protected String pluginKind() {
        return Meta.plugins(formId, "bill").isEmpty() ? "form" : "bill";
    }

    /**
     * A bill opened with a pk loads the stored row, unless it is a new bill opened with the pk and
     * "iscopy" (a copy of that row); otherwise it starts a new one (pk 0).
     */
    @Override
    protected void createData() {
        Object pk = pkOf();
        Object copyFrom = showParameter instanceof kd.bos.bill.BillShowParameter
                ? ((kd.bos.bill.BillShowParameter) showParameter).getCopyFromPkId() : null;
        if (pk != null && showParameter.getStatus() == OperationStatus.ADDNEW && Boolean.TRUE.equals(showParameter.getCustomParam("iscopy"))) {
            copyFrom = pk;
            pk = null;
        }
        if (pk == null && copyFrom != null) {
            // a copy: the stored row's values without its pk, then afterCopyData
            DynamicObject row = Store.find(Meta.entityOf(formId), copyFrom);
            row.values().remove("id");
            model.setDataEntity(row);
            fire(p -> p.afterCopyData(new EventObject(this)));
            return;
        }
        if (pk == null) {
            model.getDataEntity().setPkValue(0L);
            super.createData();
            return;
        }
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        fire(p -> p.loadData(new LoadDataEventArgs(this)));
        DynamicObject row = Store.find(Meta.entityOf(formId), pk);
        if (row != null) {
            model.setDataEntity(row);
            for (kd.bos.form.control.Control control : controls()) {
                if (control instanceof kd.bos.form.control.AttachmentPanel) {
                    loadAttachments((kd.bos.form.control.AttachmentPanel) control);
                }
            }
        }
        fire(p -> p.afterLoadData(new EventObject(this)));
    }
}
