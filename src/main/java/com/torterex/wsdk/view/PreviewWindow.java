package com.torterex.wsdk.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.torterex.media.player.contract.IMetaDataConsumer;
import com.torterex.media.player.contract.IVideoRendererFactory;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.ICameraObserver;
import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

/**
 * ViewAnimator that hosts the camera preview and forwards lifecycle, layout, saved state and
 * camera updates to a delegate. Every constructor ends up creating a PreviewWindowV19Delegate.
 */
public class PreviewWindow extends ViewAnimator implements ICameraObserver {

    public static final String TAG = PreviewWindow.class.getSimpleName();

    private final PreviewWindowDelegateBase mPreviewWindowDelegate;

    public PreviewWindow(Context context) {
        this(context, null);
    }

    public PreviewWindow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Children are inflated straight into this animator, and this happens before the delegate
        // is created, so they already exist when it is built.
        LayoutInflater.from(getContext()).inflate(R.layout.include_preview_window, this, true);
        // Switching the displayed child cross-fades the outgoing and incoming children.
        setInAnimation(getContext(), android.R.anim.fade_in);
        setOutAnimation(getContext(), android.R.anim.fade_out);
        mPreviewWindowDelegate = new PreviewWindowV19Delegate(this);
    }

    /**
     * <p/>
     * MUST call from owners onResume method.
     * <p/>
     * Will start streaming the incoming packets into the texture view.
     */
    @MainThread
    public void onResume() {
        mPreviewWindowDelegate.onResume();
    }

    /**
     * Can call from owner's onPause method.
     * <p/>
     * Will stop streaming and release resources.
     */
    @MainThread
    public void onPause() {
        mPreviewWindowDelegate.onPause();
    }

    @MainThread
    public void setAspectRatioStrategy(int strategy) {
        mPreviewWindowDelegate.setAspectRatioStrategy(strategy);
    }

    /**
     * Called to have the PreviewWindow match position and size of the other view.
     * <p/>
     * This method has no effect if the PreviewWindow is part of a parent that only matches size.
     * <p/>
     * Once this is called, ONLY user interaction or call to this method can modify position and size.
     *
     * @param otherView a view
     */
    public void matchLayoutAndPositioning(ViewGroup otherView) {
        mPreviewWindowDelegate.matchLayoutAndPositioning(otherView);
    }

    /**
     * Called to stop listening for layout changes. Any further modification to
     * layout size or position will not be reflected in the another view.
     */
    public void removeLayoutAndPositioningListener() {
        mPreviewWindowDelegate.removeLayoutAndPositioningListener();
    }

    public void setCamera(GoProCamera camera) {
        setCamera(camera, null);
    }

    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory) {
        setCamera(camera, rendererFactory, null);
    }

    /**
     * Null renderer factory or metadata consumer is passed through unchanged; the shorter
     * overloads pass null for both.
     */
    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory, @Nullable IMetaDataConsumer metaDataConsumer) {
        mPreviewWindowDelegate.setCamera(camera, rendererFactory, metaDataConsumer);
    }

    public void setOnTapListener(final OnTapListener onTapListener) {
        mPreviewWindowDelegate.setOnTapListener(onTapListener);
    }

    public void setOnPlaybackError(PlaybackErrorListener listener) {
        mPreviewWindowDelegate.setOnPlaybackError(listener);
    }

    public void setPreviewTracker(IPreviewTracker tracker) {
        mPreviewWindowDelegate.setPreviewTracker(tracker);
    }

    //region Android View Methods

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mPreviewWindowDelegate.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPreviewWindowDelegate.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return mPreviewWindowDelegate.onSaveInstanceState(superState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The delegate unwraps the super state from the value it returned in onSaveInstanceState.
        // The ViewAnimator must get back only its own state, and the delegate then reads the rest.
        super.onRestoreInstanceState(mPreviewWindowDelegate.getRestoreInstanceSuperState(state));
        mPreviewWindowDelegate.onRestoreInstanceState(state);
    }

    @Override
    public boolean performClick() {
        //VIEW Lint error: onTouchEvent should call View#performClick
        super.performClick();
        // super.performClick still fires any standard click listener and accessibility event, but
        // the result returned comes from the delegate.
        return mPreviewWindowDelegate.performClick();
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Changing the child is left to the delegate, which may switch through
        // superSetDisplayChild.
        mPreviewWindowDelegate.setDisplayedChild(whichChild);
    }

    /**
     * Goes straight to ViewAnimator. Calling setDisplayedChild from the delegate would route back
     * into the delegate.
     */
    public void superSetDisplayChild(int whichChild) {
        super.setDisplayedChild(whichChild);
    }

    //endregion

    @Override
    public void onDataChanged(GoProCamera camera, CameraFacade wrapper, EnumSet<CameraFields> fields) {
        // Only the set of changed fields reaches the delegate; the camera and facade arguments are
        // dropped.
        mPreviewWindowDelegate.onDataChanged(fields);
    }

    public interface PlaybackErrorListener {
        void onPlaybackError();
    }

    public interface IPreviewTracker {
        void trackPreview(String connectionType);

        void onJBDeviceWithUnsupportedCodec();
    }

    public interface OnTapListener {
        void execute();
    }
}
