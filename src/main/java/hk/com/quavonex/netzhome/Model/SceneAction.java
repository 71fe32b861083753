package hk.com.quavonex.netzhome.Model;

/**
 * One action of a scene: the device it drives and the action settings, kept as the JSON text the
 * server sent.
 */
public class SceneAction {
    private String actionId;
    private String actions;
    private String sceneId;
    private NexusDevice nexusDevice;

    public SceneAction() {
    }

    public String getActionId() {
        return actionId;
    }
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * The "actions" object of the scene action, as JSON text.
     */
    public String getActions() {
        return actions;
    }
    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public NexusDevice getNexusDevice() {
        return nexusDevice;
    }
    public void setNexusDevice(NexusDevice nexusDevice) {
        this.nexusDevice = nexusDevice;
    }
}
