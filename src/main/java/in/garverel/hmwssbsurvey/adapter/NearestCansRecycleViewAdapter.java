/*
 * Binds a list of NearCan rows to nearest_can_item views for the list in SurveyFragment. Every
 * view type, known or not, gets the same layout and holder. Clicking a row copies its CAN number
 * into the search field editText2.
 */
package in.garverel.hmwssbsurvey.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.R;

import java.util.List;

public class NearestCansRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>   {

    private List<Object> items;
    /**
     * The view type for NearCan items. getItemViewType returns -1 for any other or null item.
     */
    private final int NEARCAN = 1;
    private Context context;

    public NearestCansRecycleViewAdapter(List<Object> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {

        if(items.get(position) instanceof NearCan) {
            return NEARCAN;
        }
        // For -1, onCreateViewHolder and onBindViewHolder take their default branches, which use
        // the same layout and binding as NEARCAN.
        return -1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        context = viewGroup.getContext();
        switch (viewType) {
            case NEARCAN:
                View v = inflater.inflate(R.layout.nearest_can_item, viewGroup, false);
                viewHolder = new NearestCanViewHolder(v);
                break;

            default:
                View vv = inflater.inflate(R.layout.nearest_can_item, viewGroup, false);
                viewHolder = new NearestCanViewHolder(vv);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case NEARCAN:
                NearestCanViewHolder cs1 = (NearestCanViewHolder) viewHolder;
                configureNearCANViewHolder(cs1, position);
                break;

            default:
                NearestCanViewHolder vh1 = (NearestCanViewHolder) viewHolder;
                configureNearCANViewHolder(vh1, position);
                break;
        }
    }

    private void configureNearCANViewHolder(NearestCanViewHolder cs1, int position) {
        // Rows must be NearCan or null; a null item passes the type check as -1 and leaves the
        // holder's views as they were.
        NearCan nearCan = (NearCan) items.get(position);
        if (nearCan != null) {
            cs1.getCannumber().setText(nearCan.cannumber);
            // The housenumber view displays the CAN's address.
            cs1.getHousenumber().setText(nearCan.canaddress);
            cs1.getOwnername().setText(nearCan.ownername);
            cs1.SetOnItemClickListener(new NearestCanViewHolder.OnItemClickListener(){
                @Override
                public void onItemClick(View view, int position) {


                    // Reads the number from the clicked row's own text view, so the value copied
                    // always matches what is shown on screen.
                    TextView cannum = view.findViewById(R.id.nearcannumber);
                    Log.d("Can Number is", ":" + cannum.getText().toString());

                    // Climbs three parents from the row to reach the view that holds editText2.
                    // The search field must sit within that ancestor, or findViewById returns
                    // null.
                    EditText searchcan = ((View) view.getParent().getParent().getParent()).findViewById(R.id.editText2);
                    searchcan.setText(cannum.getText().toString());

                }

            });
        }
    }

}
