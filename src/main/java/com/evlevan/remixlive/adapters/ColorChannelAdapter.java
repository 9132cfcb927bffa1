/*
 * Colors each row of an ArrayAdapter list to match a track of the current pack. getView lets
 * ArrayAdapter build the row, then looks up the track controller at the same position through the
 * PackController singleton. It picks a color id and paints the active pad color into the
 * background of the row's text1 view. Row position is therefore taken to be the track index.
 */
package com.evlevan.remixlive.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.utils.ColorUtils;

import java.util.List;

public final class ColorChannelAdapter<T> extends ArrayAdapter<T> {

    public ColorChannelAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ColorChannelAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ColorChannelAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public ColorChannelAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ColorChannelAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public ColorChannelAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public
    @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView padColorTv = (TextView) v.findViewById(android.R.id.text1);

        // A null controller or missing track info leaves colorId at -1, which triggers the
        // fallback below.
        TrackController trackController = PackController.instance.getTrackControllerAt(position);

        int colorId = -1;
        if (trackController != null && trackController.getTrackInfo() != null) {
            colorId = trackController.getTrackInfo().colorId;
        }
        // A negative id, whether the -1 default or a value stored in the track info, falls back to
        // the column color for this position, so row 3 uses ColorUtils.getColorIDForCol(3).
        if (colorId < 0) {
            colorId = ColorUtils.getColorIDForCol(position);
        }
        // The id is turned into the pad's active color, and that color is what the row shows.
        int activeColor = ColorUtils.getPadActiveColor(colorId);
        // The text1 background must be an InsetDrawable wrapping a GradientDrawable, or these
        // casts throw; mutate() gives this row its own drawable state so setting its color does
        // not recolor other rows built from the same resource.
        GradientDrawable drawableBackground = (GradientDrawable)
                ((InsetDrawable) padColorTv
                        .getBackground())
                        .getDrawable()
                        .mutate();

        drawableBackground.setColor(activeColor);
        return v;
    }
}
