/*
 * Shows a RecyclerView list of links by title, one row per element of the list given at
 * construction. Row taps are forwarded to an optional AdapterView-style item click listener. Each
 * ViewHolder handles its own row's clicks and reads the listener at click time, so the listener
 * may be set after rows exist.
 */
package nz.org.minolin.quake.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Link;

/**
 * 链接的适配器
 */
public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.ViewHolder> {

    private AdapterView.OnItemClickListener adapterViewItemClickListener;
    private final List<Link> links;

    public LinkAdapter(List<Link> links) {
        this.links = links;
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener adapterViewItemClickListener) {
        this.adapterViewItemClickListener = adapterViewItemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Link link = links.get(position);
        holder.title.setText(link.getTitle());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_link, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.text_link_title);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row's id is overwritten before the call, so the listener receives R.id.link_item
            // both as the view id and as the id argument. The parent argument is always null. The
            // position comes from getAdapterPosition at the moment of the tap, and RecyclerView
            // gives NO_POSITION for a row that is being laid out or removed.
            v.setId(R.id.link_item);
            if (adapterViewItemClickListener != null) {
                adapterViewItemClickListener.onItemClick(null, v, this.getAdapterPosition(), v.getId());
            }
        }
    }

}
