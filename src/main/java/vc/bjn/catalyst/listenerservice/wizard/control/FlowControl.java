package vc.bjn.catalyst.listenerservice.wizard.control;

import vc.bjn.catalyst.listenerservice.wizard.AbstractStep;

/**
 * Where the wizard goes after a step: on to a step, back to the previous one, or out.
 */
public class FlowControl {

    public enum Action {
        GO, BACK, QUIT
    }

    private final Action action;
    /**
     * A step's class, for example AskForEncryptionStep.class.
     */
    private final Class<? extends AbstractStep> nextStep;

    /**
     * @param nextStep the step to go on to; null for BACK and QUIT
     */
    public FlowControl(Action action, Class<? extends AbstractStep> nextStep) {
        this.action = action;
        this.nextStep = nextStep;
    }

    public Action getAction() {
        return action;
    }

    public Class<? extends AbstractStep> getNextStep() {
        return nextStep;
    }
}
