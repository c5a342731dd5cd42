// Stand-in for the host platform's step wizard: the current step and each step's status.
package kd.bos.form.container;

import java.util.Map;

public class Wizard extends Container {

    private Map<String, Object> currentStep;

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
        kd.bos.host.Ui.print(view, "wizard " + key + " step " + currentStep);
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
