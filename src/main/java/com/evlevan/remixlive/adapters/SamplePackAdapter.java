/*
 * Lists sample packs from a cursor, followed by an optional store footer; the two view types are
 * registered with the base cursor adapter. Pack rows show the name, a factory icon for non-user
 * packs and, in the full layout, BPM, key and quantize, with the loaded pack highlighted. The
 * footer appears only in the full version and only once addArtworkURLS has supplied more than four
 * store artwork URLs. It shows up to four distinct artworks picked at random from either the free
 * list or the store list, depending on displayFreePacksFooter. All three public setters trigger a
 * full redraw.
 */
package com.evlevan.remixlive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.utils.KeyUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.SamplePackFooterHolder;
import com.evlevan.remixlive.adapters.holders.SamplePackViewHolder;
import com.evlevan.remixlive.utils.ParamConverterUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class SamplePackAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    /**
     * Chooses which artwork list and which texts the footer uses.
     */
    private boolean displayFreePacksFooter = false;
    private List<String> freeArtworkUrls;
    private List<String> artworkUrls;
    /**
     * Fixed at construction. It selects the row layout and whether BPM, key and quantize are
     * bound.
     */
    private final boolean simpleVersion;
    private long packLoadedId;
    private int notLoadedColor;
    private Drawable factoryDrawable;
    private int drawablePadding;

    public SamplePackAdapter(Context context, Cursor c, boolean inSimpleVersion) {
        // Content rows and the footer are separate view types, identified by these two ids.
        super(context, c, new int[]{R.id.media_content, R.id.media_footer});
        simpleVersion = inSimpleVersion;
        notLoadedColor = ResourcesCompat.getColor(context.getResources(), R.color.inactiveColor, null);
        factoryDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.vector_factory, null);
        drawablePadding = context.getResources().getDimensionPixelSize(R.dimen.factory_padding);
    }

    public void setDisplayFreePacksFooter(boolean displayFreePacks) {
        displayFreePacksFooter = displayFreePacks;
        notifyDataSetChanged();
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, int position) {
        SamplePackViewHolder holder = (SamplePackViewHolder) clickableViewHolder;
        String displayName = mCursor.getString(mCursor.getColumnIndex("displayName"));
        final int bpm = mCursor.getInt(mCursor.getColumnIndex("bpm"));
        final int key = mCursor.getInt(mCursor.getColumnIndex("keyId"));

        final float quantize = mCursor.getFloat(mCursor.getColumnIndex("quantize"));
        final long packId = mCursor.getLong(mCursor.getColumnIndex("_id"));

        if (packId == packLoadedId) {
            holder.packNameTv.setTextColor(Color.WHITE);
        } else {
            holder.packNameTv.setTextColor(notLoadedColor);
        }

        // isUser 0 marks a built-in pack, shown with the factory icon. User packs clear the
        // drawable, so a recycled holder drops the icon.
        if (mCursor.getInt(mCursor.getColumnIndex("isUser")) == 0) {
            holder.packNameTv.setCompoundDrawablesWithIntrinsicBounds(factoryDrawable, null, null, null);
            holder.packNameTv.setCompoundDrawablePadding(drawablePadding);
        } else {
            holder.packNameTv.setCompoundDrawables(null, null, null, null);
        }
        holder.packNameTv.setText(displayName);

        if (!simpleVersion) {
            holder.packBpm.setText(String.valueOf(bpm));
            holder.packKey.setText(KeyUtils.getStandardKeyFromIndex(key));
            // The quantize value is turned into an index into the quantize_pack_values string
            // array, so the array needs an entry for every index returned.
            holder.packQuantize.setText(mContext.getResources().getStringArray(R.array.quantize_pack_values)[ParamConverterUtils.getParamIndexFromValue(quantize, 0)]);
        }

        Glide.with(mContext)
                .load(mCursor.getString(mCursor.getColumnIndex("artworkId")))
                .centerCrop()
                .into(holder.packArt);
    }

    @Override
    public void onBindOtherTypesToViewHolder(ClickableViewHolder holder, int position, int viewType) {
        // The base binding runs first; this method only adds the footer content.
        super.onBindOtherTypesToViewHolder(holder, position, viewType);
        if (viewType == R.id.media_footer) {
            SamplePackFooterHolder footerHolder = (SamplePackFooterHolder) holder;
            // A new Random and an empty set on each bind reshuffle the artworks every time the
            // footer is bound. The shared set keeps the four slots from repeating a URL within one
            // bind.
            Random rand = new Random();
            Set<Integer> artworksDisplayed = new HashSet<>();
            if (displayFreePacksFooter) {
                footerHolder.goToStoreBtn.setText(R.string.more_packs);
                footerHolder.goToStoreBtn.setCompoundDrawablesRelative(null, null, null, null);
                footerHolder.morePacksTv.setText(R.string.more_free_packs);

                // With fewer than four URLs, loadArtwork hides the extra slots. For example, two
                // URLs show artwork1 and artwork2 and hide the other two.
                if (freeArtworkUrls != null && freeArtworkUrls.size() > 0) {
                    loadArtwork(footerHolder.artwork1, freeArtworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork2, freeArtworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork3, freeArtworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork4, freeArtworkUrls, rand, artworksDisplayed);
                }

            } else {
                footerHolder.goToStoreBtn.setText(R.string.store);
                footerHolder.morePacksTv.setText(R.string.get_more_sample_packs);
                // Store mode restores the cart icon that free mode clears.
                footerHolder.goToStoreBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.picto_caddie, null), null, null, null
                );

                if (artworkUrls != null && artworkUrls.size() > 0) {
                    loadArtwork(footerHolder.artwork1, artworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork2, artworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork3, artworkUrls, rand, artworksDisplayed);
                    loadArtwork(footerHolder.artwork4, artworkUrls, rand, artworksDisplayed);
                }
            }
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // Stays null for any view type other than the two registered ones.
        ClickableViewHolder holder = null;
        ViewGroup rowContainer;
        if (viewType == R.id.media_content) {
            if (simpleVersion) {
                rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_samplepack_simple_item, parent, false);
            } else {
                rowContainer = (ViewGroup) mInflater.inflate(R.layout.samplepack_item, parent, false);
            }
            holder = new SamplePackViewHolder(rowContainer, this);
        } else if (viewType == R.id.media_footer) {
            rowContainer = (ViewGroup) mInflater.inflate(R.layout.footer_go_to_store, parent, false);
            holder = new SamplePackFooterHolder(rowContainer, this);
        }
        return holder;
    }

    @Override
    public int getItemCountFor(int viewType) {
        if (viewType == R.id.media_footer) {
            // Needs at least five store artwork URLs, so four give no footer. The simple version
            // never has a footer.
            if (!simpleVersion && artworkUrls != null && artworkUrls.size() > 4) {
                return 1;
            }
            return 0;
        }
        return super.getItemCountFor(viewType);
    }

    public void setPackLoaded(long packLoaded) {
        this.packLoadedId = packLoaded;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the cursor's row count is the footer; with 10 packs, position 10
        // is the footer.
        if (position >= mCursor.getCount()) {
            return R.id.media_footer;
        }
        return super.getItemViewType(position);
    }

    /**
     * Both lists replace any earlier ones. The redraw lets getItemCountFor add or drop the footer.
     */
    public void addArtworkURLS(@NonNull List<String> artworkUrls, @NonNull List<String> freeArtworkUrls) {
        this.artworkUrls = artworkUrls;
        this.freeArtworkUrls = freeArtworkUrls;
        notifyDataSetChanged();
    }

    /**
     * Picks a random index not yet in usedIndexes by retrying, records it, and loads that URL into
     * the view. The loop always ends because it runs only while fewer indexes are used than URLs
     * exist. Once every index is used, the view is hidden.
     */
    private void loadArtwork(ImageView artwork, List<String> urls, Random rand, Set<Integer> usedIndexes) {
        int nextIndex;
        if (usedIndexes.size() >= urls.size()) {
            artwork.setVisibility(View.GONE);
        } else {
            artwork.setVisibility(View.VISIBLE);
            do {
                nextIndex = rand.nextInt(urls.size());
            } while (usedIndexes.contains(nextIndex));
            usedIndexes.add(nextIndex);
            Glide.with(mContext)
                    .load(urls.get(nextIndex))
                    .into(artwork);
        }
    }
}
