// Stand-in for the host platform's button: a click reaches the listeners of its key.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    public void click() {
        for (ClickListener l : new java.util.ArrayList<>(getClickListeners())) {
            l.click(new EventObject(this));
        }
    }
}
