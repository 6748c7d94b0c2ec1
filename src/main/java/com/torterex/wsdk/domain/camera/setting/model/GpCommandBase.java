package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What settings and commands share: display name, widget type, precedence, visibility and the
 * observers told about changes.
 */
public abstract class GpCommandBase {

    /**
     * Copy-on-write, so observers may (un)register while being notified.
     */
    protected final List<ISettingObserver> mObservers = new CopyOnWriteArrayList<>();
    protected String mDisplayName;
    protected WidgetType mType = WidgetType.Unknown;
    protected int mPrecedence;
    protected boolean mVisible = true;

    protected GpCommandBase(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Tells the observers the current visibility.
     */
    public abstract void notifyVisibilityChanged();

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setType(WidgetType type) {
        mType = type;
    }

    public void setPrecedence(int precedence) {
        mPrecedence = precedence;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Observers are told only when the visibility changes.
     */
    public void setVisibility(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            notifyVisibilityChanged();
        }
    }

    public void registerObserver(ISettingObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(ISettingObserver observer) {
        mObservers.remove(observer);
    }
}
