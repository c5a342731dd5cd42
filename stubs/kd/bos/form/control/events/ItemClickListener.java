// Stand-in for the host platform's receiver of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
