/*
 * Runs a debug request from a form: a click sends the text of two code editors, a data payload and
 * a bwvm template, to the tsate BwDebugService debugVm business service. The returned string, or
 * the exception's stack trace on failure, is written into a third output editor.
 */
package kd.taxc.tsate.formplugin.tool;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class BwDebugOnlineToolPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(BwDebugOnlineToolPlugin.class);
	@Override
	public void registerListener(EventObject e) {
	    this.addClickListeners("btnok");
	    super.registerListener(e);
	}
	@Override
	public void click(EventObject evt) {

	    CodeEdit out = this.getView().getControl("codeeditap12");
		CodeEdit dataEdit = this.getView().getControl("codeeditap1");
		CodeEdit templateEdit = this.getView().getControl("codeeditap2");
		String bwvm=templateEdit.getText();
	    String data=dataEdit.getText();
		try {
		    // Arguments are passed by position, data first and bwvm second. The result is cast to
		    // String, so any other return type ends up in the catch block.
		    String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tsate", "BwDebugService", "debugVm", new Object[]{
		            data,bwvm
		    });
			out.setText(result);
			this.getView().showSuccessNotification("运行成功！");
		}
		catch (Exception e) {
			logger.error(e);
			String stackTraceMessage = StringUtil.getStackTraceMessage(e);
			out.setText(stackTraceMessage);
			this.getView().showErrorNotification("运行失败！");
		}
	}
}
