package nz.org.minolin.quake.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.NotificationRuleAdapter;
import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.domain.UATag;
import nz.org.minolin.quake.util.NavigationUtil;

/**
 * Notification rules: the rules stored as Airship tags, then the news and volcano switches. The add
 * button and a tap on a rule open NotificationAddFragment, which reports back through
 * RuleUpdateListener.
 */
public class NotificationListFragment extends Fragment
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "Notification Rules";

    /**
     * Told of a change made in NotificationAddFragment.
     */
    public interface RuleUpdateListener {
        /**
         * A null newRule deletes oldRule, a null oldRule adds newRule, both replace oldRule.
         */
        void onUpdate(Rule oldRule, Rule newRule);
    }

    /**
     * Read from the arguments in onCreateView and false when there are none. It picks the detail
     * pane or the main container and which action bar call is made.
     */
    private boolean mTwoPaneView;
    private RecyclerView ruleList;
    /**
     * The list the current adapter was built from. onItemClick indexes into it, so setAdapter
     * replaces it together with the adapter.
     */
    private List<Rule> rules;

    private final RuleUpdateListener ruleUpdateListener = new RuleUpdateListener() {
        @Override
        public void onUpdate(Rule oldRule, Rule newRule) {
            // The old rule goes first, so a replacement equal to it ends up saved rather than
            // removed.
            if (oldRule != null) {
                oldRule.delete();
            }
            if (newRule != null) {
                // The place row goes first, so the new tag decodes to its named place.
                newRule.saveCustomLocation();
                newRule.save();
            }
            // A near-my-location rule added or deleted starts or stops background updates.
            App.getInstance().checkLocationUpdates();
            // With no view there is no list to refresh. onCreateView builds the adapter again when
            // the view returns.
            if (getView() != null) {
                setAdapter();
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTwoPaneView = bundle.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
        }

        // Inflated with no parent, so the root's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_notification_list, null);
        ruleList = (RecyclerView) view.findViewById(R.id.notification_rule_list);
        ruleList.setLayoutManager(new LinearLayoutManager(getActivity()));

        View addButton = view.findViewById(R.id.add_rule_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRule(null);
            }
        });

        setAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a MainActivity host gets a title and nav history. Any other host is left alone.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(
                        getResources().getString(R.string.drawer_item_notifications), false, false);
            } else {
                mainActivity.setupActionBar(getResources().getString(R.string.drawer_item_notifications),
                        true, false, false);
            }

            // Notification rules are menu item 1; no deeper page is kept.
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 1);
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
        }
    }

    /**
     * The host must be an AppCompatActivity with a support action bar. The up arrow is turned off
     * whichever pane layout was used.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * The list is rebuilt from storage on every change rather than patched, so rows and rules
     * match what is saved.
     */
    private void setAdapter() {
        // News and volcano tags decode to no rule here; the switches show them.
        rules = Rule.getAllNotificationRules(false);
        NotificationRuleAdapter adapter = new NotificationRuleAdapter(getContext(), rules,
                UATag.isNewsNotificationEnabled(), UATag.isVabNotificationEnabled());
        adapter.setOnItemClickListener(this);
        adapter.setOnCheckedChangedListener(this);
        ruleList.setAdapter(adapter);
    }

    /**
     * Opens NotificationAddFragment, for a new rule when existingRule is null.
     */
    private void openRule(final Rule existingRule) {
        Bundle args = new Bundle();
        // The rule page opens in the same pane layout as this list.
        args.putBoolean(QuakesListFragment.IS_TWO_PANE_VIEW, mTwoPaneView);
        if (existingRule != null) {
            args.putSerializable("existing_rule", existingRule);
        }
        NotificationAddFragment fragment = new NotificationAddFragment();
        fragment.setArguments(args);
        // Changes made there come back through ruleUpdateListener, which refreshes this list.
        fragment.setRuleUpdateListener(ruleUpdateListener);

        // The tag is the title NotificationAddFragment shows.
        String title = getString(R.string.title_notification_rule);
        FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
        // In two-pane view only the detail pane is replaced and this list stays visible. Otherwise
        // the whole content is replaced. The back stack entry lets Back return here.
        fragTrans.replace(mTwoPaneView ? R.id.frame_detail_view : R.id.frame_container, fragment, title);
        fragTrans.addToBackStack(title);
        fragTrans.commit();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // Rule rows start at position 1, after the header.
        openRule(rules.get(position - 1));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The adapter tags each switch with its row type. Comparing through a boxed Integer's
        // equals gives false for a null or other tag, so such switches are ignored.
        Object type = buttonView.getTag();
        if (Integer.valueOf(NotificationRuleAdapter.TYPE_NEWS_SWITCH).equals(type)) {
            // The change goes straight to the tag. The list is not rebuilt.
            UATag.updateVabNewsTag(UATag.UA_TAG_NEWS, isChecked);
        } else if (Integer.valueOf(NotificationRuleAdapter.TYPE_VAB_SWITCH).equals(type)) {
            UATag.updateVabNewsTag(UATag.UA_TAG_VAB, isChecked);
        }
    }
}
