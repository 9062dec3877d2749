/*
 * Holds the three text views of one nearest-CAN row and turns a click on the row into an
 * OnItemClickListener call with the adapter position. The adapter fills the views through the
 * getters and sets a listener on each bind.
 */
package in.garverel.hmwssbsurvey.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.R;

public class NearestCanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView cannumber;
    private TextView housenumber;
    private TextView ownername;

    /**
     * Takes the row view inflated from nearest_can_item and registers itself as its click handler.
     */
    public NearestCanViewHolder(View v) {
        super(v);
        cannumber = v.findViewById(R.id.nearcannumber);
        housenumber = v.findViewById(R.id.nearhousenumber);
        ownername = v.findViewById(R.id.nearownername);
        v.setOnClickListener(this);
    }

    public TextView getCannumber() {
        return cannumber;
    }

    public void setCannumber(TextView cannumber) {
        this.cannumber = cannumber;
    }

    public TextView getHousenumber() {
        return housenumber;
    }

    public void setHousenumber(TextView housenumber) {
        this.housenumber = housenumber;
    }

    public TextView getOwnername() {
        return ownername;
    }

    public void setOwnername(TextView ownername) {
        this.ownername = ownername;
    }

    // Interface to handle the event click
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Null until SetOnItemClickListener is called. Each bind replaces it, so a recycled holder
     * reports to the listener of its current row.
     */
    OnItemClickListener evItemClickListener;


    @Override
    public void onClick(View v) {
        // With no listener set, a click on the row does nothing.
        if (evItemClickListener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an adapter update
            // is still pending.
            evItemClickListener.onItemClick(v, getAdapterPosition());

        }

    }
    public void SetOnItemClickListener(final NearestCanViewHolder.OnItemClickListener mItemClickListener) {
        this.evItemClickListener = mItemClickListener;
    }
}
