/*
 * Lays out a notification settings list as one RecyclerView. Position 0 is a header, followed by
 * one row per rule (or a single placeholder row when there are none), then a news switch and a VAB
 * switch. getItemViewType derives the type of every position from the rule count, and getItemCount
 * must agree with it. onCreateViewHolder inflates a layout per type and onBindViewHolder fills it.
 * Rule row taps go to an item click listener and switch toggles go to a checked-change listener;
 * both are set from outside and read at bind or click time.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Rule;

public class NotificationRuleAdapter extends RecyclerView.Adapter<NotificationRuleAdapter.ViewHolder> {

    /**
     * View types; the two switch types share one layout and are told apart by the tag set on the
     * switch.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_RULE = 1;
    public static final int TYPE_VAB_SWITCH = 2;
    public static final int TYPE_NEWS_SWITCH = 3;
    private final Context context;
    private final List<Rule> rules;
    /**
     * Switch states are fixed at construction, and the adapter never changes them itself.
     */
    private final boolean vabEnabled;
    private final boolean newsEnabled;

    private AdapterView.OnItemClickListener adapterViewItemClickListener;
    private CompoundButton.OnCheckedChangeListener compoundButtonOnCheckedChangeListener;

    public NotificationRuleAdapter(Context context, List<Rule> rules, boolean newsEnabled, boolean vabEnabled) {
        this.context = context;
        this.rules = rules;
        this.newsEnabled = newsEnabled;
        this.vabEnabled = vabEnabled;
    }

    @Override
    public int getItemViewType(int position) {

        // For n rules the positions are: 0 header, 1 to n rules, n+1 news, n+2 VAB. With no rules
        // a placeholder takes position 1, so the offset below moves the news and VAB switches to
        // positions 2 and 3.
        if (position == 0) {
            return TYPE_HEADER;
        } else if ((position <= rules.size()) || (rules.size() == 0 && position == 1)) {
            return TYPE_RULE;
        } else {
            int offset = (rules.size() == 0) ? 1 : 0;
            if (position == rules.size() + 1 + offset) {
                return TYPE_NEWS_SWITCH;
            } else if (position == rules.size() + 2 + offset) {
                return TYPE_VAB_SWITCH;
            }
        }

        // Any position outside this layout falls back to the header type, which binds nothing.
        return TYPE_HEADER;

    }

    @Override
    public int getItemCount() {
        // The count is the header plus two switches plus either every rule or one placeholder: two
        // rules give 5 rows, and no rules give 4.
        return (rules.size() == 0) ? 4 : rules.size() + 3;
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener compoundButtonOnCheckedChangeListener) {
        this.compoundButtonOnCheckedChangeListener = compoundButtonOnCheckedChangeListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener adapterViewItemClickListener) {
        this.adapterViewItemClickListener = adapterViewItemClickListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_RULE:
                // The placeholder reuses the rule layout: it shows the empty message, blanks the
                // location and hides the arrow.
                if (rules.size() == 0) {
                    holder.intensity.setText(context.getString(R.string.quake_notifications_empty));
                    holder.location.setText("");
                    holder.arrow.setVisibility(View.GONE);
                } else {
                    // Position 1 maps to rule 0 because the header takes position 0.
                    Rule rule = rules.get(position - 1);
                    // This branch sets nothing for news and VAB rules, so they get no text and no
                    // click handler here.
                    if (!rule.isNewsRule() && !rule.isVabRule()) {
                        holder.intensity.setText(rule.getUiTitle());
                        holder.location.setText(rule.getUiSubtitle());
                        // The adapter position at bind time is stored as a tag, which the shared
                        // click listener reads back as the position it reports.
                        holder.view.setTag(holder.getAdapterPosition());
                        holder.view.setOnClickListener(viewOnClickListener);
                        holder.arrow.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case TYPE_HEADER:
                break;
            case TYPE_NEWS_SWITCH:
                holder.title.setText(context.getString(R.string.news_switch_title));
                // The tag tells the shared checked-change listener which switch changed.
                holder.opt.setTag(TYPE_NEWS_SWITCH);
                // The listener is detached while the state is set, so binding does not fire it.
                holder.opt.setOnCheckedChangeListener(null);
                holder.opt.setChecked(newsEnabled);
                holder.opt.setOnCheckedChangeListener(compoundButtonOnCheckedChangeListener);
                break;
            case TYPE_VAB_SWITCH:
                holder.title.setText(context.getString(R.string.val_switch_title));
                holder.opt.setTag(TYPE_VAB_SWITCH);
                holder.opt.setOnCheckedChangeListener(null);
                holder.opt.setChecked(vabEnabled);
                holder.opt.setOnCheckedChangeListener(compoundButtonOnCheckedChangeListener);
                break;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Unknown types fall back to the rule layout.
        switch (viewType) {
            case TYPE_RULE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_rule, parent, false);
                break;
            case TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_header, parent, false);
                break;
            case TYPE_NEWS_SWITCH:
            case TYPE_VAB_SWITCH:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_switch, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_rule, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    /**
     * One listener serves every rule row; the parent argument is always null and the id is the row
     * view's own id.
     */
    private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            if (adapterViewItemClickListener != null) {
                adapterViewItemClickListener.onItemClick(null, view, position, view.getId());
            }
        }
    };

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView intensity;
        public TextView location;
        public TextView title;
        public View view;
        public Switch opt;
        public ImageView arrow;

        /**
         * Lookups run for every layout type, and an id absent from the inflated layout leaves its
         * field null. Binding therefore touches only the fields its view type uses.
         */
        public ViewHolder(View v) {
            super(v);
            this.view = v;
            this.intensity = v.findViewById(R.id.intensity);
            this.location = v.findViewById(R.id.location);
            this.title = v.findViewById(R.id.title);
            this.opt = v.findViewById(R.id.new_val_rule_switch);
            this.arrow = v.findViewById(R.id.arrow);
        }
    }
}
