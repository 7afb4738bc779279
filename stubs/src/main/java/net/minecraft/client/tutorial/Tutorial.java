// Stand-in for the game's net.minecraft.client.tutorial.Tutorial: not the real game; it keeps the step.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    public void setStep(TutorialSteps step) {
        this.step = step;
    }

    public TutorialSteps getStep() {
        return step;
    }
}
