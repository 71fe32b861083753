package hk.com.quavonex.netzhome.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.com.quavonex.netzhome.R;

/**
 * Colour control for all lights of a room, laid over the whole of RoomDetailActivity and kept on
 * its back stack, so every exit pops it. The controls are those of a light's LightColorSetting;
 * the colour is sent to every light of the room.
 */
public class RoomColorSetting extends LightColorSetting {

    /**
     * User-device ids of the room's lights, comma-separated with no spaces.
     */
    private String devices;

    public RoomColorSetting() {
        // Required empty public constructor
    }

    public static RoomColorSetting newInstance(String userDeviceIds) {
        RoomColorSetting fragment = new RoomColorSetting();
        Bundle args = new Bundle();
        args.putString("devices", userDeviceIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            devices = getArguments().getString("devices");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The backdrop and Close both leave the lights as they were last set.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        };
        view.findViewById(R.id.room_color_setting_background).setOnClickListener(close);
        view.findViewById(R.id.room_color_setting_close).setOnClickListener(close);
        return view;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_room_color_setting;
    }

    @Override
    protected String lightIds() {
        return devices;
    }
}
