/*
 * Shows one mixer track's effect as an XY touch pad, with a button that toggles a list for picking
 * the effect type. The track index comes from saved state or arguments in onCreate and is then
 * used for the touch handling, the effect selection and the native listener registration. While
 * the fragment is started it listens to PackController. When the controller is created, the grid
 * view is attached to the track's native FX-enabled and FX-param listeners, and the fragment
 * subscribes to track changes to relabel the button; both are undone when the controller is about
 * to be destroyed. A negative index routes enable and param calls to the engine-wide effect
 * instead of a track.
 */
package com.evlevan.drumlive.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlevan.beatsnap.R;
import com.evlevan.common.widgets.FxGridView;
import com.evlevan.remixlive.adapters.FXListAdapter;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.utils.FXUtils;

public final class DrumliveFxFragment extends Fragment implements PackController.Listener, PackController.TrackChangedListener, FXListAdapter.OnFxClickListener {

    /**
     * Same key is read from both the arguments and the saved instance state, so one value survives
     * recreation.
     */
    public static final String MIXER_TRACK_IDX_KEY = "mixer_track_idx";
    /**
     * Defaults to track 0; a negative value switches the touch handler to the engine-wide
     * enableFx/setFxParam calls.
     */
    private int currentTrackIdxListening = 0;

    private FxGridView fxGridView;
    private Button fxNameBtn;
    private RecyclerView fxRecyclerView;

    /**
     * True from the grid's ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean gridTouch = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drumlive_fx, container, false);

        fxNameBtn = (Button) rootView.findViewById(R.id.fx_name_btn);
        fxNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the effect list, and the button's selected state is then set to mirror
                // whether the list is visible.
                if (fxRecyclerView.getVisibility() == View.VISIBLE)
                    fxRecyclerView.setVisibility(View.GONE);
                else
                    fxRecyclerView.setVisibility(View.VISIBLE);
                fxNameBtn.setSelected(fxRecyclerView.getVisibility() == View.VISIBLE);
            }
        });

        fxGridView = (FxGridView) rootView.findViewById(R.id.fx_grid_view);
        fxGridView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_drumlive_fxgrid, null));
        fxGridView.setOnTouchListener(onGridTouch);

        fxRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        fxRecyclerView.setAdapter(new FXListAdapter(this));
        fxRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first, so an index restored after recreation wins over the one
        // passed in the arguments.
        if (savedInstanceState != null)
            retrieveInfosFromBundle(savedInstanceState);
        else if (getArguments() != null)
            retrieveInfosFromBundle(getArguments());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MIXER_TRACK_IDX_KEY, currentTrackIdxListening);
    }

    /**
     * Only stores the index. Native listener registration reads the field at the moment it runs,
     * so the value in place when packControllerCreated fires is the one the grid is registered
     * with.
     */
    public void setMixerTrackIndex(int mixerTrackIndex) {
        if (mixerTrackIndex != currentTrackIdxListening)
            currentTrackIdxListening = mixerTrackIndex;
    }

    private void retrieveInfosFromBundle(@NonNull Bundle bundle) {
        if (bundle.containsKey(MIXER_TRACK_IDX_KEY)) {
            // The default argument never applies here because containsKey was checked first.
            currentTrackIdxListening = bundle.getInt(MIXER_TRACK_IDX_KEY, currentTrackIdxListening);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairing with removeListener in onStop limits PackController callbacks to the time the
        // fragment is started.
        PackController.addListener(this);
    }

    @Override
    public void onStop() {
        PackController.removeListener(this);
        super.onStop();
    }

    @Override
    public void onTrackChanged(int colIndex, TrackWrapperInfo trackInfo) {
        // Changes on other columns are ignored, and the null check covers callbacks arriving
        // before onCreateView has set the button.
        if (trackInfo != null && colIndex == currentTrackIdxListening && fxNameBtn != null)
            fxNameBtn.setText(FXUtils.getFXStringRes(trackInfo.fxType));
    }

    @Override
    public void packControllerCreated() {
        registerToNativeListeners();
        PackController.instance.registerTrackListener(this, true);
    }

    @Override
    public void packControllerWillBeDestroyed() {
        unRegisterToNativeListeners();
        PackController.instance.unregisterTrackListener(this);
    }

    private void registerToNativeListeners() {
        // Both native listeners point at fxGridView, so engine changes to this track's FX enabled
        // flag and FX position reach the grid view directly.
        RLEngine.instance.tracks.registerListener(currentTrackIdxListening, RLTrack.ListenableParam.FX_ENABLED, "fxEnabledListener", fxGridView);
        RLEngine.instance.tracks.registerListener(currentTrackIdxListening, RLTrack.ListenableParam.FX_PARAM, "positionListener", fxGridView);
    }

    private void unRegisterToNativeListeners() {
        // One call removes every listener this view holds on the track, covering both
        // registrations above.
        RLEngine.instance.tracks.unRegisterListener(currentTrackIdxListening, fxGridView);
    }

    @Override
    public void onFxClick(RLEngine.Fx_Type fxType) {
        FXUtils.getSkuFromFxType(fxType);
        TrackController controller = PackController.instance.getTrackControllerAt(currentTrackIdxListening);
        controller.selectFX(fxType);
        // Picking an effect closes the list and clears the button's selected state, matching the
        // toggle logic in the click listener.
        fxRecyclerView.setVisibility(View.GONE);
        fxNameBtn.setSelected(false);
    }

    public boolean isInGridTouch() {
        return gridTouch;
    }

    private View.OnTouchListener onGridTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnValue;
            switch (event.getAction()) {
                // ACTION_DOWN enables the effect, then falls through to the ACTION_MOVE code so
                // the first touch point is applied at once.
                case MotionEvent.ACTION_DOWN:
                    gridTouch = true;
                    if (currentTrackIdxListening < 0)
                        RLEngine.instance.enableFx(true);
                    else
                        RLEngine.instance.tracks.enableFx(currentTrackIdxListening, true);
                    //no break;
                case MotionEvent.ACTION_MOVE:
                    gridTouch = true;
                    // Coordinates are normalised to 0..1 with Y flipped so the bottom edge is 0.
                    // For example, on a view 200 px high a touch at y=50 gives 1 - 0.25 = 0.75.
                    // Clamping covers a pointer dragged outside the view, such as x=-20, which
                    // becomes 0.
                    float fireX = event.getX() / v.getWidth();
                    float fireY = 1 - event.getY() / v.getHeight();

                    if (fireX < 0.f)
                        fireX = 0.f;
                    else if (fireX > 1.f)
                        fireX = 1.f;
                    if (fireY < 0.f)
                        fireY = 0.f;
                    else if (fireY > 1.f)
                        fireY = 1.f;

                    if (currentTrackIdxListening < 0)
                        RLEngine.instance.setFxParam(fireX, fireY);
                    else
                        RLEngine.instance.tracks.setFxParam(currentTrackIdxListening, fireX, fireY);
                    returnValue = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    gridTouch = false;
                    // On release or cancel the final position is normalised and clamped the same
                    // way and saved on the track's controller.
                    TrackController trackController = PackController.instance.getTrackControllerAt(currentTrackIdxListening);
                    float x = event.getX() / v.getWidth();
                    float y = 1 - event.getY() / v.getHeight();

                    if (x < 0.f)
                        x = 0.f;
                    else if (x > 1.f)
                        x = 1.f;
                    if (y < 0.f)
                        y = 0.f;
                    else if (y > 1.f)
                        y = 1.f;

                    trackController.saveFxParam(x, y);
                    // With FX lock on, the effect stays enabled after the finger lifts; otherwise
                    // it is switched off on the same target chosen at touch down.
                    if (!trackController.isFXLock()) {
                        if (currentTrackIdxListening < 0)
                            RLEngine.instance.enableFx(false);
                        else
                            RLEngine.instance.tracks.enableFx(currentTrackIdxListening, false);
                    }
                    returnValue = true;
                    break;
                default:
                    // Any other action value is not consumed.
                    returnValue = false;
                    break;
            }
            return returnValue;
        }
    };

}
