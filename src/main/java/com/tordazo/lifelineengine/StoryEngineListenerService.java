/*
 * Receives messages and data changes from a paired wearable node and forwards them to the
 * StoryData singleton. Messages carry only a path: one path is logged as an event and any other is
 * handed to handleMessage. For a changed /simpleSequence data item, onDataChanged connects a
 * client, reads the settings and the serialized sequence asset, and applies them to StoryData when
 * the item came from another node. The sequence itself replaces the local one only when its last
 * node is newer than the phone's last node.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoryEngineListenerService extends WearableListenerService {
    private static final String TAG = "StoryEngineListenerService";

    @Override
    public void onMessageReceived(MessageEvent event){
        // The path match ignores case, so "WatchLaunch" is also logged as an event rather than
        // passed to handleMessage.
        if(event.getPath().equalsIgnoreCase("watchLaunch")){
            StoryData.getInstance(this).logEvent("watchLaunch");
        } else {
            StoryData.getInstance(this).handleMessage(event.getPath());
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Freezing copies the events so they stay usable after the buffer is released when this
        // callback returns.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // Waits up to 30 seconds for the connection, blocking the calling thread, which for
        // listener callbacks is a background thread.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            return;
        }

        // Incoming settings are dropped while story data has not loaded, since every change below
        // is written through StoryData and its playerData.
        if(!StoryData.getInstance(this).isDataLoaded()){
            googleApiClient.disconnect();
            return;
        }
        for (DataEvent event : events){
            if (event.getType() == DataEvent.TYPE_CHANGED
                    && event.getDataItem().getUri().getPath()
                    .equals("/simpleSequence")) {

                final DataMapItem dataMapItem =
                        DataMapItem.fromDataItem(event.getDataItem());
                {
                    String playerName = dataMapItem.getDataMap().getString("playerName");
                    boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                    boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                    boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                    boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");
                    String language = dataMapItem.getDataMap().getString("language");
                    Asset asset = dataMapItem.getDataMap().getAsset("simpleSequence");
                    // await() blocks until the asset descriptor is available; the stream is parsed
                    // into nodes before release() frees the result.
                    DataApi.GetFdForAssetResult result =
                            Wearable.DataApi.getFdForAsset(googleApiClient, asset).await();
                    InputStream assetInputStream = result.getInputStream();

                    ArrayList<SimpleSequenceNode> watchData = StoryData.getInstance(this).parseSimpleSequenceAsset(assetInputStream);
                    result.release();
                    // Stays empty when playerData is null or data is not loaded, which sends the
                    // comparison below to the branch where the watch sequence wins.
                    List<SimpleSequenceNode> phoneData = new ArrayList<SimpleSequenceNode>();
                    if(StoryData.getInstance(this).playerData != null) {
                        if(StoryData.getInstance(this).isDataLoaded()){
                            phoneData = new ArrayList<SimpleSequenceNode>(StoryData.getInstance(this).playerData.getSimpleSequence());
                        }
                    }

                    // data items published by this node itself are ignored
                    String id = getLocalNodeId(googleApiClient);
                    boolean isSameNode = id.equalsIgnoreCase(dataMapItem.getUri().getHost());

                    boolean currentMoreRecent = false;
                    // With 0 or 1 phone nodes the watch sequence always wins. An empty watch
                    // sequence counts as time 0, so the phone's wins over it.
                    if(phoneData.size() > 1) {
                        long currentTime = phoneData.get(phoneData.size() - 1).time;
                        long updateTime = watchData.isEmpty() ? 0 : watchData.get(watchData.size() - 1).time;


                        // Ties keep the phone sequence: phone last time 5000 and watch last time
                        // 5000 give true, while a watch last time of 7000 gives false and the
                        // watch sequence is applied.
                        if (currentTime >= updateTime) {
                            currentMoreRecent = true;
                        } else {
                            currentMoreRecent = false;
                        }
                        Log.d("JRS", "CurrentSimpleSequence 1: " + phoneData.get(phoneData.size() - 1).time +
                                " UpdateSequence 2: " + updateTime);
                        Log.d("JRS", "CURRENT MORE RECENT IS : " + currentMoreRecent);
                    }else{
                        Log.d("JRS", "SIZE 0 CURRENT MORE RECENT FALSE");
                        currentMoreRecent = false;
                    }
                    // Settings and player name are copied from the item, and the language is set
                    // only when it differs, ignoring case.
                    if(!isSameNode){
                        if (!StoryData.getInstance(this).getPlayerLanguage().equalsIgnoreCase(language)) {
                            StoryData.getInstance(this).setLanguage(language);
                        }
                        StoryData.getInstance(this).setRewindEnabled(resetEnabled);
                        StoryData.getInstance(this).setSuperFast(superFast);
                        StoryData.getInstance(this).setFastForwardEnabled(fastForwardEnabled);
                        StoryData.getInstance(this).setFastState(fastForward);
                        StoryData.getInstance(this).playerData.setPlayerName(playerName);
                        // Only the sequence depends on recency; the settings above are applied
                        // even when the phone sequence is kept.
                        if (!currentMoreRecent) {
                            Log.d("JRS", "CURRENT NOT MORE RECENT");
                            StoryData.getInstance(this).updateSimpleSequence(watchData);
                        }
                    }
                }
            }

        }
        // Disconnects once all events are handled, including when none matched /simpleSequence.
        googleApiClient.disconnect();
    }

    /**
     * Blocks until the local node is known and returns its id, which is compared to the host part
     * of a data item's URI.
     */
    private String getLocalNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetLocalNodeResult result = Wearable.NodeApi.getLocalNode(googleApiClient).await();
        return result.getNode().getId();
    }
}
