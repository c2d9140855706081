/*
 * Binds a list of MenuItem2 entries to cards in a RecyclerView, one card per item, all using the
 * single view type inflated from cardview_item. Each card gets its item's click listener, three
 * texts, an icon and a background image. Items where isHasAction is true show the advertisement
 * indicator and hide the text group. They also get a background scale type chosen from the image's
 * intrinsic size. For other items, bindCard leaves the scale type as the layout or a recycled
 * holder already had it.
 */
package com.welnovel.canua.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovel.canua.R;
import com.welnovel.canua.model.MenuItem2;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed in, and getItemCount reads its current size.
     */
    private List<MenuItem2> items;
    private Context context;

    public CardAdapter(Context context, List<MenuItem2> items){

        this.context = context;
        this.items = items;
    }

    /**
     * Caches the card's child views once per inflated view so that binding avoids repeated
     * lookups.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;

        private ImageView logoImage;
        private TextView logoText;

        private ImageView backgroundImage;

        private TextView titleView;
        private TextView subtitleView;

        private TextView adIndicator;
        private LinearLayout textGroup;

        public CardViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.cardView);

            logoImage = view.findViewById(R.id.logoImage);
            logoText = view.findViewById(R.id.logoText);

            backgroundImage = view.findViewById(R.id.backgroundImage);

            titleView = view.findViewById(R.id.cardViewTitle);
            subtitleView = view.findViewById(R.id.cardViewSub);

            adIndicator = view.findViewById(R.id.advertisementIndicator);
            textGroup = view.findViewById(R.id.textGroup);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        bindCard((CardViewHolder)holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void bindCard(CardViewHolder holder, int position){

        holder.cardView.setOnClickListener(items.get(position).getClickListener());

        // The mapping is offset. The title goes to logoText, the subtitle to titleView, and the
        // tag to subtitleView.
        holder.logoText.setText(items.get(position).getTitle());
        holder.titleView.setText(items.get(position).getSubtitle());
        holder.subtitleView.setText(items.get(position).getTag());

        holder.logoImage.setImageDrawable(items.get(position).getIcon());

        // Pick the scale type of the background image by its size
        if (items.get(position).isHasAction()) {
            // The width ranges do not overlap, so at most one scale type is applied. For example,
            // 1200 wide gives FIT_CENTER, and 800x300 gives CENTER_CROP. 800x150 gives FIT_XY, and
            // 400 wide gives FIT_CENTER. A width of exactly 600 or 1000 matches no branch and
            // leaves the scale type unchanged.
            if (items.get(position).getImage().getIntrinsicWidth() > 1000) {
                holder.backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Log.i("log", "gr\u00f6\u00dfer als 1000:  Breite: " + items.get(position).getImage().getIntrinsicWidth() + " H\u00f6he: " + items.get(position).getImage().getIntrinsicHeight() + " Skalliert auf: " + holder.backgroundImage.getScaleType());
            }
            if (items.get(position).getImage().getIntrinsicWidth() > 600) {
                if (items.get(position).getImage().getIntrinsicWidth() < 1000) {
                    if (items.get(position).getImage().getIntrinsicHeight() > 200) {

                            holder.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            Log.i("log", "gr\u00f6\u00dfer als 600 und h\u00f6he gro\u00dfer als 200:  Breite: " + items.get(position).getImage().getIntrinsicWidth() + " H\u00f6he: " + items.get(position).getImage().getIntrinsicHeight() + " Skalliert auf: " + holder.backgroundImage.getScaleType());

                    } else {
                        holder.backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        Log.i("log", "gr\u00f6\u00dfer als 600:  Breite: " + items.get(position).getImage().getIntrinsicWidth() + " H\u00f6he: " + items.get(position).getImage().getIntrinsicHeight() + " Skalliert auf: " + holder.backgroundImage.getScaleType());
                    }
                }
            }
            if (items.get(position).getImage().getIntrinsicWidth() < 600){
                holder.backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Log.i("log", "kleiner als 600:  Breite: " + items.get(position).getImage().getIntrinsicWidth() + " H\u00f6he: " + items.get(position).getImage().getIntrinsicHeight() + " Skalliert auf: " + holder.backgroundImage.getScaleType());

            }
        }
        // The drawable is set after the scale type, and for every item, not only action items.
        holder.backgroundImage.setImageDrawable(items.get(position).getImage());
        // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout, so card size does
        // not depend on the item type.
        holder.adIndicator.setVisibility(items.get(position).isHasAction() ? View.VISIBLE : View.INVISIBLE);
        holder.textGroup.setVisibility(items.get(position).isHasAction() ? View.INVISIBLE : View.VISIBLE);
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_item, parent, false);
        return new CardViewHolder(view);
    }
}
