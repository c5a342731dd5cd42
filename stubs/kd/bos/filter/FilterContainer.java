// Stand-in for the host platform's filter panel control of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeFilterF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addBeforeFilterF7SelectListener(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeFilterF7SelectListeners() {
        return f7Listeners;
    }
}
