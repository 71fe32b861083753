package hk.com.quavonex.netzhome.Fragment;

import hk.com.quavonex.netzhome.Activity.CreateSceneActivity;
import hk.com.quavonex.netzhome.Activity.SceneDetailActivity;
import hk.com.quavonex.netzhome.Model.Scene;

/**
 * Picker for the scene icon, laid over the whole screen of CreateSceneActivity or
 * SceneDetailActivity, as the room icon picker is. Picking an icon hands its index to the host's
 * setIcon: CreateSceneActivity keeps it for the create request, SceneDetailActivity sends it to
 * the server.
 */
public class BubbleSelectSceneIconFragment extends BubbleSelectIconFragment {

    /**
     * Scene icons run from 0 to 7; Scene.getSceneIcon maps each to its drawable.
     */
    private static final int SCENE_ICON_COUNT = 8;

    public BubbleSelectSceneIconFragment() {
        // Required empty public constructor
    }

    @Override
    protected int iconCount() {
        return SCENE_ICON_COUNT;
    }

    @Override
    protected int icon(int position) {
        return Scene.getSceneIcon(position);
    }

    @Override
    protected void pick(int position) {
        if (getActivity() instanceof CreateSceneActivity) {
            ((CreateSceneActivity) getActivity()).setIcon(position);
        } else if (getActivity() instanceof SceneDetailActivity) {
            ((SceneDetailActivity) getActivity()).setIcon(position);
        }
    }
}
