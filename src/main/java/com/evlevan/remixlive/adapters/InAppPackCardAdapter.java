/*
 * Binds a list of in-app pack descriptions to card views in a RecyclerView, one card per list
 * entry. The constructor or setInApps supplies the list, onCreateViewHolder inflates the card
 * layout, and onBindViewHolder fills the price, ownership check, discount badge, genre and logo
 * from the entry at that position. Clicks go to the optional listener along with the pack, the
 * holder and the current adapter position.
 */
package com.evlevan.remixlive.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.InAppHolder;
import com.evlevan.remixlive.utils.RLUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class InAppPackCardAdapter extends RecyclerView.Adapter<InAppHolder> {

    public interface OnPackClickListener {
        void onPackClick(InAppDesc pack, RecyclerView.ViewHolder clicked, int position);
    }

    /**
     * Starts as an empty list, so a null constructor argument still yields zero items.
     */
    protected List<InAppDesc> inApps = new ArrayList<>();
    private OnPackClickListener onPackClickListener;

    public InAppPackCardAdapter(List<InAppDesc> inApps, OnPackClickListener onPackClickListener) {
        if (inApps != null) {
            this.inApps = inApps;
        }
        this.onPackClickListener = onPackClickListener;
    }

    /**
     * Replaces the list without notifying observers. Null is accepted and counts as zero items in
     * getItemCount.
     */
    public void setInApps(List<InAppDesc> inApps) {
        this.inApps = inApps;
    }

    @Override
    public InAppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_inapp_pack, parent, false);
        return new InAppHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final InAppHolder holder, int position) {
        final InAppDesc inAppDesc = inApps.get(position);
        // The pack is captured at bind time, but the position is read when the click happens, so
        // it reflects any moves since binding.
        if (onPackClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPackClickListener.onPackClick(inAppDesc, holder, holder.getAdapterPosition());
                }
            });
        }

        // A discount of 100 shows the free label in place of the price. Values from 1 to 99 show a
        // badge below, e.g. 25 gives "- 25 %".
        if (inAppDesc.discount == 100) {
            holder.priceLabel.setText(R.string.free_maj);
        } else {
            holder.priceLabel.setText(inAppDesc.price);
        }

        // INVISIBLE keeps the price's space in the card while the check mark shows; otherwise the
        // check is GONE and takes no space.
        if (inAppDesc.ownedByUser || inAppDesc.isLocalOwned) {
            holder.priceLabel.setVisibility(View.INVISIBLE);
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.priceLabel.setVisibility(View.VISIBLE);
            holder.checkView.setVisibility(View.GONE);
        }

        if (inAppDesc.discount > 0 && inAppDesc.discount < 100) {
            holder.discountTv.setText("- " + inAppDesc.discount + " %");
            holder.discountTv.setVisibility(View.VISIBLE);
        } else {
            holder.discountTv.setVisibility(View.GONE);
        }

        if (inAppDesc.categoryID > 0) {
            holder.genreLabel.setText(RLUtils.getCategoryResFromID(inAppDesc.categoryID));
        } else {
            // Clearing the text keeps a recycled card from showing the previous pack's genre.
            holder.genreLabel.setText("");
        }

        Picasso.with(holder.itemView.getContext())
                .load(Uri.parse(inAppDesc.logoURLStr))
                .into(holder.logoImageView);
    }

    @Override
    public int getItemCount() {
        return inApps == null ? 0 : inApps.size();
    }
}
