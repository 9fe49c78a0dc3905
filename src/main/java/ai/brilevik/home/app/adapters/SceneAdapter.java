/*
 * Lays out one category's scenes as tappable titles, marking the scene whose id matches
 * SceneManager's current scene id with bold text and a visible icon. A tap hands the scene id to
 * the SceneSelectionListener given at construction. The adapter changes no state itself, so the
 * marks only move when the rows are bound again.
 */
package ai.brilevik.home.app.adapters;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.ColorUtils;
import ai.brilevik.home.app.utils.SceneManager;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SceneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Scene> scenes;
    private SceneSelectionListener listener;
    /**
     * Used only to reach the SceneManager instance when comparing ids.
     */
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SceneViewHolder sceneViewHolder = (SceneViewHolder) holder;
        bindScene(sceneViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SceneAdapter(Context context, ArrayList<Scene> scenes, SceneSelectionListener listener) {
        this.scenes = scenes;
        this.listener = listener;
        this.context = context;
    }

    public SceneViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.griditem_scene, parent, false);
        SceneViewHolder vh = new SceneViewHolder(v);
        return vh;
    }

    public void bindScene(SceneViewHolder holder, int position) {
        Scene scene = scenes.get(position);
        holder.title.setText(scene.getName());
        // Both branches set the typeface and the icon because holders are recycled: a row once
        // bound to the current scene would otherwise stay bold while showing another scene.
        // INVISIBLE keeps the icon's space, so titles do not shift between marked and unmarked
        // rows.
        if (scene.getSceneId() == SceneManager.getInstance(context).getCurrentSceneId()) {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
        ColorUtils.applyColorToView(scene.getBackground(), holder.title, false);
        // The new listener replaces the one from the holder's previous bind and captures this
        // scene, so the id sent is the one shown at bind time.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.log("selected scene id : " + scene.getSceneId() + scene.getName());
                listener.onSceneSelected(scene.getSceneId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    public interface SceneSelectionListener {
        void onSceneSelected(int sceneId);
    }

    static class SceneViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView selectedIcon;

        SceneViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_tv);
            selectedIcon = (ImageView) itemView.findViewById(R.id.selected_iv);
        }
    }


}
