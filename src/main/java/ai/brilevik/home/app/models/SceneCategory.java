/*
 * A plain, unstored group of modes that keeps a name and a list of Scene objects.
 */
package ai.brilevik.home.app.models;

import java.util.ArrayList;

/**
 * A named group of modes, as listed by the modes screen.
 */
public class SceneCategory {
    private String name;
    /**
     * Starts as an empty list, so getScenes is never null unless setScenes(null) is called.
     */
    private ArrayList<Scene> scenes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the list itself, so changes made through it change this category.
     */
    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<Scene> scenes) {
        this.scenes = scenes;
    }
}
