/*
 * RecyclerView adapter that draws a row of scan tabs from a list of ScanModel entries, keeps one
 * selected index, and reports taps to an optional listener. The scene, fixed at construction, sets
 * the look. Scene 0 gets a transparent item background. Scene 1 shows the dot and hides the icon
 * container. Any other scene hides the dot, shows the icon and makes every title white. A tap
 * stores the new index through setCurrentSelect, which rebinds all rows, and then passes the
 * position to the listener.
 */
package com.jalbebex.plugins.qrcodescan;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.scm.R;

import java.util.ArrayList;

public class BottomTabAdapter
    extends RecyclerView.Adapter<BottomTabAdapter.ViewHolder> {
    /**
     * The caller's list is held by reference, so later changes to it need a notify call before the
     * counts and bound rows match.
     */
    private ArrayList<ScanModel> list;
    /**
     * Nothing checks that this lies inside the list; -1 or an index past the end just leaves no
     * row highlighted.
     */
    private int currentSelect;
    private int mScene;

    public BottomTabAdapter(
        ArrayList<ScanModel> list,
        int currentSelect,
        int scene
    ) {
        this.list = list;
        this.currentSelect = currentSelect;
        this.mScene = scene;
    }

    /**
     * A full rebind is used because both the previously selected row and the new one change
     * appearance.
     */
    public void setCurrentSelect(int position) {
        this.currentSelect = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent,
        int viewType
    ) {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.item_bottom_tab, parent, false);
        if (mScene == 0) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
        @NonNull ViewHolder holder,
        int position
    ) {
        ScanModel entity = list.get(position);
        // The scene block below always overrides this dot setting: in scene 1 every row shows the
        // dot and only the title colour marks the selection, and in other scenes every title ends
        // white and every dot hidden.
        if (currentSelect == position) {
            holder.titleTextView.setTextColor(Color.WHITE);
            holder.dotView.setVisibility(View.VISIBLE);
        } else {
            holder.titleTextView.setTextColor(Color.GRAY);
            holder.dotView.setVisibility(View.GONE);
        }

        // Icons other than "camera" and "image" set no drawable, so a recycled holder keeps
        // whatever image it showed before.
        if ("camera".equals(entity.getIcon())) {
            holder.image.setImageResource(R.drawable.picture_ic_camera);
        } else if ("image".equals(entity.getIcon())) {
            holder.image.setImageResource(R.drawable.photo);
        }

        if (mScene == 1) {
            holder.dotView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.dotView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.titleTextView.setTextColor(Color.WHITE);
        }

        holder.titleTextView.setText(entity.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time because
                // rows can move; during layout changes it can be RecyclerView.NO_POSITION (-1),
                // which clears the selection.
                int pos = holder.getAdapterPosition();
                setCurrentSelect(pos);
                if (listener != null) {
                    listener.onTabSelected(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        View dotView;
        ImageView image;
        LinearLayout imageView;

        public ViewHolder(
            @NonNull View itemView
        ) {
            super(itemView);
            // Title and image IDs come from the com.sch.share R class, dot and imageView from the
            // app's R, so item_bottom_tab must contain all four IDs or the fields stay null.
            titleTextView = itemView.findViewById(com.sch.share.R.id.title);
            dotView = itemView.findViewById(R.id.dot);
            image = itemView.findViewById(com.sch.share.R.id.image);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    public void setListener(
        OnTabSelectedListener listener
    ) {
        this.listener = listener;
    }

    /**
     * Optional; while null a tap only changes the selection.
     */
    private OnTabSelectedListener listener;

    /**
     * Called after the adapter has already applied the new selection, with the adapter position of
     * the tapped tab.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(
            int position
        );
    }
}
