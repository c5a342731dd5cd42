// Stand-in for the host platform's toolbar: item clicks reach its listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
