/*
 * Photo strip adapter for the report forms. Each stored path is shown as a thumbnail that Picasso
 * crops to fit. Tapping a thumbnail opens FullScreenImageActivity with the path as "imgURI".
 * Remove deletes the path from StorageManagement and from the list. The list is held by reference,
 * so the form and the adapter always agree on which photos exist.
 */
package in.garverel.hmwssbsurvey.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.garverel.hmwssbsurvey.FullScreenImageActivity;
import in.garverel.hmwssbsurvey.R;
import in.garverel.hmwssbsurvey.model.SelectedImages;
import in.garverel.hmwssbsurvey.utils.StorageManagement;

import java.io.File;
import java.util.List;

/**
 * The photo strip of the report forms. The list passed in is the form's own, so removing a photo
 * here also drops it from the form's upload.
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {

    private final Context context;
    private final List<SelectedImages> images;

    public ImageRecyclerAdapter(Context context, List<SelectedImages> images) {
        this.context = context;
        this.images = images;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageButton remove;

        ViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            remove = v.findViewById(R.id.remove);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The path is captured per bind; when a holder is recycled, its next bind replaces both
        // listeners.
        final String path = images.get(position).getImagePath();
        Picasso.with(context).load(new File(path)).fit().centerCrop().into(holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, FullScreenImageActivity.class).putExtra("imgURI", path));
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, because
                // earlier removals shift rows without rebinding them. The path captured at bind
                // still names this row's photo.
                int at = holder.getAdapterPosition();
                // Deleting the stored entry too keeps the form's next rebuild from the store from
                // bringing the photo back.
                new StorageManagement(context).deleteEntry(path);
                images.remove(at);
                // Only the removed row animates out; the rows after it move up one place.
                notifyItemRemoved(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
