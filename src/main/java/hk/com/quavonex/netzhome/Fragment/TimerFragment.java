/*
 * Edits one device timer across two pages: a circular TimePicker sets the start and end times,
 * then seven day buttons set the repeat days, and OK writes both back to the device. The
 * "DEVICEID" and "SubID" arguments pick the device from DeviceManager and the timer index;
 * initTimer loads that timer and initTime copies its times into four two-digit 24-hour strings,
 * where "--" marks a cleared value. isFROM and editingHour choose which of the four fields the
 * picker drives; dragging rewrites that field through setTimeString, and releasing advances
 * through Next. The repeat days live in btn_timeflag, one entry per bit of dayFlag, and saveTimer
 * or saveWLTimer packs them back before pushing the timer list to the device.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.TimePicker;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;

import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

public class TimerFragment extends Fragment {
    /**
     * Hour and minute of the start time as 24-hour, two-digit strings ("00".."23", "00".."59"), or
     * "--" once cleared; null until initTime runs on first layout, so the click handlers that
     * parse them depend on that listener having fired.
     */
    String startHour, startMinute;
    String endHour, endMinute;
    /**
     * AM/PM choice for the start time (true = AM); setTimeString adds 12 to the picker hour when
     * it is false.
     */
    boolean isAM = true;
    /**
     * AM/PM choice for the end time, used exactly as isAM is for the start time.
     */
    boolean isAM2 = true;
    /**
     * True while the picker, the AM/PM buttons and the clear button act on the start time; false
     * while they act on the end time.
     */
    boolean isFROM = true;
    /**
     * False on the time page and true on the repeat-day page; the OK and Cancel handlers branch on
     * it to either switch pages or leave the fragment.
     */
    private boolean isClickedOK = false;
    /**
     * Whether the picker edits the hour (true) or the minute (false) of the field chosen by
     * isFROM; passed to TimePicker.setState as its negation.
     */
    private boolean editingHour = true;
    /**
     * Repeat days in dayFlag bit order: index 0 is Sunday and 1..6 are Monday..Saturday, so it is
     * offset by one from btn_id, whose index 0 is Monday.
     */
    private boolean[] btn_timeflag = { false, false, false, false, false,false, false,};
    private NexusDevice device;
    private NexusWPDevice.Timer timer;
    private NexusWLDevice.Timer wlTimer;
    ViewsHolder holder;
    /**
     * Day button ids in on-screen order Monday..Sunday; holder.btn is filled in this same order.
     */
    private int[] btn_id = {R.id.Mon, R.id.Tue, R.id.Wed, R.id.Thu, R.id.Fri, R.id.Sat, R.id.Sun};
    /**
     * Index of the edited timer within the device's scheduler or plug-0 timer list, parsed from
     * the "SubID" argument.
     */
    int timerID;

    Context context=getActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DeviceDetailActivity)getActivity()).setEdit(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DeviceDetailActivity)getActivity()).setEdit(true);
        // Waits for the first layout pass so the sizes set here replace the fixed 40-unit AM/PM
        // sizes applied earlier in init.
        holder.timePicker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // All sizes scale with screen width in pixels; at 1080 px the arc is 108 px, the
                // padding 154 px, the digits 86.4 px and the AM/PM buttons 145 px square.
                holder.timePicker.setArcWidth(width/10);
                int widthPadd = width/7;
                holder.timePicker.setPadding(widthPadd,widthPadd,widthPadd,widthPadd);

                holder.startTimeHour.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.08f);
                holder.startTimeMinute.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.08f);
                holder.startColon.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.06f);
                holder.endColon.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.06f);
                holder.endTimeHour.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.08f);
                holder.endTimeMinute.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.08f);

                holder.FROM_Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.045f);
                holder.TO_Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.045f);

                holder.buttonAM.getLayoutParams().height = (int)(width * 0.135f);
                holder.buttonAM.getLayoutParams().width = (int)(width * 0.135f);

                holder.buttonPM.getLayoutParams().height = (int)(width * 0.135f);
                holder.buttonPM.getLayoutParams().width = (int)(width * 0.135f);

                holder.buttonAM.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.045f);
                holder.buttonPM.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.045f);

                // Only this size is taken from screen height: height/40, e.g. 48 for a 1920 px
                // screen.
                holder.timePicker.setScaledSize(height/40);

                // The listener removes itself so the sizing runs once;
                // removeOnGlobalLayoutListener exists from API 16, and older versions only have
                // the deprecated removeGlobalOnLayoutListener.
                if(Build.VERSION.SDK_INT > 15)
                {
                    holder.timePicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    holder.timePicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });
    }

    /**
     * Reads timerID and device from the arguments, then points timer (sensor scheduler or socket
     * plug 0) or wlTimer (light plug 0) at the list entry at timerID; saveTimer calls it again to
     * fetch the entries afresh before writing.
     */
    private void initTimer() {
        // Integer.parseInt throws NumberFormatException if "SubID" is missing or not numeric;
        // onCreateView's try block catches it.
        timerID = Integer.parseInt(this.getArguments().getString("SubID"));
        device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("DEVICEID"));
        // Sensors and sockets both fill timer, whose type is NexusWPDevice.Timer; only lights fill
        // wlTimer, and the other field stays untouched.
        switch (device.deviceType) {
            case DeviceSensor:
                if (device.scheduler != null) {
                    timer = device.scheduler.get(timerID);
                }
                break;
            case DeviceSocket:
                if (((NexusWPDevice) device).plugs != null) {
                    timer = ((NexusWPDevice) device).plugs.get(0).timers.get(timerID);
                }
                break;
            case DeviceLight:
                if (((NexusWLDevice) device).plugs != null) {
                    wlTimer = ((NexusWLDevice) device).plugs.get(0).timers.get(timerID);

                }
                break;
            // Any other device type gets a blank timer that is not linked to a device list, and
            // the OK handler saves nothing for such a type.
            default:
                timer = new NexusWPDevice.Timer();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // Guarded because getActivity() can be null here; the same setEdit call also runs in
        // onCreate and onViewCreated.
        if (getActivity() != null) {
            ((DeviceDetailActivity)getActivity() ).setEdit(true);
        }

        // Any exception below is printed and swallowed, so the returned view can be null if
        // inflation never ran, or half set up if a later step failed.
        try {
            initTimer();

            view = inflater.inflate(R.layout.fragment_timer, container, false);

            init(view);


            // Turns on the parent's drawing cache and takes its bitmap, a snapshot of what the
            // container currently shows, to serve as this page's backdrop.
            container.setDrawingCacheEnabled(true);
            Bitmap bitmap = container.getDrawingCache();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            ImageView imageView = (ImageView) view.findViewById(R.id.Time_ImageView_bg);
            // The snapshot goes on the background layer; BlurBackground later captures this
            // ImageView and blurs it in place.
            imageView.setBackgroundDrawable(bitmapDrawable);

            final View TimerView = view;
            // Blurring and loading the time strings wait for the first layout, when the ImageView
            // has a size and getView() returns the inflated view.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            ImageView imageView = (ImageView) getView().findViewById(R.id.Time_ImageView_bg);
                            BlurBackground(imageView);
                            // Copies the timer's stored times into the strings, texts, picker and
                            // AM/PM state; all must exist before any field click handler parses
                            // them.
                            initTime();

                            if(Build.VERSION.SDK_INT > 15)
                            {
                                TimerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                TimerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }

                    });


            // Mode 0 starts with the start hour blinking, matching the initial isFROM = true and
            // editingHour = true.
            BlinkHourAndMin(0);

        } catch (Exception e) {
            e.printStackTrace();

        }



        return view;
    }

    /**
     * Binds every view into a new holder, wires all listeners, reads the timer's dayFlag into
     * btn_timeflag and paints the day buttons; timer or wlTimer must already be loaded by
     * initTimer.
     */
    private void init(View view) {
        holder = new ViewsHolder();
        holder.FROM_layout = (LinearLayout) view.findViewById(R.id.FROM_Layout);
        holder.TO_layout = (LinearLayout) view.findViewById(R.id.TO_Layout);
        holder.buttonOK = (Button) view.findViewById(R.id.button_ok);
        holder.background = (FrameLayout) view.findViewById(R.id.background);
        holder.Timer_button_layout = (RelativeLayout) view.findViewById(R.id.timer_button_layout);
        holder.imageView = (ImageView) view.findViewById(R.id.Time_ImageView_bg);
        holder.timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        holder.Time_repeat_layout = (LinearLayout) view.findViewById(R.id.time_repeat_layout);
        holder.time_setting_layout = (LinearLayout) view.findViewById(R.id.time_setting_layout);
        holder.startAMPM = (TextView) view.findViewById(R.id.start_AMPM);
        holder.endAMPM = (TextView) view.findViewById(R.id.end_AMPM);
        holder.FROM_Text = (TextView) view.findViewById(R.id.timer_from_text);
        holder.TO_Text = (TextView) view.findViewById(R.id.timer_to_text);


        holder.startColon = (TextView) view.findViewById(R.id.start_colon);
        holder.endColon = (TextView) view.findViewById(R.id.end_colon);

        holder.startTimeHour = (TextView) view.findViewById(R.id.start_hour);
        holder.startTimeMinute = (TextView) view.findViewById(R.id.start_minute);
        holder.endTimeHour = (TextView) view.findViewById(R.id.end_hour);
        holder.endTimeMinute = (TextView) view.findViewById(R.id.end_minute);
        holder.buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        holder.buttonAM = (Button) view.findViewById(R.id.button_AM);
        holder.buttonPM = (Button) view.findViewById(R.id.button_PM);


        holder.from_clear = (ImageButton) view.findViewById(R.id.from_clear);
        holder.to_clear = (ImageButton) view.findViewById(R.id.to_clear);




        // Opens on the time page; the OK handler swaps these two layouts to show the repeat-day
        // page.
        holder.Time_repeat_layout.setVisibility(View.GONE);
        holder.time_setting_layout.setVisibility(View.VISIBLE);

        // Density is read once and only used below to give the AM/PM buttons a starting size of 40
        // units.
        final float density = holder.timePicker.getDensity();
        // Picker callbacks: dragging updates the edited field live, and releasing moves on to the
        // next field.
        holder.timePicker.setOnSeekArcChangeListener(new TimePicker.OnSeekArcChangeListener() {

            @Override
            public void onStopTrackingTouch(TimePicker seekArc) {
                // Next advances editingHour/isFROM first, then timeClick passes the new state to
                // the picker and restyles the AM/PM buttons for the end now edited.
                Next();
                timeClick();
                holder.timePicker.updateInformation();

            }

            @Override
            public void onStartTrackingTouch(TimePicker seekArc) {

            }

            @Override
            public void onProgressChanged(TimePicker seekArc, int progress, boolean fromUser) {
                // Refreshes the picker's own display for every change, including changes made by
                // setProgress in code.
                holder.timePicker.updateInformation();

                // Only drags by the user rewrite the strings, so the setProgress calls in the
                // click handlers and initTime move the arc without changing the stored time.
                if (fromUser)
                    setTimeString(holder.timePicker, holder.startTimeHour, holder.startTimeMinute, holder.endTimeHour,holder.endTimeMinute);

                // Runs on every progress change whether or not the strings changed.
                setLayoutTimeString();
            }


        });

        // Tapping a time field makes it the edited one: it sets the hour/minute and start/end
        // flags, moves the arc to the field's current value, blinks it and shows the matching
        // clear button.
        holder.startTimeHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingHour = true;
                isFROM = true;
                timeClick();

                // The arc holds 12 hour positions, so "15" is shown at 3; a cleared "--" puts the
                // arc at 0.
                if (!startHour.equals("--"))
                    holder.timePicker.setProgress(Integer.parseInt(startHour) % 12);
                else
                    holder.timePicker.setProgress(0);

                BlinkHourAndMin(0);
                setClearButton();
            }
        });

        holder.startTimeMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingHour = false;
                isFROM = true;
                timeClick();
                // Minutes use 60 positions; "45" shows at 45 and "--" at 0.
                if (!startMinute.equals("--"))
                    holder.timePicker.setProgress(Integer.parseInt(startMinute) % 60);
                else
                    holder.timePicker.setProgress(0);

                BlinkHourAndMin(1);
                setClearButton();
            }
        });

        // Same as the start-hour handler but for the end time; blink mode 2 marks the end hour.
        holder.endTimeHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingHour = true;
                isFROM = false;
                timeClick();

                if (!endHour.equals("--"))
                    holder.timePicker.setProgress(Integer.parseInt(endHour) % 12);
                else
                    holder.timePicker.setProgress(0);

                BlinkHourAndMin(2);
                setClearButton();
            }
        });

        // Same as the start-minute handler for the end time; blink mode 3 marks the end minute.
        holder.endTimeMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingHour = false;
                isFROM = false;
                timeClick();

                if (!endMinute.equals("--"))
                    holder.timePicker.setProgress(Integer.parseInt(endMinute) % 60);
                else
                    holder.timePicker.setProgress(0);

                BlinkHourAndMin(3);
                setClearButton();
            }
        });



        // Starting size only; the layout listener from onViewCreated later resizes both buttons to
        // 13.5% of the screen width.
        holder.buttonAM.getLayoutParams().width = (int)density * 40;
        holder.buttonAM.getLayoutParams().height = (int)density * 40;
        holder.buttonAM.setBackgroundResource(R.drawable.button_background_stroke);
        holder.buttonAM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ampmClick(true);
            }

        });

        holder.buttonPM.getLayoutParams().width = (int)density * 40;
        holder.buttonPM.getLayoutParams().height = (int)density * 40;
        holder.buttonPM.setBackgroundResource(R.drawable.button_background_stroke);
        holder.buttonPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ampmClick(false);
            }
        });



        // Two-step OK: the first press hides the time page and shows the repeat-day page,
        // relabelled OK/Back; the second press saves and closes.
        holder.buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animations are cleared before hiding, since a view that is still animating can
                // keep drawing while INVISIBLE.
                if (!isClickedOK) {

                    holder.FROM_layout.clearAnimation();
                    holder.TO_layout.clearAnimation();
                    holder.timePicker.setVisibility(View.INVISIBLE);
                    holder.FROM_layout.setVisibility(View.INVISIBLE);
                    holder.TO_layout.setVisibility(View.INVISIBLE);
                    holder.Timer_button_layout.setVisibility(View.INVISIBLE);
                    holder.timePicker.clearAnimation();
                    holder.timePicker.setVisibility(View.INVISIBLE);

                    isClickedOK = true;
                    holder.buttonOK.setText(R.string.OK);
                    holder.buttonCancel.setText(R.string.Back);
                    holder.Time_repeat_layout.setVisibility(View.VISIBLE);
                    holder.time_setting_layout.setVisibility(View.GONE);

                    holder.from_clear.setVisibility(View.INVISIBLE);
                    holder.to_clear.setVisibility(View.INVISIBLE);

                } else {
                    // Sensors and sockets share saveTimer because both keep a NexusWPDevice.Timer;
                    // lights use saveWLTimer; other types close without saving.
                    switch (device.deviceType) {
                        case DeviceSensor:
                            saveTimer(holder);
                                break;
                        case DeviceSocket:
                            saveTimer(holder);
                            break;
                        case DeviceLight:
                            saveWLTimer(holder);
                            break;
                        default:
                            break;
                    }
                    // Pops this fragment off the back stack at once, and onDetach then clears the
                    // activity's edit flag.
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });

        // Cancel mirrors OK: on the time page it leaves without saving, and on the repeat page it
        // goes back to the time page.
        holder.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate leaves isClickedOK false, so the next block does not also
                // run after leaving.
                if (!isClickedOK) {
                    getFragmentManager().popBackStackImmediate();
                }
                // Back to the time page: shows the picker and time rows again and restores the
                // Next/Cancel labels.
                if (isClickedOK) {
                    holder.FROM_layout.setVisibility(View.VISIBLE);
                    holder.TO_layout.setVisibility(View.VISIBLE);
                    holder.timePicker.setVisibility(View.VISIBLE);
                    holder.Timer_button_layout.setVisibility(View.VISIBLE);
                    isClickedOK = false;


                    holder.Time_repeat_layout.setVisibility(View.GONE);
                    holder.time_setting_layout.setVisibility(View.VISIBLE);

                    Log.v("isClickedOK",isClickedOK+"");
                    // Shows only the clear button of the end being edited; the other one stays
                    // INVISIBLE from the OK handler.
                    if (isFROM) {
                        holder.from_clear.setVisibility(View.VISIBLE);

                    } else {
                        holder.to_clear.setVisibility(View.VISIBLE);
                    }

                    holder.buttonOK.setText(R.string.Next);
                    holder.buttonCancel.setText(R.string.Cancel);

                }
            }
        });

        // Styles AM/PM for the start time, which is edited first; initTime restyles them once the
        // stored times are loaded.
        ButtonAnim(holder.buttonAM, holder.buttonPM);

        // Stays 0 for device types other than sensor, socket and light, so every day button then
        // starts off.
        byte flag = 0;
        switch (device.deviceType) {
            case DeviceSensor:
            case DeviceSocket:
                flag = timer.dayFlag;
                break;
            case DeviceLight:
                flag = wlTimer.dayFlag;
                break;
            default:
                break;
        }

        // Unpacks bits 0..6 of dayFlag; bit 7 is ignored on load and set on every save.
        for (int i = 0; i < 7; i++) {
            // The byte widens to int with sign extension, which leaves bits 0..6 unchanged; e.g.
            // dayFlag 0x22 turns on Monday (bit 1) and Friday (bit 5).
            btn_timeflag[i] = ((1 << i) & flag) != 0;
            Log.v("" + i, "" + btn_timeflag[i]);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // btn[i] takes btn_id[i], so btn[0] is Monday and btn[6] is Sunday; each is a third of the
        // screen width wide with text at 5% of the width.
        for (int i = 0; i < holder.btn.length; i++) {
            holder.btn[i] = (Button) view.findViewById(btn_id[i]);
            // A shared listener: the clicked view's id picks the day, its flag is toggled and that
            // button is restyled.
            holder.btn[i].getLayoutParams().width = width/3;
            holder.btn[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.05f);
            holder.btn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each case bridges the two orders: button btn[k] toggles btn_timeflag[k+1]
                    // for Monday..Saturday.
                    switch (view.getId()) {
                        case R.id.Mon:
                            btn_timeflag[1] = !btn_timeflag[1];
                            setFocus(holder.btn[0], btn_timeflag[1]);
                            break;
                        case R.id.Tue:
                            btn_timeflag[2] = !btn_timeflag[2];
                            setFocus(holder.btn[1], btn_timeflag[2]);
                            break;
                        case R.id.Wed:
                            btn_timeflag[3] = !btn_timeflag[3];
                            setFocus(holder.btn[2], btn_timeflag[3]);
                            break;
                        case R.id.Thu:
                            btn_timeflag[4] = !btn_timeflag[4];
                            setFocus(holder.btn[3], btn_timeflag[4]);
                            break;
                        case R.id.Fri:
                            btn_timeflag[5] = !btn_timeflag[5];
                            setFocus(holder.btn[4], btn_timeflag[5]);
                            break;
                        case R.id.Sat:
                            btn_timeflag[6] = !btn_timeflag[6];
                            setFocus(holder.btn[5], btn_timeflag[6]);
                            break;
                        // Sunday is the last button but bit 0 of dayFlag.
                        case R.id.Sun:
                            btn_timeflag[0] = !btn_timeflag[0];
                            setFocus(holder.btn[6], btn_timeflag[0]);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Both clear buttons share one listener, which clears whichever end isFROM points at.
        holder.from_clear.setOnClickListener(clearTime);
        holder.to_clear.setOnClickListener(clearTime);



        // Paints the day buttons from the loaded flags, then shows the start time's clear button.
        initFlagButton();
        setClearButton();

    }

    /**
     * Paints each day button from btn_timeflag, using the same offset as the click handler:
     * btn[0..5] read flags 1..6 and btn[6] reads flag 0.
     */
    private void initFlagButton()
    {
        for(int i=0; i<6; i++)
            setFocus(holder.btn[i],btn_timeflag[i+1]);
        setFocus(holder.btn[6],btn_timeflag[0]);
    }

    /**
     * Sets AM or PM for the end being edited, then rebuilds that end's strings from the picker so
     * the hour moves by 12, e.g. picker hour 3 gives "03" for AM and "15" for PM.
     */
    private void ampmClick(boolean _isAM)
    {
        if (isFROM)
            isAM = _isAM;
        if (!isFROM)
            isAM2 = _isAM;

        // Restyles the buttons first so the chosen one shows highlighted before the strings are
        // rebuilt.
        ButtonAnim(holder.buttonAM, holder.buttonPM);
        setTimeString(holder.timePicker, holder.startTimeHour, holder.startTimeMinute, holder.endTimeHour,holder.endTimeMinute);
        setLayoutTimeString();
        // setTimeString has already set these texts to the same values. After a clear, the picker
        // fields are 0, so AM/PM refills the cleared end as "00"/"00", shown as 12:00.
        if(isFROM)
        {
            holder.startTimeHour.setText(convertTo12(startHour));
            holder.startTimeMinute.setText(startMinute);
        }
        else
        {
            holder.endTimeHour.setText(convertTo12(endHour));
            holder.endTimeMinute.setText(endMinute);
        }
    }

    /**
     * Applies editingHour and isFROM to the picker and the controls; call it after either flag
     * changes so the picker edits the same field the blink marks.
     */
    private void timeClick()
    {
        // setState takes minute mode first, hence the negation, followed by which end is edited.
        holder.timePicker.setState(!(editingHour), isFROM);

        // Stops the blink on the other end so only the field being edited keeps blinking.
        if (isFROM)
            holder.TO_layout.clearAnimation();
        else
            holder.FROM_layout.clearAnimation();


        // The AM/PM buttons show the flag of the end now edited, isAM or isAM2.
        ButtonAnim(holder.buttonAM, holder.buttonPM);
        setClearButton();
    }

    /**
     * Shows the clear button for the end being edited and hides the other one.
     */
    private void setClearButton()
    {
        if(isFROM) {
            holder.from_clear.setVisibility(View.VISIBLE);
            holder.to_clear.setVisibility(View.INVISIBLE);
        }
        else {
            holder.from_clear.setVisibility(View.INVISIBLE);
            holder.to_clear.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the timer's start and end into the four strings, the texts, the picker fields and the
     * AM/PM state; holder and timer or wlTimer must already exist, so it runs from the
     * first-layout listener.
     */
    private void initTime() {
        switch (device.deviceType) {
            case DeviceSensor:
            case DeviceSocket:
                // Relies on debugString having the two-digit hour at index 0..1 and the minute at
                // 3..4; a shorter string throws StringIndexOutOfBoundsException. Pairs read as
                // "--" count as cleared below.
                startHour = timer.start.debugString().substring(0, 2);
                startMinute = timer.start.debugString().substring(3, 5);
                endHour = timer.end.debugString().substring(0, 2);
                endMinute = timer.end.debugString().substring(3, 5);
                Log.v("devicetype", "deviceSocket");
                break;
            case DeviceLight:
                startHour = wlTimer.start.debugString().substring(0, 2);
                startMinute = wlTimer.start.debugString().substring(3, 5);
                endHour = wlTimer.end.debugString().substring(0, 2);
                endMinute = wlTimer.end.debugString().substring(3, 5);
                Log.v("devicetype", "deviceLight");
                break;
            default:
                break;
        }
        Log.v("abcd", startHour + startMinute + endHour + endMinute);


        holder.startTimeMinute.setText(startMinute);
        holder.startTimeHour.setText(convertTo12(startHour));
        holder.endTimeMinute.setText(endMinute);
        holder.endTimeHour.setText(convertTo12(endHour));


        // Builds 12-hour "hh:mm AM/PM" labels; e.g. startHour "15" with startMinute "30" gives
        // "03:30 PM", and "22" gives "10:…" without padding because 22-12 already has two digits.
        String startTime = convertTo12(startHour) + ":" + startMinute;
        String endTime = convertTo12(endHour) + ":" + endMinute;

        if (!startHour.equals("--")) {
            if (Integer.parseInt(startHour) > 12) {
                if(Integer.parseInt(startHour) > 21)
                    startTime = "" + ((Integer.parseInt(startHour) - 12)) + ":" + startMinute;
                else
                    startTime = "0" + ((Integer.parseInt(startHour) - 12)) + ":" + startMinute;
            }
            // Hour 12 is labelled "00:mm" here, unlike setLayoutTimeString, which labels it
            // "12:mm".
            if (Integer.parseInt(startHour) == 12)
                startTime = "00:" + startMinute;
        }
        if (!endHour.equals("--")) {
            if (Integer.parseInt(endHour) > 12) {
                if(Integer.parseInt(endHour) > 21)
                    endTime = "" + ((Integer.parseInt(endHour) - 12)) + ":" + endMinute;
                else
                    endTime = "0" + ((Integer.parseInt(endHour) - 12)) + ":" + endMinute;

            }
            if (Integer.parseInt(endHour) == 12)
                endTime = "00:" + endMinute;
        }


        // Hours 0..11 are AM and 12..23 are PM; the picker gets the hour modulo 12, e.g. 15
        // becomes 3.
        if (!startHour.equals("--")) {
            if (Integer.parseInt(startHour) < 12) {
                isAM = true;
                startTime = startTime + " AM";
            } else {
                isAM = false;
                startTime = startTime + " PM";
            }
            // The picker keeps its own start/end hour and minute fields, which setTimeString reads
            // back when the user drags.
            holder.timePicker.startHour = (Integer.parseInt(startHour) % 12);

        }
        if (!endHour.equals("--")) {
            if (Integer.parseInt(endHour) < 12) {
                isAM2 = true;
                endTime = endTime + " AM";
            } else {
                isAM2 = false;
                endTime = endTime + " PM";
            }
            holder.timePicker.endHour = (Integer.parseInt(endHour) % 12);
        }
        ButtonAnim(holder.buttonAM, holder.buttonPM);

        // Cleared minutes leave the picker's minute fields as they are.
        if (!startMinute.equals("--"))
            holder.timePicker.startMinute = (Integer.parseInt(startMinute) % 60);
        if (!endMinute.equals("--"))
            holder.timePicker.endMinute = (Integer.parseInt(endMinute) % 60);

        holder.timePicker.updateInformation();

        // Only the start hour moves the arc, since editing begins on the start hour.
        if (!startHour.equals("--"))
            holder.timePicker.setProgress((Integer.parseInt(startHour) % 12));


        // Sets both AM/PM labels; for a cleared hour these flags keep their previous value,
        // initially AM.
        if (isAM) {
            holder.startAMPM.setText("AM");
        } else {
            holder.startAMPM.setText("PM");
        }
        if (isAM2) {
            holder.endAMPM.setText("AM");
        } else {
            holder.endAMPM.setText("PM");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The field's getActivity() ran at construction, before there was an activity.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((DeviceDetailActivity)getActivity() ).setEdit(false);



    }

    /**
     * Highlights whichever of the two buttons matches the AM/PM flag of the end being edited,
     * fading its background from the stroke drawable to the white one over 1000 ms.
     */
    private void ButtonAnim(Button button1, Button button2) {

        // A new TransitionDrawable is made on every call, so each restyle plays the fade from the
        // start.
        Drawable[] layers = {getResources().getDrawable(R.drawable.button_background_stroke), getResources().getDrawable(R.drawable.button_background_white)};
        int ColorAccent = getResources().getColor(R.color.accent);
        int ColorWhite = getResources().getColor(R.color.white);


        TransitionDrawable trans = new TransitionDrawable(layers);

        // Both conditions depend on isFROM and one flag, so exactly one of the two blocks runs:
        // with isFROM true the first runs when isAM is true and the second when it is false.
        if ((isAM && isFROM) || (isAM2 && !isFROM)) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_background_stroke);
            button1.setBackgroundDrawable(trans);

            button2.setBackgroundDrawable(drawable);
            button1.setTextColor(ColorAccent);
            button2.setTextColor(ColorWhite);

        }
        if ((!isAM && isFROM) || (!isAM2 && !isFROM)) {
            Drawable drawable = getResources().getDrawable(R.drawable.button_background_stroke);
            button1.setBackgroundDrawable(drawable);
            button2.setBackgroundDrawable(trans);
            button1.setTextColor(ColorWhite);
            button2.setTextColor(ColorAccent);
        }

        // Only the highlighted button shows this drawable, so only it animates; the other gets a
        // plain stroke background.
        trans.startTransition(1000);
    }

    /**
     * Shows a day button's on/off state by fading from the opposite look to the target one: 500 ms
     * when turning off, 1000 ms when turning on, with a matching text colour.
     */
    private void SingleButtonAnim(Button button, Boolean isSet) {

        // isSet is a Boolean, so unboxing a null value throws; setFocus only passes plain
        // booleans.
        if (!isSet) {
            Drawable[] layers = {getResources().getDrawable(R.drawable.bg_button), getResources().getDrawable(R.drawable.bg_button_stroke)};
            TransitionDrawable trans = new TransitionDrawable(layers);
            button.setBackgroundDrawable(trans);
            button.setTextColor(getResources().getColor(R.color.timer_btn_off));
            trans.startTransition(500);
        } else {
            Drawable[] layers = {getResources().getDrawable(R.drawable.bg_button_stroke), getResources().getDrawable(R.drawable.bg_button)};
            TransitionDrawable trans = new TransitionDrawable(layers);
            button.setBackgroundDrawable(trans);
            button.setTextColor(getResources().getColor(R.color.timer_btn_on));
            trans.startTransition(1000);
        }
    }

    /**
     * Pulses a view's alpha between 0.4 and 0.8 every 200 ms without end; it keeps going until
     * clearAnimation is called on that view.
     */
    private void Blink(View view) {
        Animation anim = new AlphaAnimation(0.4f, 0.8f);
        anim.setDuration(200);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    /**
     * Shared by both clear buttons; which end is cleared depends on isFROM at click time, not on
     * the button pressed.
     */
    View.OnClickListener clearTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearTimeString();
        }
    };



    /**
     * Marks the edited end as "--" in both text and string, zeroes its picker fields and resets it
     * to AM; when saved, parseTimeField turns each "--" into -1.
     */
    private void clearTimeString() {

        if (isFROM) {
            holder.startTimeHour.setText("--");
            holder.startTimeMinute.setText("--");


            // Zeroing the picker fields means a later AM/PM click or drag rebuilds this end
            // starting from 0.
            holder.timePicker.startHour = (0);
            holder.timePicker.startMinute = (0);

            startHour = "--";
            startMinute = "--";



            // Resets to AM and restyles at once so the AM/PM buttons match the reset flag.
            isAM = true;
            ButtonAnim(holder.buttonAM, holder.buttonPM);

            holder.startAMPM.setText("AM");
        } else {
            holder.endTimeHour.setText("--");
            holder.endTimeMinute.setText("--");


            holder.timePicker.endHour = (0);
            holder.timePicker.endMinute = (0);


            endHour = "--";
            endMinute = "--";


            isAM2 = true;
            ButtonAnim(holder.buttonAM, holder.buttonPM);
            holder.endAMPM.setText("AM");
        }

    }

    /**
     * Turns the picker's hour and minute for the edited end into the 24-hour strings and shows
     * them on the given texts; the AM/PM flag picks the half of the day, e.g. hour 7 with PM gives
     * "19".
     */
    private void setTimeString(TimePicker timePicker,TextView startTextView,TextView startMinuteTextView,TextView endTextView,TextView endMinuteTextView)
    {
        if (isFROM) {
            // Minute 60 gives "00" like 0, and values under 10 are zero-padded, e.g. 5 gives "05".
            switch (timePicker.startMinute) {
                case 0:
                    startMinute = ("00");
                    break;
                case 60:
                    startMinute = ("00");
                    break;
                default:
                    startMinute = (Integer.toString(timePicker.startMinute));
                    if (timePicker.startMinute < 10) {
                        startMinute = ("0" + Integer.toString(timePicker.startMinute));
                    }
                    break;
            }
            // Hours 0 and 12 both mean the 12 o'clock position: "00" for AM and "12" for PM.
            switch (timePicker.startHour) {
                case 0:
                    if (isAM) {
                        startHour =("00");
                    } else {
                        startHour =("12");
                    }
                    break;
                case 12:
                    if (isAM) {
                        startHour =("00");
                    } else {
                        startHour =("12");
                    }
                    break;
                default:
                    if (isAM) {
                        startHour =(Integer.toString(timePicker.startHour));
                        if (timePicker.startHour < 10) {
                            startHour = ("0" + Integer.toString(timePicker.startHour));
                        }

                    } else {
                        // PM hours need no padding, since 1..11 plus 12 always gives two digits.
                        startHour = (Integer.toString(timePicker.startHour+12));
                    }
            }

            startTextView.setText(convertTo12(startHour));
            startMinuteTextView.setText(startMinute);
        } else {
            switch (timePicker.endMinute) {
                case 0:
                    endMinute =("00");

                    break;
                case 60:
                    endMinute =("00");

                    break;
                default:
                    endMinute =(Integer.toString(timePicker.endMinute));
                    if (timePicker.endMinute < 10) {
                        endMinute =("0" + Integer.toString(timePicker.endMinute));

                    }
                    break;
            }
            switch (timePicker.endHour) {
                case 0:
                    if (isAM2) {
                        endHour =("00");
                    } else {
                        endHour =("12");
                    }
                    break;
                case 12:
                    if (isAM2) {
                        endHour =("00");
                    } else {
                        endHour =("12");
                    }
                    break;
                default:
                    if (isAM2) {
                        endHour =(Integer.toString(timePicker.endHour));

                        if (timePicker.endHour < 10) {
                            endHour = ("0" + Integer.toString(timePicker.endHour));

                        }
                    } else {
                        endHour =(Integer.toString(timePicker.endHour+12));

                    }
            }


            endTextView.setText(convertTo12(endHour));
            endMinuteTextView.setText(endMinute);
        }
        // Both AM/PM labels are refreshed even though only one end changed.
        if(isAM) {
            holder.startAMPM.setText("AM");
        } else {
            holder.startAMPM.setText("PM");
        }
        if(isAM2)
            holder.endAMPM.setText("AM");
        else
            holder.endAMPM.setText("PM");
    }

    /**
     * Builds 12-hour "hh:mm AM/PM" strings for both ends from the current strings; e.g. "13" and
     * "05" give "01:05 PM", and a cleared hour or minute leaves out the AM/PM suffix.
     */
    private void setLayoutTimeString(){
        String startTime = convertTo12(startHour) + ":" + startMinute;
        String endTime = convertTo12(endHour) + ":" + endMinute;

        // Hours above 12 lose 12 and get padded below 10, so 21 gives "09" and 23 gives "11"; up
        // to 12 the convertTo12 form from the first line stays.
        if (!startHour.equals("--")) {
            if (Integer.parseInt(startHour) > 12) {
                if(Integer.parseInt(startHour) > 21)
                    startTime = "" + ((Integer.parseInt(startHour) - 12)) + ":" + startMinute;
                else
                    startTime = "0" + ((Integer.parseInt(startHour) - 12)) + ":" + startMinute;
            }
            if (Integer.parseInt(startHour) == 12)
                startTime = convertTo12(startHour) + ":" + startMinute;
        }
        if (!endHour.equals("--")) {
            if (Integer.parseInt(endHour) > 12) {
                if(Integer.parseInt(endHour) > 21)
                    endTime = "" + ((Integer.parseInt(endHour) - 12)) + ":" + endMinute;
                else
                    endTime = "0" + ((Integer.parseInt(endHour) - 12)) + ":" + endMinute;

            }
            if (Integer.parseInt(endHour) == 12)
                endTime = convertTo12(endHour) + ":" + endMinute;
        }

        // An empty if-branch: the suffix is added only when both hour and minute hold numbers.
        if (startHour.equals("--") || startMinute.equals("--")) {
        } else {
            if (isAM) {
                startTime = startTime + " AM";
            } else {
                startTime = startTime + " PM";
            }
        }
        if (endHour.equals("--") || endMinute.equals("--")) {
        } else {
            if (isAM2) {
                endTime = endTime + " AM";
            } else {
                endTime = endTime + " PM";
            }
        }
    }

    /**
     * Blurs the ImageView's current content into itself off the main thread: radius 10, sampling
     * 2, a light grey overlay at alpha 66, fading in over 1000 ms.
     */
    public void BlurBackground(ImageView imageView){
        Blurry.with(getActivity())
                .radius(10)
                .sampling(2)
                .color(Color.argb(66, 200, 200, 200))
                .async()
                .animate(1000)
                .capture(imageView)
                .into(imageView);
    }

    /**
     * Holds references to the views found in init, so the handlers do not have to look them up
     * again.
     */
    private class ViewsHolder {
        LinearLayout TO_layout;
        LinearLayout FROM_layout;
        Button buttonOK;
        FrameLayout background;

        RelativeLayout Timer_button_layout;
        TimePicker timePicker;
        Button buttonAM;
        Button buttonPM;
        Button buttonCancel;
        LinearLayout Time_repeat_layout, time_setting_layout;

        TextView startColon, endColon;
        TextView startTimeHour, endTimeHour, startTimeMinute, endTimeMinute, startAMPM, endAMPM, FROM_Text, TO_Text;
        ImageView imageView;

        ImageButton from_clear, to_clear;
        /**
         * Seven day buttons in btn_id order, Monday first.
         */
        Button[] btn = new Button[7];
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns a 24-hour string into a two-digit 12-hour string: "00" and "12" become "12", "15"
     * becomes "03", "23" becomes "11", and "--" is kept. Any other non-number throws
     * NumberFormatException.
     */
    private String convertTo12(String hour) {
        String hour12;
        if(hour.equalsIgnoreCase("--"))
            hour12 = "--";
        else {
            switch (Integer.parseInt(hour)) {
                case 0:
                    hour12 = "12";
                    break;
                case 12:
                    hour12 = "12";
                    break;
                default:
                    // Values 10 and 11 already have two digits; the rest get a leading zero.
                    hour12 = ((Integer.parseInt(hour) % 12) > 9) ? ((""+Integer.parseInt(hour) % 12)) : ("0" + (Integer.parseInt(hour) % 12));
                    break;
            }
        }
        return hour12;
    }


    /**
     * Writes the edited times and days into timer (and wlTimer if set), puts it back into the
     * device's list at timerID and pushes the list to the device.
     */
    private void saveTimer(ViewsHolder viewsHolder ) {
        // Fetches timer and wlTimer afresh from the device so the values below go into the objects
        // now held in its lists.
        initTimer();

        // Any time still "--" is stored as -1 by parseTimeField.
        if(timer != null){
            timer.start.hour = parseTimeField(startHour);
            timer.start.minutes = parseTimeField(startMinute);
            timer.end.hour = parseTimeField(endHour);
            timer.end.minutes = parseTimeField(endMinute);
        }

        if(wlTimer != null){
            wlTimer.start.hour = parseTimeField(startHour);
            wlTimer.start.minutes = parseTimeField(startMinute);
            wlTimer.end.hour = parseTimeField(endHour);
            wlTimer.end.minutes = parseTimeField(endMinute);
        }


        // Packs the days with bit 7 always set: e.g. Monday and Friday give 0x80|0x02|0x20 = 0xA2,
        // which as a signed byte is -94.
        byte flag = (byte) 128;
        for (int i = 0; i < 7; i++) {
            // Bit i gets btn_timeflag[i], so Sunday is bit 0 and Saturday bit 6.
            if(btn_timeflag != null && btn_timeflag.length > i)
                flag |= ((btn_timeflag[i]) ? 1<<i : 0);
        }
        if(timer != null)
            timer.dayFlag = flag;
        if(wlTimer != null)
            wlTimer.dayFlag =flag;

        if(device != null) {

            // Sensors store the timer in device.scheduler and push it with setScheduler; sockets
            // store it in plug 0's timers and push it with setTimers.
            switch (device.deviceType) {
                case DeviceSensor:
                    device.scheduler.set(timerID,timer);
                    // Arrays.toString gives "[a, b]"; removing brackets and spaces leaves "a,b",
                    // which is used only for the debug log.
                    String schedulers = Arrays.toString(device.scheduler.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                    device.setScheduler(getActivity(), new AQuery(getActivity().getApplicationContext()));
                    Log.d("schedulers", schedulers);
                    break;
                case DeviceSocket:
                    NexusWPDevice socket = (NexusWPDevice) device;
                    socket.plugs.get(0).timers.set(timerID,timer);
                    // The AQuery is built on the application context rather than the activity.
                    socket.setTimers(getActivity(), new AQuery(getActivity().getApplicationContext()), 0);
                    if(socket.plugs != null){
                        String timers = Arrays.toString(socket.plugs.get(0).timers.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                        Log.d("timers", timers);
                    }
                    break;
                case DeviceLight:
                    NexusWLDevice light = (NexusWLDevice) device;
                    light.plugs.get(0).timers.set(timerID,wlTimer);
                    light.setTimers(getActivity(), new AQuery(getActivity().getApplicationContext()), 0);
                    if(light.plugs != null){
                        String timers = Arrays.toString(light.plugs.get(0).timers.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                        Log.d("timers", timers);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses a time string into an int, e.g. "07" gives 7; "--", null or any other unparsable
     * input gives -1 instead of throwing.
     */
    private int parseTimeField(String time) {
        int value = -1;
        try {
            value = Integer.parseInt(time);
        }catch(Exception e) {

        }
        return value;
    }


    /**
     * Saves a light's timer: writes times and days into wlTimer, puts it back at timerID in plug
     * 0's list and pushes the list. Unlike saveTimer it skips initTimer and writes to the wlTimer
     * loaded in onCreateView.
     */
    private void saveWLTimer(ViewsHolder viewsHolder){

        if(wlTimer != null){
            wlTimer.start.hour = parseTimeField(startHour);
            wlTimer.start.minutes = parseTimeField(startMinute);
            wlTimer.end.hour = parseTimeField(endHour);
            wlTimer.end.minutes = parseTimeField(endMinute);


            // Same packing as saveTimer: bit 7 set and bit i for each true btn_timeflag[i].
            byte flag = (byte) 128;
            for (int i = 0; i < 7; i++) {
                flag |= ((btn_timeflag[i]) ? 1<<i : 0);
            }
            wlTimer.dayFlag =flag;


            if(device != null) {
                String timers = null;
                NexusWLDevice light = (NexusWLDevice) device;
                light.plugs.get(0).timers.set(timerID,wlTimer);
                if(light.plugs != null){
                    timers = Arrays.toString(light.plugs.get(0).timers.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                    // Uses the Context stored in onAttach for setTimers, and the activity's
                    // application context for AQuery.
                    light.setTimers(context, new AQuery(getActivity().getApplicationContext()), 0);
                    Log.d("WLtimers", timers);
                }
            }
        }
    }

    /**
     * Paints a day button on or off; the flag itself is kept in btn_timeflag.
     */
    private void setFocus(Button button, boolean enable) {
        SingleButtonAnim(button, enable);
    }

    /**
     * Stops the blink on all four time fields, then blinks one: 0 start hour, 1 start minute, 2
     * end hour, 3 end minute; any other value leaves all four still.
     */
    private void BlinkHourAndMin(int mode){
        // The check skips everything when any of the four texts is missing, e.g. when the layout
        // lacks one of those ids.
        if(holder.startTimeHour != null && holder.startTimeMinute != null && holder.endTimeHour !=null && holder.endTimeMinute!= null) {

            holder.startTimeHour.clearAnimation();
            holder.startTimeMinute.clearAnimation();
            holder.endTimeHour.clearAnimation();
            holder.endTimeMinute.clearAnimation();
            // Each field's clearAnimation has already run above, so at most one field blinks after
            // this switch.
            switch (mode) {
                case 0:
                    Blink(holder.startTimeHour);
                    break;
                case 1:
                    Blink(holder.startTimeMinute);
                    break;
                case 2:
                    Blink(holder.endTimeHour);
                    break;
                case 3:
                    Blink(holder.endTimeMinute);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Moves editing one step on after a drag ends: start hour, then start minute, then end hour,
     * then end minute, which stays selected on later drags. Only the flags and the blink change
     * here; timeClick applies them to the picker.
     */
    private void Next()
    {
        if(isFROM)
        {
            // From the start hour it moves to the start minute of the same end.
            if(editingHour)
            {
                BlinkHourAndMin(1);
                editingHour = false;

            }
            else
            {
                // From the start minute it crosses to the end time, starting on its hour, so
                // isFROM turns false.
                BlinkHourAndMin(2);
                editingHour = true;
                isFROM =false;
            }
        }
        else
        {
            // In the end time, an hour edit moves to the minute; a minute edit stays on the minute
            // without restarting the blink.
            if(editingHour)
            {
                BlinkHourAndMin(3);
            }
            editingHour = false;

        }
    }
}
