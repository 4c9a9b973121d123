/*
 * Shows tracker models in a RecyclerView as price rows. onCreateViewHolder inflates the row layout
 * into a PriceViewHolder that carries the adapter's click listener. onBindViewHolder casts the
 * holder back and fills it from the model at that position. Prices are formatted through
 * CoreUtils, and a row counts as discounted when its old fee is above its current fee.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.umka.umkaapp.R;

public class PriceListAdapter extends RecyclerView.Adapter  {
    private final ItemClickListener listener;
    /**
     * Read by position on every bind; the item count is its size.
     */
    private final List<? extends TrackerModelWithImage> models;
    private final Context context;

    public PriceListAdapter(Context context, List<? extends TrackerModelWithImage> models, ItemClickListener listener) {
        this.listener = listener;
        this.models = models;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    /**
     * Every holder gets the same listener, so clicks report positions rather than models.
     */
    public PriceViewHolder inflateHolder(ViewGroup parent, int viewType) {
        return new PriceViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.wizard_price_list_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates PriceViewHolder instances.
        bindHolder((PriceViewHolder)holder, position);
    }

    /**
     * Every field is set on each bind; a model without an image shows none.
     */
    public void bindHolder(PriceViewHolder holder, int position){
        TrackerModelWithImage model = models.get(position);

        if(model.image != null)
            holder.photo.setImageBitmap(model.image);
        else
            holder.photo.setImageDrawable(null);

        holder.nameView.setText(model.name);
        holder.vendorView.setText(model.vendor);
        holder.aliasView.setText(model.alias);
        holder.feeView.setText(CoreUtils.formatCoinsAmount(context, model.fee));

        // Example: fee 100 with oldFee 150 is a discount, so the fee turns red and the old price
        // shows; oldFee 0 or 100 keeps the fee grey and hides the old price.
        boolean hasDiscount = model.oldFee > model.fee;
        int tintColor = context.getResources().getColor(hasDiscount ?
                R.color.md_red_400 : R.color.md_grey_500);

        holder.feeView.setTextColor(tintColor);

        holder.oldFeeView.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
        // Text and strikethrough are set even when the view is hidden, because holders are reused;
        // OR-ing the flag keeps the view's other paint flags.
        holder.oldFeeView.setText(CoreUtils.formatCoinsAmount(context, model.oldFee));
        holder.oldFeeView.setPaintFlags(
                holder.oldFeeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
