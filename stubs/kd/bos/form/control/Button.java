// Stand-in for the host platform's button: a click reaches the listeners of its key; a button
// whose key the form declares as an operation (metadata "operations") then runs that operation.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    public void click() {
        for (ClickListener l : new java.util.ArrayList<>(getClickListeners())) {
            l.click(new EventObject(this));
        }
        com.alibaba.fastjson.JSONObject ops = kd.bos.host.Meta.form(view.getFormShowParameter().getFormId()).getJSONObject("operations");
        if (ops != null && ops.containsKey(key)) {
            view.invokeOperation(key);
        }
    }
}
