// Stand-in for com.google.android.gms.wearable.NodeApi. The served play-services-wearable
// (17.1.0) no longer has NodeListener, addListener or removeListener, which StoryData calls; no
// served version has them. This copy keeps the two methods of the served interface, which its own
// implementation fills, and adds the three. With no watch and no Play Services app here no peer
// ever connects, so a listener has nothing to be told and adding or removing one does nothing.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {
    PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client);

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    /**
     * In the library this method returns a PendingResult for the registration. Here it returns
     * nothing, so callers get no status back.
     */
    default void addListener(GoogleApiClient client, NodeListener listener) {
    }

    default void removeListener(GoogleApiClient client, NodeListener listener) {
    }

    interface NodeListener {
        void onPeerConnected(Node node);

        void onPeerDisconnected(Node node);
    }

    interface GetLocalNodeResult extends Result {
        Node getNode();
    }

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
