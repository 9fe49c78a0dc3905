/*
 * A single shared instance holds the current mode id and the category list for the whole process.
 * getCurrentSceneName looks the id up in the database on every call. getCategoryCopies gives
 * callers category lists they can change without touching the shared one.
 */
package ai.brilevik.home.app.utils;

import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.models.SceneCategory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the current mode and of the mode categories last listed.
 */
public class SceneManager {
    /**
     * Made on first use by getInstance, and kept for the life of the process.
     */
    public static SceneManager instance;
    /**
     * -1 means no mode has been set yet, and getCurrentSceneName then finds no row and returns "".
     */
    private int currentSceneId = -1;
    private ArrayList<SceneCategory> categories = new ArrayList<>();

    private SceneManager() {
    }

    public static SceneManager getInstance(Context context) {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    public int getCurrentSceneId() {
        return currentSceneId;
    }

    public void setCurrentSceneId(int sceneId) {
        currentSceneId = sceneId;
    }

    /**
     * Name of the current mode as stored in the database, or "" while it is not stored.
     */
    public String getCurrentSceneName() {
        // A fresh query on every call, so a Scene row stored later is picked up without setting
        // the id again.
        List<Scene> scenes = Scene.find(Scene.class, "scene_id = ?", String.valueOf(currentSceneId));
        return scenes.size() > 0 ? scenes.get(0).getName() : "";
    }

    /**
     * The list itself, not a copy: the adapter shows it and the store replaces it on each update.
     */
    public ArrayList<SceneCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<SceneCategory> categories) {
        // Swaps the reference, so a list handed out earlier by getCategories still holds the old
        // categories.
        this.categories = categories;
    }

    /**
     * Copies of the categories, each with its own scene list, for filtering without changing
     * the stored ones.
     */
    public ArrayList<SceneCategory> getCategoryCopies() {
        ArrayList<SceneCategory> copies = new ArrayList<>();
        for (SceneCategory category : categories) {
            SceneCategory copy = new SceneCategory();
            copy.setName(category.getName());
            // A new list holding the same Scene objects. If a copy with three scenes is filtered
            // to one, the stored category still has three, but a change to a Scene object shows in
            // both.
            copy.setScenes(new ArrayList<>(category.getScenes()));
            copies.add(copy);
        }
        return copies;
    }
}
