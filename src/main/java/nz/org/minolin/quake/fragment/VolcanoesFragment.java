/*
 * Shows a sorted list of volcanoes in a RecyclerView. The list comes from the arguments, or is
 * fetched asynchronously through the API client when none is passed. In single-pane mode the map
 * button replaces this fragment with a VolcanoesMapFragment in the frame container and passes it a
 * copy of the list. In two-pane mode the buttons are hidden, and a registered listener receives
 * the loaded list and each tapped volcano. Once the list is ready, a volcano id carried in the
 * activity's intent opens the map on that volcano a single time. onResume uses the NavigationUtil
 * history to reopen the map when the user comes back to this section.
 */
package nz.org.minolin.quake.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.VolcanoAdapter;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;

public class VolcanoesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = "VolcanoesFragment";

    /**
     * These bundle keys are shared with VolcanoesMapFragment. EXTRA_IN_VOLC_ID also serves as the
     * intent extra key read in checkNotificationVolcano.
     */
    public static final String EXTRA_IN_VAL = "val-list";
    public static final String EXTRA_IN_VOLC_ID = "volcano-id";

    private boolean mTwoPaneView;

    private RecyclerView volcanoList;
    /**
     * Stays null until the list arrives through the arguments or from the fetch; a null value
     * makes onCreateView start a fetch.
     */
    private List<Volcano> volcanoes;
    private VolcanoAdapter adapter;

    /**
     * Set by the host through setOnVolcanoesSelectListener. It gets the whole list from setAdapter
     * and single volcanoes from onItemClick in two-pane mode.
     */
    private OnVolcanoesSelectListener mOnVolcanoesSelectListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volcanoes, container, false);

        this.volcanoList = (RecyclerView) view.findViewById(R.id.volcano_list);

        Bundle extras = getArguments();
        if (extras != null) {
            mTwoPaneView = extras.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
            List<Volcano> val = (List<Volcano>) extras.getSerializable(EXTRA_IN_VAL);
            if (val != null) {
                volcanoes = val;
            }
        }

        View listButton = view.findViewById(R.id.list_button);
        View mapButton = view.findViewById(R.id.map_button);

        if (mTwoPaneView) {
            listButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
        } else {
            listButton.setOnClickListener(this);
            mapButton.setOnClickListener(this);
        }

        // A fetch runs only when no list was passed in; a passed list is shown at once.
        if (volcanoes == null) {
            loadVal();
        } else {
            setAdapter();
        }

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        volcanoList.setLayoutManager(llm);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In two-pane mode the tapped volcano goes to the listener. In single-pane mode the same
        // summary dialog layout is shown whichever row was tapped.
        if (mTwoPaneView) {

            Volcano volcano = adapter.getItem(position);
            if (mOnVolcanoesSelectListener != null) {
                mOnVolcanoesSelectListener.selectVolcano(volcano);
            }

        } else {
            DialogUtil.showDialogForView(getActivity(), R.layout.dialog_volcano_summary);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The list button does nothing here, because this fragment already shows the list.
            case R.id.list_button:
                break;
            case R.id.map_button:
                // A null id makes the map show every volcano and fit the camera to all of them.
                openVocanoesMap(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.setupActionBar(getResources().getString(R.string.title_volcanoes), false, false, false);

            // Reaching this section from another one (level 1 history differs) reopens the map in
            // single-pane mode if the map was the last view stored at volcano level 2. Otherwise
            // the level 2 entry is cleared, so the list becomes the section's remembered view.
            if (mainActivity.getCurrentNavItem() == R.id.nav_volcanoes) {
                Integer prevNavItem = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_LEVEL1);
                if (prevNavItem != null && mainActivity.getCurrentNavItem() != prevNavItem) {
                    // Reopen the map if it was the last view shown in this section
                    Integer navHistoryAtLevel5 = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_VOLCANOES_LEVEL2);
                    if (navHistoryAtLevel5 != null && navHistoryAtLevel5 == NavigationUtil.NAV_ITEM_VOLCANOES_MAP) {
                        if (!mTwoPaneView) {
                            openVocanoesMap(null);
                        }
                    }
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_volcanoes);

                } else {
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_volcanoes);
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_VOLCANOES_LEVEL2, null);
                }
            }
        }
    }

    private void loadVal() {
        final Context context = getContext();
        // When checkNetwork returns false, no request is made and the list stays empty.
        if (!MinoLinAPIClient.checkNetwork(context, context.getString(R.string.quakes_list_refresh_offline_dialog_message))) {
            return;
        }


        // The idling flag stays set while the request runs and is cleared in the callback, whether
        // or not a list came back.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(true);
        }
        MinoLinAPIClient.getInstance().getVolcanoAsync(new MinoLinAPIClient.OnVolcanoFinishCallback() {
            public void onFinish(List<Volcano> volcanoes) {
                // The result is stored even when it is null; in that case no adapter is built.
                VolcanoesFragment.this.volcanoes = volcanoes;
                if (volcanoes != null) {
                    // Sorts in place using Volcano's own ordering before the adapter is built.
                    Collections.sort(volcanoes);
                    setAdapter();
                }

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setIdling4Testing(false);
                }
            }
        });
    }

    private void openVocanoesMap(String volcanoId) {

        Fragment fragment = Fragment.instantiate(getActivity(), VolcanoesMapFragment.class.getName());

        // Arguments are added only when a list is loaded. Without them, the map fragment fetches
        // the list itself in single-pane mode.
        if (volcanoes != null) {
            Bundle extras = new Bundle();
            extras.putSerializable(EXTRA_IN_VAL, new ArrayList<Volcano>(volcanoes));
            extras.putString(EXTRA_IN_VOLC_ID, volcanoId);

            fragment.setArguments(extras);
        }

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.frame_container, fragment, VolcanoesMapFragment.class.getName());
        // A notification's volcano may arrive after the activity saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds a fresh adapter on every call and hands the list to the listener. It then checks the
     * intent, so opening the map from a notification waits until the list exists.
     */
    private void setAdapter() {
        adapter = new VolcanoAdapter(getActivity(), volcanoes);
        adapter.setOnItemClickListener(this);
        volcanoList.setAdapter(adapter);

        if (mOnVolcanoesSelectListener != null) {
            mOnVolcanoesSelectListener.selectVolcanoes(volcanoes);
        }

        checkNotificationVolcano();
    }

    private void checkNotificationVolcano() {
        if (getActivity() != null && getActivity().getIntent() != null) {
            String volcanoId = getActivity().getIntent().getStringExtra(EXTRA_IN_VOLC_ID);
            if (volcanoId != null) {
                // The extra is removed before the map opens, so building the adapter again does
                // not reopen the map.
                getActivity().getIntent().removeExtra(EXTRA_IN_VOLC_ID);
                openVocanoesMap(volcanoId);
            }
        }
    }

    public interface OnVolcanoesSelectListener {
        public void selectVolcanoes(List<Volcano> volcanoes);

        public void selectVolcano(Volcano volcano);
    }

    public void setOnVolcanoesSelectListener(OnVolcanoesSelectListener onVolcanoesSelectListener) {
        this.mOnVolcanoesSelectListener = onVolcanoesSelectListener;
    }
}
