package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * Stored record that logout clears.
 */
public class HotButton extends SugarRecord {
}
