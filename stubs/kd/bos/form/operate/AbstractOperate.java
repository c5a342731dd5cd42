// Stand-in for the host platform's operation on entity data.
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
}
