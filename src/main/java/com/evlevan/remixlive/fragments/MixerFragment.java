/*
 * Builds one mixer column per configured column count and sends the user's edits to the native
 * engine and to the pack's track controllers. Each column has a filter knob, optional low, mid and
 * high EQ knobs, a volume slider, a VU meter and mute and solo buttons. Every widget carries its
 * column index as a tag, so one shared listener per widget kind can work out which track it acts
 * on. The per-column lists built in onCreateView feed engineDidStart and engineWillStop, which
 * bind widgets to native parameter notifications, and onTrackChanged, which recolors a column.
 * Engine and pack listeners are registered from onStart until onStop.
 */
package com.evlevan.remixlive.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.common.widgets.KnobView;
import com.evlevan.common.widgets.MvSlider;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.widget.RLVumeter;

import java.util.ArrayList;
import java.util.List;

public final class MixerFragment extends Fragment implements KnobView.OnKnobChangeListener, MvSlider.OnSliderChangeListener, RLEngine.Listener, PackController.Listener, PackController.TrackChangedListener {

    /**
     * Pairs each knob or slider with the native parameter that should drive it. The track index is
     * read from the view's tag rather than stored in the pair.
     */
    ArrayList<Pair<RLTrack.ListenableParam, View>> nativeListeners = new ArrayList<>();
    List<RLVumeter> vumeterList = new ArrayList<>();
    List<MvSlider> volumeSliderList = new ArrayList<>();
    /**
     * Holds one inner list per column, with the filter knob first and then whichever EQ knobs the
     * inflated column layout contains.
     */
    List<List<KnobView>> knobsList = new ArrayList<>();
    List<View> muteBtnList = new ArrayList<>();
    List<View> soloBtnList = new ArrayList<>();

    /**
     * Shared by every mute and solo button. The view id chooses the action, the track index tag
     * chooses the track, and any other id is ignored.
     */
    View.OnClickListener muteSoloClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int trackIdx = (int) v.getTag(R.id.tag_track_idx);
            switch (v.getId()) {
                case R.id.mute_btn:
                    PackController.instance.toggleMute(trackIdx);
                    break;
                case R.id.solo_btn:
                    PackController.instance.toggleSolo(trackIdx);
                    break;
            }
        }
    };

    public MixerFragment() {
        // Required empty public constructor
    }


    /**
     * For each column i, inflates a column layout, tags its widgets with i, wires their listeners
     * and appends them to the per-column lists, so a widget's list position equals its column
     * index. The lists are appended to, never reset here, so this relies on onDestroyView having
     * emptied them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_mixer, container, false);
        LinearLayout linearLayout = (LinearLayout) vg.findViewById(R.id.linear_mixer_container);
        int numCols = getResources().getInteger(R.integer.numCols);
        for (int i = 0; i < numCols; i++) {
            View mixerView = inflater.inflate(R.layout.content_mixer_col, linearLayout, false);
            linearLayout.addView(mixerView);
            KnobView filterKnob = (KnobView) mixerView.findViewById(R.id.filter_knob);
            KnobView lowKnob = (KnobView) mixerView.findViewById(R.id.low_knob);
            KnobView midKnob = (KnobView) mixerView.findViewById(R.id.mid_knob);
            KnobView hiKnob = (KnobView) mixerView.findViewById(R.id.hi_knob);
            MvSlider volumeSlider = (MvSlider) mixerView.findViewById(R.id.volume_slider);
            RLVumeter vumeter = (RLVumeter) mixerView.findViewById(R.id.track_vumeter);
            vumeter.setTag(R.id.tag_track_idx, i);
            List<KnobView> knobs = new ArrayList<>();

            View muteBtn = mixerView.findViewById(R.id.mute_btn);
            View soloBtn = mixerView.findViewById(R.id.solo_btn);
            muteBtn.setTag(R.id.tag_track_idx, i);
            soloBtn.setTag(R.id.tag_track_idx, i);
            muteBtnList.add(muteBtn);
            soloBtnList.add(soloBtn);
            soloBtn.setOnClickListener(muteSoloClick);
            muteBtn.setOnClickListener(muteSoloClick);

            vumeterList.add(vumeter);
            filterKnob.setOnKnobChangeListener(this);
            filterKnob.setTag(R.id.tag_track_idx, i);
            // The parameter tag lets valueChanged route any knob's value to the right native
            // setting without knowing which knob fired.
            filterKnob.setTag(R.id.tag_param_id, RLTrack.SettableParam.FILTER_VALUE);
            nativeListeners.add(new Pair<RLTrack.ListenableParam, View>(RLTrack.ListenableParam.FILTER, filterKnob));
            knobs.add(filterKnob);

            // The EQ knobs may be absent from the column layout, because findViewById returns null
            // for them; a missing knob is skipped entirely and gets no listener or binding.
            if (lowKnob != null) {
                lowKnob.setOnKnobChangeListener(this);
                lowKnob.setTag(R.id.tag_track_idx, i);
                lowKnob.setTag(R.id.tag_param_id, RLTrack.SettableParam.EQ_L);
                nativeListeners.add(new Pair<RLTrack.ListenableParam, View>(RLTrack.ListenableParam.EQ_LOW, lowKnob));
                knobs.add(lowKnob);
            }

            if (midKnob != null) {
                midKnob.setOnKnobChangeListener(this);
                midKnob.setTag(R.id.tag_track_idx, i);
                midKnob.setTag(R.id.tag_param_id, RLTrack.SettableParam.EQ_M);
                nativeListeners.add(new Pair<RLTrack.ListenableParam, View>(RLTrack.ListenableParam.EQ_MID, midKnob));
                knobs.add(midKnob);
            }

            if (hiKnob != null) {
                hiKnob.setOnKnobChangeListener(this);
                hiKnob.setTag(R.id.tag_track_idx, i);
                hiKnob.setTag(R.id.tag_param_id, RLTrack.SettableParam.EQ_H);
                nativeListeners.add(new Pair<RLTrack.ListenableParam, View>(RLTrack.ListenableParam.EQ_HIGH, hiKnob));
                knobs.add(hiKnob);
            }
            knobsList.add(knobs);

            volumeSlider.setOnSliderChangeListener(this);
            volumeSlider.setTag(R.id.tag_track_idx, i);
            volumeSliderList.add(volumeSlider);
            nativeListeners.add(new Pair<RLTrack.ListenableParam, View>(RLTrack.ListenableParam.VOLUME, volumeSlider));

            // Dividers go only between columns, so 4 columns get 3 dividers.
            if (i != numCols - 1) {
                View v = new View(getContext());
                v.setBackgroundColor(Color.BLACK);
                // Width is one dp rounded to whole pixels: a density of 2.0 gives (int) 2.5 = 2
                // px, and 1.5 gives 2 px.
                linearLayout.addView(v, (int) (getResources().getDisplayMetrics().density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
                // The cast holds because addView on a LinearLayout attaches
                // LinearLayout.LayoutParams, which extends MarginLayoutParams. The margins are
                // applied at the next layout pass.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_vert_mixer);
                mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_vert_mixer);
                mlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_hor_mixer);
                mlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_hor_mixer);
            }
        }
        return vg;
    }

    @Override
    public void onDestroyView() {
        // Clears every per-column list so that a recreated view starts indexing again from column
        // 0, since the fragment can outlive its view.
        muteBtnList.clear();
        soloBtnList.clear();
        nativeListeners.clear();
        vumeterList.clear();
        knobsList.clear();
        volumeSliderList.clear();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        RLEngine.addListener(this);
        PackController.addListener(this);
    }

    @Override
    public void onStop() {
        PackController.removeListener(this);
        RLEngine.removeListener(this);
        super.onStop();
    }

    @Override
    public void engineDidStart() {
        // Pushes each knob's and slider's native parameter into the view through the method named
        // "setProgress". VU meters get time-synced level updates through "vumeterChanged" and mute
        // state through "muteChanged". The method names are passed as strings and must match the
        // methods on those widgets.
        for (Pair<RLTrack.ListenableParam, View> pair : nativeListeners) {
            RLEngine.instance.tracks.registerListener((int) pair.second.getTag(R.id.tag_track_idx), pair.first, "setProgress", pair.second);
        }
        for (RLVumeter vumeter : vumeterList) {
            RLEngine.instance.tracks.registerTimeSyncedListener((int) vumeter.getTag(R.id.tag_track_idx), RLTrack.ListenableParam.VU_METER, "vumeterChanged", vumeter);
            RLEngine.instance.tracks.registerListener((int) vumeter.getTag(R.id.tag_track_idx), RLTrack.ListenableParam.MUTE_ENABLED, "muteChanged", vumeter);

        }
    }

    @Override
    public void engineWillStop() {
        // Mirrors engineDidStart over the same lists, with one unregister call per view keyed by
        // track index.
        for (Pair<RLTrack.ListenableParam, View> pair : nativeListeners) {
            RLEngine.instance.tracks.unRegisterListener((int) pair.second.getTag(R.id.tag_track_idx), (pair.second));
        }
        for (RLVumeter vumeter : vumeterList) {
            RLEngine.instance.tracks.unRegisterListener((int) vumeter.getTag(R.id.tag_track_idx), vumeter);
        }
    }

    /**
     * Sends the value to the engine at once, then stores it in the track's controller when one
     * exists for that index. If there is no controller, the value reaches only the engine.
     */
    @Override
    public void valueChanged(KnobView knob, float value) {
        int trackIdx = (int) knob.getTag(R.id.tag_track_idx);
        RLTrack.SettableParam settableParam = (RLTrack.SettableParam) knob.getTag(R.id.tag_param_id);
        RLEngine.instance.tracks.setParam(trackIdx, settableParam, value);
        TrackController trackController = PackController.instance.getTrackControllerAt(trackIdx);
        if (trackController != null)
            trackController.saveParam(value, settableParam);

    }

    @Override
    public void onSliderProgressWillChange(MvSlider slider, double progress) {
        // Unlike the knob path, this one does nothing when no engine instance exists. The slider
        // always sets VOLUME_VALUE, and its double progress is narrowed to float.
        if (RLEngine.instance != null) {
            int trackIdx = (int) slider.getTag(R.id.tag_track_idx);
            RLTrack.SettableParam settableParam = RLTrack.SettableParam.VOLUME_VALUE;
            RLEngine.instance.tracks.setParam(trackIdx, settableParam, (float) progress);
            TrackController trackController = PackController.instance.getTrackControllerAt(trackIdx);
            if (trackController != null)
                trackController.saveParam((float) progress, settableParam);
        }
    }

    @Override
    public void packControllerCreated() {
        PackController.instance.registerTrackListener(this, true);
    }

    @Override
    public void packControllerWillBeDestroyed() {
        PackController.instance.unregisterTrackListener(this);
    }

    @Override
    public void onTrackChanged(int colIndex, TrackWrapperInfo trackInfo) {
        // Ignores column indexes outside the configured column count.
        int numCols = getResources().getInteger(R.integer.numCols);
        if (colIndex < 0 || colIndex >= numCols)
            return;
        // A value of -1 means no color has been chosen yet. With a null trackInfo, meaning an
        // empty column, the mute and solo buttons keep their state and the column's default color
        // is used.
        int colorID = -1;
        if (trackInfo != null) {
            // Also bounds the index by the list size, which covers the case where the view's lists
            // have not been built or were cleared.
            if (colIndex < 0 || colIndex >= muteBtnList.size()) {
                return;
            }
            View muteBtn = muteBtnList.get(colIndex);
            View soloBtn = soloBtnList.get(colIndex);
            muteBtn.setSelected(trackInfo.isMuted);
            soloBtn.setSelected(trackInfo.isSolo);
            colorID = trackInfo.colorId;
        }
        // A track whose colorId is negative also falls back to the column's default color.
        if (colorID < 0) {
            colorID = ColorUtils.getColorIDForCol(colIndex);
        }

        // The knobs and VU meter take the active shade and the slider background takes the passive
        // shade. The background drawable is mutated before recoloring so that other sliders
        // sharing its drawable state keep their own color, and invalidate forces the redraw.
        int activeColor = ColorUtils.getPadActiveColor(colorID);
        List<KnobView> knobs = knobsList.get(colIndex);
        for (KnobView knobView : knobs) {
            knobView.setActiveCourseColor(activeColor);
        }

        ((GradientDrawable) volumeSliderList.get(colIndex).getBackgroundSlider().mutate()).setColor(ColorUtils.getPadPassiveColor(colorID));
        volumeSliderList.get(colIndex).invalidate();
        vumeterList.get(colIndex).setVumeterColor(ColorUtils.getPadActiveColor(colorID));
    }
}
