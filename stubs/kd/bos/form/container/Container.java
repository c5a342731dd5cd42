// Stand-in for the host platform's container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
