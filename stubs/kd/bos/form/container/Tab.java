// Stand-in for the host platform's tab control: the active tab and the selection listeners, told
// when the user or the code shows another page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String activeTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    /** Shows a tab page; when the page changes, the client reports the selection to the listeners. */
    public void activeTab(String tabKey) {
        boolean changed = !tabKey.equals(activeTab);
        this.activeTab = tabKey;
        kd.bos.host.Ui.print(view, "tab " + key + " shows " + tabKey);
        if (changed) {
            for (TabSelectListener l : new ArrayList<>(listeners)) {
                l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
            }
        }
    }

    public String getActiveTab() {
        return activeTab;
    }
}
