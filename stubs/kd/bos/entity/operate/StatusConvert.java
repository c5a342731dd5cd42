// Stand-in for the host platform's StatusConvert operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class StatusConvert extends AbstractOperate {
}
