// Stand-in for the host platform's field control: bound to the model property of its key.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public IDataEntityProperty getProperty() {
        IDataEntityProperty prop = view.getModel().getDataEntityType().getProperty(key);
        return prop != null ? prop : new DynamicSimpleProperty(key, Object.class, null);
    }

    public void setMustInput(boolean mustInput) {
        kd.bos.host.Ui.of(view).mustInput(key, mustInput);
    }

    public void setCaption(LocaleString caption) {
        kd.bos.host.Ui.of(view).caption(key, caption == null ? null : caption.getLocaleValue());
    }

    public void setEnable(String rowKey, boolean enable) {
        view.setEnable(enable, key);
    }
}
