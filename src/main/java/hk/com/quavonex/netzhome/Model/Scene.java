/*
 * Holds one scene: its id, name, icon string, the raw actions JSON array and a list of SceneAction
 * objects, plus a UI selection flag. Everything is settable through public fields or the setters.
 * A static helper maps a numeric scene index to a drawable resource.
 */
package hk.com.quavonex.netzhome.Model;

import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class Scene {
    /**
     * The capitalised id field is public and also exposed through getId and setId.
     */
    public String Id;
    public String name;
    public String icon;
    /**
     * The raw JSON actions and the sceneActions list are kept separately; setting one does not
     * update the other.
     */
    public JSONArray actionsJson;
    public ArrayList<SceneAction> sceneActions;
    public  boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    public String getId() {
        return Id;
    }
    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public JSONArray getActionsJson() {
        return actionsJson;
    }
    public void setActionsJson(JSONArray _actionsJson) {
        actionsJson = _actionsJson;
    }

    public ArrayList<SceneAction> getSceneActions() {
        return sceneActions;
    }

    public void setSceneActions(ArrayList<SceneAction> sceneActions) {
        this.sceneActions = sceneActions;
    }

    /**
     * actionsJson and sceneActions stay null until their setters are called.
     */
    public Scene(String _id, String _name, String _icon) {
        Id = _id;
        name = _name;
        icon = _icon;
    }

    /**
     * Indexes 0 to 7 each select a scene drawable. Any other value falls back to the arrive_home
     * icon, the same as 0.
     */
    public static int getSceneIcon(int num)
    {
        int icon;

        switch (num)
        {
            case 0 : icon = R.drawable.arrive_home;
                break;
            case 1 : icon = R.drawable.leave_home;
                break;
            case 2 : icon = R.drawable.morning;
                break;
            case 3 : icon = R.drawable.night;
                break;
            case 4 : icon = R.drawable.movie;
                break;
            case 5 : icon = R.drawable.romantic;
                break;
            case 6 : icon = R.drawable.blue;
                break;
            case 7 : icon = R.drawable.custom;
                break;
            default:icon = R.drawable.arrive_home;
                break;
        }
        return icon;
    }
}
