// Stand-in for the platform's kd.bos.entity.operate.interaction.InteractionContext: a question an operation would ask the user.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
