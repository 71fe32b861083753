/*
 * Shows a list of Scene rows and switches between four modes: normal, drag, delete and edit, held
 * in three flags. Each mode setter sets one flag, clears the other two and rebinds every row.
 * onBindViewHolder reads the flags to pick the side icon and what a tap does. In normal mode a tap
 * opens a SceneDialog, edit mode opens SceneDetailActivity, and delete mode toggles the scene's
 * selected flag for getSelectedScenes. Touching the drag handle hands the holder to
 * OnStartDragListener, and the touch helper's onItemMove and onItemDismiss then change the scenes
 * list the caller passed in.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import hk.com.quavonex.netzhome.Activity.SceneDetailActivity;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.AlertDialog;
import hk.com.quavonex.netzhome.utils.SceneDialog;

import java.util.ArrayList;
import java.util.Collections;

public class SceneListAdapter extends RecyclerView.Adapter<SceneListAdapter.ViewHolder>
        implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter{
    private Context mContext;
    private OnStartDragListener mDragStartListener;
    Scene scene = null;
    private AQuery aq;

    /**
     * Each setter below sets its own flag and clears the other two, so at most one of these is
     * true at a time; all false means normal mode.
     */
    private boolean isDragging;
    private boolean isDeleting;
    private boolean isEditing;

    private static int imageWidth;
    private static int imageHeight;

    /**
     * The constructor replaces this with the caller's list, so reorders and removals made here
     * show in the caller's list too.
     */
    private ArrayList<Scene> scenes = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public SceneListAdapter(Context context, AQuery _aq,  ArrayList<Scene> _scenes,OnStartDragListener startDragListener) {
        setHasStableIds(true);
        scenes = _scenes;
        mContext = context;
        aq = _aq;
        mDragStartListener = startDragListener;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the scene at that adapter position; notifyItemRemoved animates only this row
        // instead of rebinding every row.
        scenes.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition){
        // Moves by adjacent swaps so the rows in between shift by one: moving 1 to 3 in [A,B,C,D]
        // gives [A,C,B,D] and then [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(scenes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(scenes, i, i - 1);
            }
        }

        Log.v("toPosition", ""+toPosition);

        // Called after the list is reordered so the animation matches the data; the method always
        // returns true.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return (scenes == null) ? 0 : scenes.size();
    }

    // Create new views
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.room_listitem_grid,viewGroup,false);
        // The height comes from the whole screen rather than the parent: each row is 14% of screen
        // height, so a 1920 px screen gives (int)268.8 = 268 px rows.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float height = metrics.heightPixels;
        int imageHeight = (int)(0.14f*height);
        v.getLayoutParams().height = imageHeight;

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position){
        try {

            scene = scenes.get(position);

            viewHolder.Title.setText(scenes.get(position).getName());

            // A fresh listener is set on every bind because holders are recycled; in delete mode
            // it is replaced further down.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position is the one it is shown at when tapped: a moved or removed
                    // row shifts the rows below it without binding them again.
                    final int position = viewHolder.getLayoutPosition();
                    if(!isDragging && position != RecyclerView.NO_POSITION) {

                        // Toggles the tapped scene's selection and rebinds every row so its tick
                        // image updates.
                        if (isDeleting) {
                            Log.v("click", ""+position);
                            scenes.get(position).setSelected(!scenes.get(position).isSelected);
                            notifyDataSetChanged();

                        } else if (isEditing) {



                            // The detail screen receives the scene through the "sceneId" extra.
                            Intent intent = new Intent(mContext, SceneDetailActivity.class);
                            intent.putExtra("sceneId", scenes.get(position).getId());
                            mContext.startActivity(intent);
                        } else {
                            Log.v("click", ""+position);

                            // The dialog callbacks find the scene by the position read at tap
                            // time, so they show its name and open its detail screen.
                            final SceneDialog sceneDialog = new SceneDialog(mContext, scenes.get(position), new SceneDialog.DialogInterface() {
                                @Override
                                public void onActivate() {

                                    // Puts the scene name into the localized scene_execute
                                    // template.
                                    String executing = String.format(mContext.getResources().getString(R.string.scene_execute),
                                            scenes.get(position).getName());
                                    AlertDialog alertDialog = new AlertDialog(mContext, executing);
                                    alertDialog.show();

                                }

                                @Override
                                public void onClickSetting() {
                                    Intent intent = new Intent(mContext, SceneDetailActivity.class);
                                    intent.putExtra("sceneId", scenes.get(position).getId());
                                    mContext.startActivity(intent);
                                }

                                @Override
                                public void onError403() {

                                    // Same as onActivate, but with the scene_execute_fail
                                    // template.
                                    String executingFail = String.format(mContext.getResources().getString(R.string.scene_execute_fail),
                                            scenes.get(position).getName());
                                    AlertDialog alertDialog = new AlertDialog(mContext, executingFail);
                                    alertDialog.show();
                                }

                                @Override
                                public void onServerError() {
                                    AlertDialog alertDialog = new AlertDialog(mContext, R.string.camera_server_error);
                                    alertDialog.show();
                                }


                            });
                            sceneDialog.show();

                        }

                    }
                }
            });


            // Because holders are recycled, each branch sets the visibility, image and tint of the
            // icons it uses. Drag shows the handle; delete shows the tick as a checkbox; edit
            // shows a grey forward arrow; normal hides both.
            if (isDragging) {
                viewHolder.drag.setVisibility(View.VISIBLE);
                viewHolder.tick.setVisibility(View.GONE);
                viewHolder.tick.setOnClickListener(null);
                viewHolder.tick.setColorFilter(null);
            } else if (isDeleting) {
                viewHolder.tick.setVisibility(View.VISIBLE);
                viewHolder.tick.setColorFilter(null);
                // In delete mode a tap only toggles selection. This listener replaces the one set
                // above, so no dialog or detail screen opens.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = viewHolder.getLayoutPosition();
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        scenes.get(position).setSelected(!scenes.get(position).isSelected);
                        notifyDataSetChanged();
                    }
                });
                // The tick shows select_tick or select_blank, whichever matches the scene's
                // isSelected flag.
                viewHolder.tick.setImageResource(scenes.get(position).isSelected ? R.drawable.select_tick : R.drawable.select_blank);
                viewHolder.drag.setVisibility(View.GONE);
            } else if (isEditing) {
                viewHolder.drag.setVisibility(View.GONE);
                viewHolder.tick.setVisibility(View.VISIBLE);
                viewHolder.tick.setColorFilter(ContextCompat.getColor(mContext,R.color.darkGrey));
                viewHolder.tick.setImageResource(R.drawable.forward_grey);
            } else {
                viewHolder.drag.setVisibility(View.GONE);
                viewHolder.tick.setVisibility(View.GONE);
            }
            // Attached in every mode, though the handle is visible only in drag mode. A touch-down
            // starts the drag, and returning false lets the event go on to other handlers.
            viewHolder.drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(viewHolder);
                    }
                    return false;
                }
            });

            //Loading scene Iamge/icon information
            int img;
            // The icon is held as a numeric string that Scene.getSceneIcon maps to a drawable. A
            // non-numeric value throws NumberFormatException, which the catch below absorbs, so
            // the thumbnail keeps whatever it showed last.
            if (scenes.get(position).getIcon() != null) {
                int num = Integer.parseInt((scenes.get(position).getIcon()));
                img = Scene.getSceneIcon(num);
                Glide.with(mContext).load("").centerCrop().placeholder(img).into(viewHolder.Thumbnail);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebinds only in normal mode, so outside updates don't rebind rows in the middle of a drag, a
     * selection or an edit.
     */
    public void refresh(){
        if (!isDragging && !isDeleting && !isEditing) {
            notifyDataSetChanged();
        }
    }

    // Return the view type of the item at position for the purposes of view recycling.
    @Override
    public int getItemViewType(int position) {
        // Every row uses the default view type, so all holders share one layout.
        return super.getItemViewType(position);
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        private ImageView Thumbnail;
        private ImageView drag;
        private TextView Title;
        private ImageView tick;


        public ViewHolder(View itemView){
            super(itemView);
            Thumbnail = (ImageView)itemView.findViewById(R.id.room_lisitem_thumbnail);
            drag = (ImageView)itemView.findViewById(R.id.room_listitem_drag);

            Title = (TextView)itemView.findViewById(R.id.room_lisitem_title);
            tick = (ImageView)itemView.findViewById(R.id.room_listitem_tick);

            Thumbnail.setVisibility(View.VISIBLE);
            Title.setVisibility(View.VISIBLE);
            drag.setVisibility(View.GONE);
            tick.setVisibility(View.GONE);

        }



        @Override
        public void onItemSelected() {
            // Highlight while the touch helper holds the row. onItemClear makes the background
            // fully transparent again, which removes it.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Callbacks the touch helper uses to mark a row while it is held and to unmark it when
     * released.
     */
    public interface ItemTouchHelperViewHolder {
        void onItemSelected();
        void onItemClear();
    }

    /*****
     * Edit
     */

    public void setDragging(boolean edit){
        this.isDragging = edit;
        this.isDeleting = false;
        this.isEditing = false;

        notifyDataSetChanged();
    }

    /**
     * Lets the host start a drag for the holder whose handle was touched.
     */
    public interface OnStartDragListener{
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Edit mode clears drag and delete; false returns to normal display.
     */
    public void setEdit(boolean edit){
        this.isDragging = false;
        this.isDeleting = false;
        this.isEditing = edit;

        notifyDataSetChanged();
    }

    /**
     * Delete mode clears drag and edit; selections stay on the Scene objects until something
     * resets them.
     */
    public void setDelete(boolean delete){
        this.isDragging = false;
        this.isDeleting = delete;
        this.isEditing = false;

        notifyDataSetChanged();
    }

    /**
     * Leaving drag or delete mode first calls clearAllSharedFlag on the shared DeviceManager;
     * leaving edit mode does not.
     */
    public void normalMode(){
        if (isDragging || isDeleting) {
            DeviceManager.getSharedManager().clearAllSharedFlag();
        }

        this.isDragging = false;
        this.isDeleting = false;
        this.isEditing = false;

        notifyDataSetChanged();
    }



    /**
     * Returns the live list, so the caller sees the order left by dragging and any removals.
     */
    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    /**
     * Gathers the ids of selected scenes in list order; the result is empty when none are
     * selected.
     */
    public ArrayList<String> getSelectedScenes() {
        ArrayList<String> selected = new ArrayList<>();
        for (Scene scene : scenes) {
            if (scene.isSelected) {
                selected.add(scene.getId());
            }
        }
        return selected;
    }


}
