/*
 * Wraps ArrayAdapter's text rows for a menu list and adds an unread-news badge that only the first
 * row can show. getView lets the superclass bind the text, then shows the count on row 0 when it
 * is positive. It hides the badge on every other row, which also clears it from recycled views.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 菜单的适配器
 */
public class MenuAdapter extends ArrayAdapter<String> {

    private static final String TAG = MenuAdapter.class.getSimpleName();
    private int unreadNews;
    private final int badgeViewResourceId;

    public MenuAdapter(Context context, int resource, int textViewResourceId, int badgeViewResourceId, List<String> objects, int unreadNews) {
        super(context, resource, textViewResourceId, objects);
        this.badgeViewResourceId = badgeViewResourceId;
        this.unreadNews = unreadNews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView badge = view.findViewById(this.badgeViewResourceId);
        if (badge != null) {
            if (position == 0 && unreadNews > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(Integer.toString(this.unreadNews));
            } else {
                badge.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void setUnreadNews(int unreadNews) {
        // Rows are redrawn only when the count changes; setting the same value again does nothing.
        if (unreadNews != this.unreadNews) {
            this.unreadNews = unreadNews;
            notifyDataSetChanged();
        }
    }
}
