// Stand-in for the host platform's tab control: the active tab and the selection listeners.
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

    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
        kd.bos.host.Ui.print(view, "tab " + key + " shows " + tabKey);
    }

    public String getActiveTab() {
        return activeTab;
    }
}
