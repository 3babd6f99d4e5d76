/*
 * Lets the user rate a list of explanations for one word, removing each from the screen as soon as
 * it is rated. The intent carries the word and a serializable Votes holder, and onCreate adds one
 * inflated row per vote, keyed by its id in viewsMap. Each row's StarsVote sends its rating
 * through a CachedUserApi. inProgressCounter counts requests still waiting for a reply, and the
 * screen closes once no rows remain, showing a saving dialog first while replies are pending.
 */
package com.dallenor.tryunderstand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenor.tryunderstand.remote.CachedUserApi;
import com.dallenor.tryunderstand.remote.UserApi;
import com.dallenor.tryunderstand.remote.models.Vote;
import com.dallenor.tryunderstand.remote.models.Votes;
import com.dallenor.tryunderstand.view.StarsVote;

import java.util.HashMap;
import java.util.Map;

public class VoteActivity extends DesignedActivity
{
    private LinearLayout container;
    /**
     * Maps explanation id to its row so a vote removes exactly that row; its size is also the
     * number of rows still shown.
     */
    private Map <Integer, View> viewsMap = new HashMap<Integer, View>();
    /**
     * Incremented per vote request and decremented per reply, whether success or error.
     */
    private int inProgressCounter = 0;
    private UserApi userApi;

    /**
     * Votes wraps the array so it can travel as one serializable extra.
     */
    static Intent createIntent(Context context, String word, Vote[] votes)
    {
        Votes votesHolder = new Votes(votes);
        Intent intent = new Intent(context, VoteActivity.class);
        intent.putExtra("word", word);
        intent.putExtra("votes", votesHolder);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vote);
        container = (LinearLayout) findViewById(R.id.vote_explanations_container);

        Bundle args = getIntent().getExtras();
        Votes votes = (Votes) args.getSerializable("votes");
        String word = args.getString("word");

        // Rows are built before the user API exists; the API is first used in onUserVote, when a
        // star vote arrives.
        try
        {
            setWord(word);
            for(Vote vote : votes.getList())
                addExplanation(vote.getId(), vote.getData());

            this.userApi = new CachedUserApi(this, this.getRemoting());
        }
        catch(OutOfMemoryError e)
        {
            // при нехватке памяти закрываем экран
            finish();
        }
    }

    private void setWord(String word)
    {
        TextView tv = (TextView) findViewById(R.id.vote_word);
        tv.setText(word);
    }

    private void addExplanation(final int id, String data)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vote_item, null);
        // Backgrounds alternate by how many rows exist already: the first row gets cloudr, the
        // second cloudr2, the third cloudr again.
        view.setBackgroundResource(( (viewsMap.size() % 2) == 0) ? R.drawable.cloudr:R.drawable.cloudr2);
        TextView tv = (TextView) view.findViewById(R.id.vote_item_text);
        tv.setText(data);
        StarsVote stars = (StarsVote) view.findViewById(R.id.vote_item_stars);
        // The id is captured so the rating is sent for this row's explanation.
        stars.setOnVoteListener(new StarsVote.OnUserVoteListener() {
            public void onVote(int value) {
                onUserVote(id, value);
            }
        });
        container.addView(view);
        viewsMap.put(id, view);
    }

    private void removeExplanation(int id)
    {
        View view = viewsMap.get(id);
        if (view != null)
        {
            container.removeView(view);
            viewsMap.remove(id);
        }
    }

    private void onRequestComplete(int err)
    {
        // A value of 0 means success; any other error is shown as a toast, except the
        // invalid-explanation error, which passes silently.
        if (err != 0 && err != R.string.error_invalid_explanation)
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();

        inProgressCounter--;
        // The dialog is hidden only after the last outstanding reply arrives, and the screen
        // closes once every row is gone.
        if (inProgressCounter <= 0)
            hideProgressDialog();

        if (viewsMap.size() == 0) finish();
    }

    private void onUserVote(int id, int value)
    {
        // The row is removed right after the request is sent, without waiting for the reply; if it
        // was the last row, the screen either waits under a saving dialog for pending replies or
        // closes at once.
        inProgressCounter++;
        userApi.voteExplanation(id, value, new UserApi.OnExplanationVoteListener() {
            public void onSuccess(int id) {
                onRequestComplete(0);
            }

            public void onError(int err) {
                onRequestComplete(err);
            }
        });

        removeExplanation(id);
        if (viewsMap.size() == 0)
        {
            if (inProgressCounter > 0)
            {
                showProgressDialog(R.string.progress_title_saving, R.string.progress_msg_please_wait);
            }
            else {
                finish();
            }
        }
    }
}
