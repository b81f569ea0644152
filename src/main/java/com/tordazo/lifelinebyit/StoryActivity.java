/*
 * Renders StoryData's sequence as a list. refresh copies the lines whose fire time has passed into
 * the adapter's row list, adds a spinner row for the next pending line and schedules itself on the
 * main handler for that moment. It refreshes on resume and on each bus event while resumed, and
 * drops its timer on pause. Row views call back through the static instance to record which
 * positions have faded in, to ask for a rewind, or to hold new lines back after a choice; rewinds
 * and game-over choices run on StoryData's executor.
 */
package com.tordazo.lifelinebyit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The story screen: the lines whose fire time has come, a spinner while the next one is still to
 * come, and the choice, name, year and game over rows.
 */
public class StoryActivity extends Activity {

    /**
     * The screen most recently created or resumed, which row views and other code reach through
     * getInstance.
     */
    private static StoryActivity sInstance;

    /**
     * The adapter holds this same list, so refresh changes it in place and then notifies.
     */
    private final List<LifeLineNotification> mRows = new ArrayList<>();
    /**
     * Positions whose row has already played its fade-in; refresh drops those at or past the last
     * real line that is kept.
     */
    private final Set<Integer> mVisiblePositions = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private StoryListAdapter mAdapter;
    private ListView mList;
    /**
     * Wall-clock time before which refresh shows nothing new; setLastShowMessageTime sets it.
     */
    private long mHoldUntil;
    /**
     * How many real lines, not counting the spinner, the last refresh showed.
     */
    private int mShownLines;

    public static StoryActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_story);
        mList = (ListView) findViewById(R.id.story_list);
        mAdapter = new StoryListAdapter(this, mRows);
        mList.setAdapter(mAdapter);
        findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.sharedInstance(StoryActivity.this).playSound(R.raw.button_tap, StoryActivity.this);
                startActivity(new Intent(StoryActivity.this, SchematicActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sInstance = this;
        LifeLineApplication.setActivityVisible(true);
        BusProvider.getInstance().register(this);
        AudioEngine.sharedInstance(this).playMusic(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeLineApplication.setActivityVisible(false);
        BusProvider.getInstance().unregister(this);
        mHandler.removeCallbacks(mRefresh);
        AudioEngine.sharedInstance(this).pauseMusic(this, false);
    }

    @Subscribe
    public void onStoryDataUpdated(Action.StoryDataUpdated event) {
        refresh();
    }

    @Subscribe
    public void onDataLoaded(Action.DataLoaded event) {
        refresh();
    }

    /**
     * Shows the lines from the start of the story up to the first one still to come, then a
     * spinner row, and comes back when that line is due.
     */
    void refresh() {
        // Any earlier pending refresh is dropped first, so only one timer is ever queued.
        mHandler.removeCallbacks(mRefresh);
        StoryData storyData = StoryData.getInstance(this);
        if (!storyData.isDataLoaded()) {
            return;
        }
        long now = System.currentTimeMillis();
        // While a hold lasts, the list is left as it is and refresh comes back when the hold ends.
        if (now < mHoldUntil) {
            mHandler.postDelayed(mRefresh, mHoldUntil - now);
            return;
        }
        // The snapshot is taken in one step, so the loop works on a fixed list.
        List<LifeLineNotification> sequence = new ArrayList<>(storyData.getSequence());
        List<LifeLineNotification> rows = new ArrayList<>();
        long next = -1;
        // Stops at the first line still to come, so later lines stay hidden even if their own time
        // has passed; for example, at now=100 with fire times 50, 120 and 90, only the first is
        // shown and the spinner waits for 120.
        for (LifeLineNotification notification : sequence) {
            if (notification.firetime > now) {
                next = notification.firetime;
                break;
            }
            rows.add(notification);
        }
        // A row that takes the place of the spinner or of a rewound line fades in as a new one.
        int kept = Math.min(mShownLines, rows.size());
        // For example, with 5 lines shown before and 3 now after a rewind, kept is 3, so positions
        // 3 and up fade in again when they return; with 5 before and 6 now, position 5, where the
        // spinner stood, fades in.
        mVisiblePositions.removeIf(position -> position >= kept);
        mShownLines = rows.size();
        // next stays -1 when every line has fired, so there is no spinner and no timer.
        if (next != -1) {
            // The spinner is a made-up line whose body is SPINNER and whose fire time is the
            // awaited one.
            rows.add(new LifeLineNotification("SPINNER", next));
            // Fires exactly when that line is due; for example, a line due 5000 ms after now posts
            // a 5000 ms delay.
            mHandler.postDelayed(mRefresh, next - now);
        }
        mRows.clear();
        mRows.addAll(rows);
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last row, which is the spinner when one was added.
        mList.setSelection(mRows.size() - 1);
    }

    public void setLastShowMessageTime(double seconds) {
        // Seconds become an absolute deadline: 1.5 gives now plus 1500 ms, and any fraction of a
        // millisecond is dropped.
        mHoldUntil = System.currentTimeMillis() + (long) (seconds * 1000);
    }

    public boolean isPositionVisible(int position) {
        return mVisiblePositions.contains(position);
    }

    public void setPositionVisible(int position) {
        mVisiblePositions.add(position);
    }

    /**
     * Only after the player confirms is position passed unchanged to resetToIndex on the executor;
     * cancel does nothing.
     */
    public void showRewindConfirmation(final int position) {
        final StoryData storyData = StoryData.getInstance(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.rewind_confirmation)
                .setPositiveButton(storyData.lookUpWord("dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoryData.runWithExecutor(new Runnable() {
                            @Override
                            public void run() {
                                storyData.resetToIndex(position);
                            }
                        });
                    }
                })
                .setNegativeButton(storyData.lookUpWord("dialog_cancel"), null)
                .show();
    }

    public void showGameOver() {
        final StoryData storyData = StoryData.getInstance(this);
        // Each option pairs a word key, shown through lookUpWord, with a number; the whole pair
        // for the picked item goes back to resetToWayPoint.
        final Pair<String, Integer>[] options = storyData.rewindOptions();
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = storyData.lookUpWord(options[i].first);
        }
        new AlertDialog.Builder(this)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        StoryData.runWithExecutor(new Runnable() {
                            @Override
                            public void run() {
                                storyData.resetToWayPoint(options[which]);
                            }
                        });
                    }
                })
                .show();
    }
}
