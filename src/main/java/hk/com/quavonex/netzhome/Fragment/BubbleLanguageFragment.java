/*
 * Shows a language bubble over the current screen. After the first layout pass it copies a
 * snapshot of the fragment's view into the background image under a translucent grey. It then
 * fills the list from Common.localeList, and LanguageAdapter is given the current language.
 * Tapping a row sets that locale through the host LocalizationActivity. Cancel pops the framework
 * back stack.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.mobeta.android.dslv.DragSortListView;

import hk.com.quavonex.netzhome.Adapter.LanguageAdapter;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BubbleLanguageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BubbleLanguageFragment extends Fragment{
    DragSortListView dragSortListView;
    LanguageAdapter languageAdapter;


    /**
     * Both parameters are ignored; the fragment gets an empty arguments bundle.
     */
    public static BubbleLanguageFragment newInstance(String param1, String param2) {
        BubbleLanguageFragment fragment = new BubbleLanguageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public BubbleLanguageFragment() {
        // Required empty public constructor
    }
    AQuery aq;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        aq = new AQuery(getActivity());
        final View view = inflater.inflate(R.layout.fragment_bubble, container, false);
        final View rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Takes a snapshot of the fragment's drawing cache for the bubble
                        // background, the same way as the mode bubble.
                        BubbleLanguageFragment.this.getView().setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                        ImageView bubbleBackgroundImageView = (ImageView)view.findViewById(R.id.bubble_background_behind);
                        bubbleBackgroundImageView.setImageBitmap(bitmap);
                        bubbleBackgroundImageView.setBackgroundColor(Color.parseColor("#66666666"));
                        bubbleBackgroundImageView.setOnClickListener(null);
                        // removeOnGlobalLayoutListener exists only from API 16, so older versions
                        // use the older method. Either way the listener runs once.
                        if(Build.VERSION.SDK_INT>15){
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }else{
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // The list is looked up and filled only after the first layout, so it is
                        // empty until then.
                        dragSortListView  = (DragSortListView) view.findViewById(R.id.bubble_bottom);
                        ModeBubble();
                    }
                });


        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




    private void ModeBubble() {
        try {
            // Copies the locale array into a list for the adapter, which leaves Common.localeList
            // itself unchanged.
            ArrayList<Locale> localeList = new ArrayList<>();
            Collections.addAll(localeList, Common.localeList);
            // The host must be a LocalizationActivity, both for the current-language lookup here
            // and for setLanguage on click.
            languageAdapter = new LanguageAdapter(getActivity(), R.layout.bubble_language_listitem_cell, localeList, ((LocalizationActivity) getActivity()).getCurrentLanguage());
            dragSortListView.setAdapter(languageAdapter);
            dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Guards the index against the array: a position at or past its length, or a
                    // null entry, does nothing.
                    if (position < Common.localeList.length && Common.localeList[position] != null) {
                        ((LocalizationActivity) getActivity()).setLanguage(Common.localeList[position]);
                    }
                }
            });
            // The Cancel label is found in the activity's view hierarchy, not in this fragment's
            // layout.
            TextView Cancel = (TextView) getActivity().findViewById(R.id.bubble_cacnel);
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the framework FragmentManager, which matches this fragment's
                    // android.app.Fragment base.
                    getActivity().getFragmentManager().popBackStack();
                }
            });

        } catch (Exception e) {

        }
    }
}
