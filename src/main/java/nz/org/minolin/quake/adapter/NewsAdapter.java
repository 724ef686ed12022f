/*
 * Lists news stories in a RecyclerView, binding each story's title and published text into a row.
 * Row taps are forwarded to an optional AdapterView-style item click listener. A null story list
 * counts as empty, so the list shows no rows instead of failing.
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
import nz.org.minolin.quake.domain.Story;

/**
 * 新闻的适配器
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    private AdapterView.OnItemClickListener adapterViewItemClickListener;
    private final List<Story> stories;

    public NewsAdapter(List<Story> stories) {
        this.stories = stories;
    }

    @Override
    public int getItemCount() {
        return stories == null ? 0 : stories.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener adapterViewItemClickListener) {
        this.adapterViewItemClickListener = adapterViewItemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the list is non-null here.
        Story story = stories.get(position);
        holder.title.setText(story.getTitle());
        holder.published.setText(story.getPublished());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_news, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView published;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.news_title);
            published = v.findViewById(R.id.news_date);
            // The holder handles its own row's clicks and reads the listener at click time, so
            // setOnItemClickListener can be called later.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row's id is set to R.id.news_item, which the listener receives both as the view
            // id and as the id argument. The parent is null, and the position is
            // getAdapterPosition at tap time, which RecyclerView gives as NO_POSITION for a row
            // not yet laid out or being removed.
            v.setId(R.id.news_item);
            if (adapterViewItemClickListener != null) {
                adapterViewItemClickListener.onItemClick(null, v, this.getAdapterPosition(), v.getId());
            }
        }
    }

}
