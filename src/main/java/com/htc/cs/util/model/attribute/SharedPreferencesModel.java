/*
 * Backs a model with one private SharedPreferences file and marks it available at once, since
 * stored values or defaults can always be read. Reads go straight to the file without the lock.
 * Writes go through a single editor that startEdit opens, the set and reset methods fill, and save
 * commits or abortEdit drops, all under the instance lock, so only one session exists at a time.
 */
package com.htc.cs.util.model.attribute;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.htc.cs.util.model.BaseModel;
import com.htc.cs.util.model.exception.EditSessionInProgressException;
import com.htc.cs.util.model.exception.NoEditSessionException;

/**
 * A model whose attributes are kept in a shared preferences file named after the package plus a
 * suffix. Attributes are read from the stored values; changes are made inside an edit session
 * ({@link #startEdit()}) and stored by {@link #save} or dropped by {@link #abortEdit()}.
 */
public abstract class SharedPreferencesModel extends BaseModel {

    private final SharedPreferences prefs;

    /**
     * The edit session in progress, or null.
     */
    protected SharedPreferences.Editor editor;

    protected SharedPreferencesModel(Context context, String modelName, String prefsNameSuffix) {
        super(context, modelName);
        // The file name is the package name plus the suffix, e.g. package "a.b" with suffix "_x"
        // gives "a.b_x"; MODE_PRIVATE restricts the file to this app.
        prefs = appContext.getSharedPreferences(appContext.getPackageName() + prefsNameSuffix, Context.MODE_PRIVATE);
        // Set here because reads fall back to their defaults and never need a fetch.
        isAvailable = true;
    }

    public synchronized void startEdit() {
        // A second startEdit before save or abortEdit throws instead of replacing the pending
        // changes.
        if (editor != null) {
            throw new EditSessionInProgressException(this);
        }
        editor = prefs.edit();
    }

    public synchronized void abortEdit() {
        // Dropping the editor discards its uncommitted puts; calling this with no session open
        // does nothing harmful.
        editor = null;
    }

    /**
     * Stores the edit session's changes and ends it; {@code onSaved}, when given, runs then.
     */
    public synchronized void save(Bundle options, Runnable onSaved) {
        // commit writes synchronously on the calling thread; with no session open this throws
        // before anything changes.
        requireEditor().commit();
        editor = null;
        // onSaved runs while the instance lock is still held.
        if (onSaved != null) {
            onSaved.run();
        }
    }

    private SharedPreferences.Editor requireEditor() {
        if (editor == null) {
            throw new NoEditSessionException(this);
        }
        return editor;
    }

    protected String getStringAttribute(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    protected synchronized void setStringAttribute(String key, String value) {
        // The change stays pending in the editor and the getters do not see it until save commits
        // it.
        requireEditor().putString(key, value);
    }

    protected boolean getBooleanAttribute(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    protected synchronized void setBooleanAttribute(String key, boolean value) {
        requireEditor().putBoolean(key, value);
    }

    protected Long getLongAttribute(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    protected synchronized void setLongAttribute(String key, Long value) {
        requireEditor().putLong(key, value);
    }

    protected synchronized void resetAttribute(String key) {
        requireEditor().remove(key);
    }

    /**
     * Clears the stored attributes, so every attribute reads its default again.
     */
    @Override
    public void onReset(ResetType type, Bundle args) {
        // Uses its own editor and commits at once, independent of any open session; isAvailable
        // stays true because super.onReset is not called.
        prefs.edit().clear().commit();
    }
}
