/*
 * Shows each volcano as a RecyclerView row with its title and its level as a number on a coloured
 * background. A tap on a row goes to an AdapterView.OnItemClickListener set through
 * setOnItemClickListener, with a null parent, the row's adapter position and the id volcano_item.
 * The list is held as passed in, so the caller owns its contents.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Volcano;

public class VolcanoAdapter extends RecyclerView.Adapter<VolcanoAdapter.ViewHolder> {

    private final List<Volcano> volcanoes;
    /**
     * Can be null, in which case clicks are ignored. It is read at click time, so a listener set
     * after binding still applies.
     */
    private AdapterView.OnItemClickListener adapterViewItemClickListener;
    private final Context context;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        public TextView val;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.volcano_name);
            val = (TextView) itemView.findViewById(R.id.val);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row's view is given the id volcano_item, so the listener sees that id both on
            // the view and as the id argument.
            v.setId(R.id.volcano_item);
            if (adapterViewItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
                // pending changes.
                adapterViewItemClickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
            }
        }
    }

    public VolcanoAdapter(Context context, List<Volcano> volcanoes) {
        this.context = context;
        this.volcanoes = volcanoes;
    }

    public Volcano getItem(int position) {
        // Positions past the end give null, but a negative position still throws.
        if (position < volcanoes.size()) {
            return volcanoes.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return volcanoes.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.adapterViewItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Volcano volcano = volcanoes.get(position);
        viewHolder.name.setText(volcano.getVolcanoTitle());
        viewHolder.val.setText(Integer.toString(volcano.getLevel().intValue()));

        // The level doubles as an index into val_colours. For example, level 2 shows "2" on
        // colours[2]. A level outside the array's bounds throws.
        int[] colours = context.getResources().getIntArray(R.array.val_colours);
        viewHolder.val.setBackgroundColor(colours[volcano.getLevel().intValue()]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_volcano, parent, false);

        return new ViewHolder(view);
    }
}
