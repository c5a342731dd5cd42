// Host stand-in: opens screens by their form number as the host does (forms, bills and lists
// with the plug-ins the metadata file names) and keeps the open views by page id.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class Host {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private Host() {
    }

    /** A fresh start: the presets only, no open views, the default user with all orgs. */
    public static void reset() {
        Store.reset();
        VIEWS.clear();
        RequestContext.reset();
        PermissionServiceHelper.narrow(null);
        FileServiceFactory.getAttachmentFileService().clear();
    }

    public static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Opens the form a show parameter describes, as a child of the given view (or none). */
    public static FormView show(FormShowParameter parameter, IFormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView(parameter, parent);
        } else if (parameter instanceof BillShowParameter || !Meta.plugins(parameter.getFormId(), "bill").isEmpty()) {
            view = new BillView(parameter, parent);
        } else {
            view = new FormView(parameter, parent);
        }
        view.open();
        return view;
    }
}
