/*
 * Lists the engine's effect types in a RecyclerView and reports a tapped effect to a listener.
 * Rows map to RLEngine.Fx_Type values offset by one: row 0 shows values()[1], and the count is one
 * less than the number of enum values, so the first value never appears. onCreateViewHolder
 * installs the click handler once per holder, and onBindViewHolder fills in the title through
 * FXUtils.
 */
package com.evlevan.remixlive.adapters;

import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.FXListHolder;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.utils.FXUtils;

public final class FXListAdapter extends RecyclerView.Adapter<FXListHolder> {

    public interface OnFxClickListener {
        void onFxClick(final RLEngine.Fx_Type fxType);
    }

    /**
     * May be null, in which case taps are ignored.
     */
    private OnFxClickListener fxListener;

    public FXListAdapter(OnFxClickListener fxListener) {
        this.fxListener = fxListener;
    }

    @Override
    public FXListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fx_item, parent, false);
        final FXListHolder svh = new FXListHolder(view);

        // The handler is attached once per holder and reads getAdapterPosition only at click time,
        // so a recycled holder reports the effect of the row it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fxListener != null) {
                    // The first Fx_Type value is skipped by this list
                    fxListener.onFxClick(RLEngine.Fx_Type.values()[svh.getAdapterPosition() + 1]);
                }
            }
        });
        return svh;
    }

    @Override
    public void onBindViewHolder(FXListHolder holder, int position) {
        // Same offset as the click handler: position 0 binds values()[1], which keeps titles and
        // clicks in step.
        RLEngine.Fx_Type fxType = RLEngine.Fx_Type.values()[position + 1];
        // The effect type is mapped to a string resource id, which setText below resolves to the
        // visible title.
        int fxStringRes = FXUtils.getFXStringRes(fxType);

        holder.title.setText(fxStringRes);

        if (TextUtils.equals("drum", "drum")) {
            holder.caddieLogo.setVisibility(View.INVISIBLE);
            holder.title.setTextColor(Color.WHITE);

        } else if (TextUtils.equals("drum", "remix")) {

            String sku = FXUtils.getSkuFromFxType(fxType);
            if (!TextUtils.isEmpty(sku) && !RemixliveBillingController.isInAppPurchased(sku)) {
                holder.caddieLogo.setVisibility(View.VISIBLE);
                holder.title.setTextColor(ResourcesCompat.getColor(holder.itemView.getContext().getResources(), R.color.inactiveDarkerColor, null));
            } else {
                holder.caddieLogo.setVisibility(View.INVISIBLE);
                holder.title.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Leaves out the skipped first enum value, so an enum of N values gives N-1 rows.
        return RLEngine.Fx_Type.values().length - 1;
    }
}
