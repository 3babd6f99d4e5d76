/*
 * Shows one user's statistics. The intent carries the username; onCreate inflates the layout and
 * requests the stats. On success, a fixed array of DataFiller objects copies each value into its
 * TextView, with each filler pairing a view id with a column name and formatting the value by its
 * type. If the request fails, the error is reported and the screen closes.
 */
package com.dallenor.tryunderstand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.UserStat;

public class UserStatActivity extends DesignedActivity
{
    private UserApi userApi;

    /**
     * The username is the only extra, and onCreate reads it back under the same key.
     */
    public static Intent createIntent(Context context, String statUsername)
    {
        Intent intent = new Intent(context, UserStatActivity.class);
        intent.putExtra("username", statUsername);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userstat);
        userApi = new UserApi(this.getRemoting());
        loadUserStat(getIntent().getExtras().getString("username"));
    }

    private void loadUserStat(String userLogin)
    {
        // The progress dialog stays up until one of the callbacks runs; on error, networkingError
        // runs before finish.
        showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
        userApi.getUserStat(userLogin, new UserApi.OnUserStatListener() {
            public void onSuccess(UserStat stat) {
                hideProgressDialog();
                fillData(stat);
            }

            public void onError(int err) {
                networkingError(err);
                finish();
            }
        });
    }

    private void fillData(UserStat stat)
    {
        // Each entry binds a view id to a stats column; showing another value takes a view in the
        // layout plus a filler here.
        DataFiller[] fillers = new DataFiller[]{
                new DataFillerUsername(R.id.stat_val_username),
                new DataFillerInt(R.id.stat_val_guess_total, "guess_total"),
                new DataFillerInt(R.id.stat_val_guess_10, "guess_10"),
                new DataFillerInt(R.id.stat_val_guess_25, "guess_25"),
                new DataFillerInt(R.id.stat_val_guess_50, "guess_50"),
                new DataFillerInt(R.id.stat_val_explains_total, "explains_total"),
                new DataFillerInt(R.id.stat_val_explains_allowed, "explains_allowed"),
                new DataFillerInt(R.id.stat_val_explains_guessed, "explains_guessed"),
                new DataFillerInt(R.id.stat_val_explains_guessed_count, "explains_guessed_count"),
                new DataFillerFloat(R.id.stat_val_explains_avg_raiting, "explains_avg_raiting"),
                new DataFillerInt(R.id.stat_val_votes_total, "votes_total"),
                new DataFillerInt(R.id.stat_val_days_total, "days_total"),
                new DataFillerInt(R.id.stat_val_days_continues, "days_continues")
        };

        for(DataFiller f : fillers)
            f.fill(this, stat);
    }

    private static abstract class DataFiller
    {
        protected int resId;
        /**
         * Key passed to UserStat's typed getters; the username filler does not read it.
         */
        protected String column;

        public DataFiller(int resId, String column)
        {
            this.resId = resId;
            this.column = column;
        }

        /**
         * A view id missing from the current layout is skipped instead of failing.
         */
        protected void setText(Activity context, String token)
        {
            TextView tv = (TextView) context.findViewById(resId);
            if (tv != null) tv.setText(token);
        }

        public abstract void fill(Activity context, UserStat stat);
    }

    private static class DataFillerInt extends DataFiller
    {
        public DataFillerInt(int resId, String column)
        {
            super(resId, column);
        }

        @Override
        public void fill(Activity context, UserStat stat) {
            Integer token = stat.getInt(column);
            // Formatted as a decimal integer, e.g. 42 becomes "42".
            setText(context, String.format("%d", token));
        }
    }

    private static class DataFillerFloat extends DataFiller
    {
        public DataFillerFloat(int resId, String column)
        {
            super(resId, column);
        }

        @Override
        public void fill(Activity context, UserStat stat) {
            Float token = stat.getFloat(column);
            // Two decimal places in the default locale, e.g. 3.456 becomes "3.46".
            setText(context, String.format("%.2f", token));
        }
    }

    private static class DataFillerUsername extends DataFiller
    {
        public DataFillerUsername(int resId)
        {
            // Reads the username directly from the stats, so no column is looked up.
            super(resId, "");
        }

        @Override
        public void fill(Activity context, UserStat stat) {
            setText(context, stat.getUsername());
        }
    }
}
