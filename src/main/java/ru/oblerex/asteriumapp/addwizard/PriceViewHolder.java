/*
 * Holds the views of one price row, found once when the row is inflated so binding does not search
 * the layout again. The whole row is clickable, and a click hands the holder's current adapter
 * position to the listener.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.umka.umkaapp.R;

public class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ItemClickListener listener;

    ImageView photo;
    TextView nameView;
    TextView vendorView;
    TextView aliasView;
    TextView feeView;
    TextView oldFeeView;

    public PriceViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);

        this.listener = listener;

        // Get the views.

        photo = (ImageView) itemView.findViewById(R.id.imgPhoto);
        nameView = (TextView) itemView.findViewById(R.id.lbName);
        vendorView = (TextView) itemView.findViewById(R.id.lbVendor);
        aliasView = (TextView) itemView.findViewById(R.id.lbAlias);
        feeView = (TextView) itemView.findViewById(R.id.lbFee);
        oldFeeView = (TextView) itemView.findViewById(R.id.lbOldFee);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read at click time, so it follows moves; during removal RecyclerView
        // reports NO_POSITION (-1) and that value is passed on as is.
        listener.onItemClick(getAdapterPosition());
    }

}
