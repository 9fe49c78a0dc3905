/*
 * Sugar ORM record for one scene: its id, name, category name, icon URL and background. It also
 * records whether the scene is shown on the home screen, at which position, and whether the user
 * may change it. All accessors pass values straight through.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

public class Scene extends SugarRecord{

    int sceneId;

    String name;

    String catName;

    boolean onHome;

    boolean userUpdatable;

    String iconUrl;

    /**
     * Plain int position with no range check; it is 0 in a new record.
     */
    int homeScreenLoc;

    String background;

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public boolean isOnHome() {
        return onHome;
    }

    public void setOnHome(boolean onHome) {
        this.onHome = onHome;
    }

    public boolean isUserUpdatable() {
        return userUpdatable;
    }

    public void setUserUpdatable(boolean userUpdatable) {
        this.userUpdatable = userUpdatable;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getHomeScreenLoc() {
        return homeScreenLoc;
    }

    public void setHomeScreenLoc(int homeScreenLoc) {
        this.homeScreenLoc = homeScreenLoc;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

}
