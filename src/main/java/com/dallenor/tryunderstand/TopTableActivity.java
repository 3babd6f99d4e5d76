/*
 * Shows a ranking table for a nomination in one of two modes, chosen by the launching intent's
 * "mode" extra: the full top list, or the entries that share one points value at one position.
 * onCreate picks a ModeImplementor, creates the UserApi it uses and asks the mode to load. The
 * mode's listener fills the list through createHeader and createAutoselectedItem, which store each
 * row as a map with keys such as "header", "pos", "user", "points", "selected" and "group".
 * onItemViewInit and onItemGetView render those maps, and clicks go back to the mode, which opens
 * either a points drill-down of this same activity or a user's statistics.
 */
package com.dallenor.tryunderstand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallenor.tryunderstand.prefs.PrefsStore;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.TopEntry;

import java.util.HashMap;
import java.util.Map;

public class TopTableActivity extends ListActivity
{
    /**
     * Values written to the "mode" extra by the two factory methods and matched again in onCreate.
     */
    private static final int MODE_NOMINATION_TOP = 2;
    private static final int MODE_NOMINATION_TOP_POINTS = 3;
    /**
     * Strategy chosen once in onCreate; both loading and click handling delegate to it.
     */
    private ModeImplementor mode = null;
    /**
     * The mode implementors reach this field through the activity when they send their requests.
     */
    private UserApi userApi = null;

    /**
     * Builds an intent for the full top list of one nomination.
     */
    public static Intent createIntent(Context context, String nomId)
    {
        Intent intent = new Intent(context, TopTableActivity.class);
        intent.putExtra("mode", MODE_NOMINATION_TOP);
        intent.putExtra("nominationId", nomId);
        return intent;
    }

    /**
     * Builds an intent for the drill-down mode; points and pos come from one group row of the full
     * list and are passed on to listNominationByPoints.
     */
    public static Intent createIntentPoints(Context context, String nomId, String points, int pos)
    {
        Intent intent = new Intent(context, TopTableActivity.class);
        intent.putExtra("mode", MODE_NOMINATION_TOP_POINTS);
        intent.putExtra("nominationId", nomId);
        intent.putExtra("points", points);
        intent.putExtra("pos", pos);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCommentText(getString(R.string.top_table_comment));
        setHeaderDrawable(R.drawable.title_tops);

        // The mode value decides which implementor receives the nomination id and, in points mode,
        // the position and points as well.
        if (getIntent().getExtras().getInt("mode") == MODE_NOMINATION_TOP)
        {
            mode = new ModeImplementorTop(getIntent().getExtras().getString("nominationId"));
        }
        else if (getIntent().getExtras().getInt("mode") == MODE_NOMINATION_TOP_POINTS)
        {
            int pos = getIntent().getExtras().getInt("pos");
            String points = getIntent().getExtras().getString("points");
            mode = new ModeImplementorTopPoints(getIntent().getExtras().getString("nominationId"), pos, points);
        }

        // Must be created before loadItems, because both implementors call activity.userApi from
        // their loadItems.
        userApi = new UserApi(this.getRemoting());

        loadItems();
    }

    private void loadItems()
    {
        mode.loadItems(this);
    }

    @Override
    public void onItemClicked(Map<String, ?> objectInfo) {

        // Header rows carry only the "header" key and ignore clicks; any other row is handed to
        // the current mode.
        Boolean header = (Boolean) objectInfo.get("header");
        if (header != null && header == true)return;

        mode.onClick(this, objectInfo);
    }

    @Override
    public void onItemGetView(Map<String, ?> objectInfo, View view) {

        // Each value is written to both the plain and the selected variant of the row, so
        // whichever variant onItemViewInit leaves visible shows it; keys missing from the map, as
        // in the header row, leave that text untouched.
        Integer position = (Integer) objectInfo.get("pos");
        if (position != null)
        {
            // Formats the position as a plain decimal, e.g. 5 becomes "5".
            String pos = String.format("%d",position);
            TextView tv = (TextView) view.findViewById(R.id.top_item_pos);
            tv.setText(pos);
            tv = (TextView) view.findViewById(R.id.top_item_pos_selected);
            tv.setText(pos);
        }

        String user = (String) objectInfo.get("user");
        if (user != null)
        {
            TextView tv = (TextView) view.findViewById(R.id.top_item_user);
            tv.setText(user);
            tv = (TextView) view.findViewById(R.id.top_item_user_selected);
            tv.setText(user);
        }

        String points = (String) objectInfo.get("points");
        if (points != null)
        {
            TextView tv = (TextView) view.findViewById(R.id.top_item_points);
            tv.setText(points);
            tv = (TextView) view.findViewById(R.id.top_item_points_selected);
            tv.setText(points);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.top_item;
    }

    @Override
    protected void onItemViewInit(int pos, View obj)
    {
        // Position 0 is treated as the header row, matching the load callbacks, which add the
        // header before any entry; other rows show the selected variant only when their "selected"
        // flag is true.
        if (pos ==  0)
        {
            obj.findViewById(R.id.top_item_header).setVisibility(View.VISIBLE);
            obj.findViewById(R.id.top_item).setVisibility(View.GONE);
            obj.findViewById(R.id.top_item_selected).setVisibility(View.GONE);
        }
        else  {
            Map<String, ?> info = getItem(pos);
            Boolean useSelected = (Boolean) info.get("selected");
            if (useSelected != null && useSelected == true)
            {
                obj.findViewById(R.id.top_item_header).setVisibility(View.GONE);
                obj.findViewById(R.id.top_item).setVisibility(View.GONE);
                obj.findViewById(R.id.top_item_selected).setVisibility(View.VISIBLE);
            }
            else  {
                obj.findViewById(R.id.top_item_header).setVisibility(View.GONE);
                obj.findViewById(R.id.top_item).setVisibility(View.VISIBLE);
                obj.findViewById(R.id.top_item_selected).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns one entry into a row: an entry with more than one player becomes a group row whose
     * user text is the many_players string filled with the player count, e.g. with 3 players; a
     * row is pre-selected when its user text equals the stored login.
     */
    final void createAutoselectedItem(TopEntry entry)
    {
        int pos = entry.getPos();
        String points = entry.getPoints();
        boolean group = false;
        String user = entry.getPlayer();
        if (entry.getPlayers() > 1)
        {
            group = true;
            user = getString(R.string.many_players, entry.getPlayers());
        }

        String selectedUser = PrefsStore.getCredentials(this).getLogin();
        boolean autoselect = selectedUser.equals(user);

        createItem(pos, user, points, autoselect, group);
    }

    /**
     * Adds the row that onItemViewInit shows as the header at position 0.
     */
    final void createHeader()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("header", true);
        addItem(map);
    }

    /**
     * Every normal row gets all five keys, so onItemGetView and the click handlers find each value
     * they read.
     */
    private void createItem(int pos, String user, String points, boolean autoselect, boolean group)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pos", pos);
        map.put("user", user);
        map.put("points", points);
        map.put("selected", autoselect);
        map.put("group", group);
        addItem(map);
    }

    /**
     * Each mode supplies how rows are fetched and what a click on a non-header row opens.
     */
    private static abstract class ModeImplementor
    {
        abstract void loadItems(TopTableActivity activity);
        abstract void onClick(TopTableActivity activity, Map<String, ?> objectInfo);
    }

    static class ModeImplementorTop extends ModeImplementor
    {
        private String nomId;

        public ModeImplementorTop(String nomId)
        {
            this.nomId = nomId;
        }

        void loadItems(final TopTableActivity activity)
        {
            // The progress dialog stays up until a callback arrives; on success the header is
            // added first, then one row per entry in the order received; on error the network
            // error is reported and the screen closes.
            activity.showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
            activity.userApi.listNomination(nomId, new UserApi.OnNominationEntriesListener() {
                public void onSuccess(TopEntry[] entries) {
                    activity.hideProgressDialog();
                    activity.createHeader();
                    for(TopEntry entry : entries)
                    {
                        activity.createAutoselectedItem(entry);
                    }
                }

                public void onError(int err) {
                    activity.networkingError(err);
                    activity.finish();
                }
            });
        }

        void onClick(TopTableActivity activity, Map<String, ?> objectInfo)
        {
            // Group rows open this activity again in points mode with that row's points and
            // position; single-player rows open that player's statistics.
            Boolean group = (Boolean)objectInfo.get("group");
            if (group)
            {
                String points = (String) objectInfo.get("points");
                int pos = (Integer) objectInfo.get("pos");
                Intent intent = TopTableActivity.createIntentPoints(activity, nomId, points, pos);
                activity.startActivity(intent);
            }
            else {
                activity.startActivity(UserStatActivity.createIntent(activity, (String) objectInfo.get("user")));
            }
        }
    }

    /**
     * Drill-down mode: rows are requested by position, nomination and points, and every click
     * opens a user's statistics, so it does not nest any further.
     */
    static class ModeImplementorTopPoints extends ModeImplementor
    {
        private String nomId;
        private int pos;
        private String points;

        public ModeImplementorTopPoints(String nomId, int pos, String points)
        {
            this.nomId = nomId;
            this.pos = pos;
            this.points = points;
        }

        void loadItems(final TopTableActivity activity)
        {
            activity.showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
            // Same flow as the full list; only the request differs.
            activity.userApi.listNominationByPoints(pos, nomId, points, new UserApi.OnNominationEntriesListener() {
                public void onSuccess(TopEntry[] entries) {
                    activity.hideProgressDialog();
                    activity.createHeader();
                    for(TopEntry entry : entries)
                    {
                        activity.createAutoselectedItem(entry);
                    }
                }

                public void onError(int err) {
                    activity.networkingError(err);
                    activity.finish();
                }
            });
        }

        void onClick(TopTableActivity activity, Map<String, ?> objectInfo)
        {
            activity.startActivity(UserStatActivity.createIntent(activity, (String)objectInfo.get("user")));
        }
    }
}
