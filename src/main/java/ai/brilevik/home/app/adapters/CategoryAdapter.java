/*
 * Shows a vertical list of scene categories, each row holding a heading and its own nested grid of
 * scenes. Every bind builds a fresh SceneAdapter over that category's scenes with a three-column
 * grid and hands it the shared sceneListener. A tap on any scene in any row therefore reaches the
 * single CategoryListener given to the constructor, as onSceneChosen with the scene id.
 */
package ai.brilevik.home.app.adapters;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.models.SceneCategory;
import ai.brilevik.home.app.utils.AppLogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Held by reference, not copied: updateCategories empties and refills this same list, so the
     * caller's list changes with it.
     */
    private ArrayList<SceneCategory> categories;
    private Activity activity;
    private CategoryListener categoryListener;
    private int selectedPosition;

    /**
     * One relay shared by every nested SceneAdapter; it only forwards the id, so categoryListener
     * must be non-null before the first scene tap.
     */
    SceneAdapter.SceneSelectionListener sceneListener = new SceneAdapter.SceneSelectionListener() {
        @Override
        public void onSceneSelected(int id) {
            categoryListener.onSceneChosen(id);
        }
    };

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only CategoryViewHolder, whatever the
        // view type.
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        bindCategory(categoryViewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CategoryAdapter(Activity activity, ArrayList<SceneCategory> categories, CategoryListener categoryListener) {
        this.activity = activity;
        this.categories = categories;
        this.categoryListener = categoryListener;
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adap_catgory, parent, false);
        CategoryViewHolder vh = new CategoryViewHolder(v);
        return vh;
    }

    @SuppressLint("RecyclerView")
    public void bindCategory(CategoryViewHolder holder, int position) {
        SceneCategory category = categories.get(position);
        holder.header.setText(category.getName());
        holder.position = position;
        AppLogger.log("binding view : " + category.getName());
        ArrayList<Scene> scenes = category.getScenes();
        // A new adapter is set on each bind because the holder may be recycled from another
        // category; otherwise the row would keep showing the previous category's scenes.
        holder.sceneList.setAdapter(new SceneAdapter(activity, scenes, sceneListener));
        // Three columns: a category with 7 scenes fills rows of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3);
        holder.sceneList.setLayoutManager(gridLayoutManager);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void updateCategories(int position, ArrayList<SceneCategory> categories) {
        this.selectedPosition = position;
        // clear runs before addAll, so the argument must not be the list this adapter already
        // holds, or the result is empty. notifyDataSetChanged then rebinds every row, which also
        // rebuilds each nested grid and its selected-scene marks.
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView header;
        int position;
        RecyclerView sceneList;
        ProgressBar progressBar;

        CategoryViewHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.header_tv);
            progressBar = (ProgressBar) itemView.findViewById(R.id.controls_progress);
            sceneList = (RecyclerView) itemView.findViewById(R.id.horizontal_rc);
        }
    }

    public interface CategoryListener {
        void onSceneChosen(int id);
    }

}
