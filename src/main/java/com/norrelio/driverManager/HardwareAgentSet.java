/*
 * Registry of hardware agents for one hardware type, keyed by hardware ID, where several agents
 * may share an ID. Each registration allocates an ID and keeps the agent only if its attach
 * message is sent. A get goes to the most recently registered agent under an ID, while a post goes
 * to all of them through a PostRequest, which completes the caller's request once with a list of
 * one reply per agent.
 */
package com.norrelio.driverManager;

import android.os.Bundle;
import android.os.Messenger;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.norrelio.driver.Constants;

import java.util.Collection;
import java.util.TreeSet;

public final class HardwareAgentSet {
    private final int mHardwareType;
    /**
     * A LinkedHashMultimap keeps agents per ID in registration order and allows several agents
     * under one ID, since preferred IDs are used as given.
     */
    private final Multimap<Integer, HardwareAgent> mHardwareAgents;
    /**
     * Auto-allocation cursor; it only increases, so IDs below it freed by detach are not reused
     * automatically.
     */
    private int mNextHardwareId;

    private final class PostRequest {
        /**
         * Slot i belongs to the i-th agent and is cleared when that agent answers; its reply goes
         * into the same slot of mIndividualReturnData.
         */
        private final QueryRequest[] mPendingQueryRequests;
        private final Bundle[] mIndividualReturnData;
        private final QueryRequest mAggregatedQueryRequest;

        private PostRequest(final QueryRequest aAggregatedQueryRequest,
                final Collection<HardwareAgent> aHardwareAgents) {
            super();
            mAggregatedQueryRequest = aAggregatedQueryRequest;
            mPendingQueryRequests = new QueryRequest[aHardwareAgents.size()];
            mIndividualReturnData = new Bundle[aHardwareAgents.size()];
            if (aHardwareAgents.isEmpty()) {
                mAggregatedQueryRequest.setReady(aggregateReturnData());
            } else {
                int i = 0;
                for (final HardwareAgent ha : aHardwareAgents) {
                    mPendingQueryRequests[i++] = new QueryRequest(
                            mHardwareType, ha.getHardwareId()) {
                        @Override
                        public final void onReady(final Bundle aData) {
                            // False means this was the last outstanding reply, so the aggregate is
                            // delivered exactly once.
                            if (!collectReturnData(this, aData)) {
                                mAggregatedQueryRequest
                                        .setReady(aggregateReturnData());
                            }
                        }

                        @Override
                        public final void onThrowException(final Throwable aT) {
                            // A failed agent counts as answered and leaves a null entry in the
                            // list.
                            this.onReady(null);
                        }
                    };
                }
            }
        }

        /**
         * Matches by identity. Example: three agents answer in the order 2, 1, 3; the first two
         * calls return true, and the third finds no slot left and returns false.
         */
        private boolean collectReturnData(final QueryRequest aQueryRequest,
                final Bundle aData) {
            boolean hasPendingQueryRequests = false;
            for (int i = 0; i < mPendingQueryRequests.length; ++i) {
                final QueryRequest e = mPendingQueryRequests[i];
                if (e == aQueryRequest) {
                    mPendingQueryRequests[i] = null;
                    mIndividualReturnData[i] = aData;
                } else if (e != null) {
                    hasPendingQueryRequests = true;
                }
            }
            return hasPendingQueryRequests;
        }

        private Bundle aggregateReturnData() {
            final Bundle ret = new Bundle();
            ret.putParcelableArray("list", mIndividualReturnData);
            return ret;
        }
    }

    public HardwareAgentSet(final int aHardwareType) {
        super();
        mHardwareAgents = LinkedHashMultimap.create();
        mNextHardwareId = 0;
        mHardwareType = aHardwareType;
    }

    final int getHardwareType() {
        return mHardwareType;
    }

    /**
     * The ID is allocated even when attaching fails and the agent is dropped.
     */
    final void registerHardware(final int aPreferredHardwareId,
            final Messenger aHardwareMessenger) {
        final int hardwareId = allocateHardwareId(aPreferredHardwareId);
        final HardwareAgent hardwareAgent = new HardwareAgent(this,
                hardwareId, aHardwareMessenger);
        if (hardwareAgent.sendMsgAttachHardware()) {
            mHardwareAgents.put(Integer.valueOf(hardwareId), hardwareAgent);
        }
    }

    final void detachHardware(final HardwareAgent aHardwareAgent) {
        mHardwareAgents.remove(
                Integer.valueOf(aHardwareAgent.getHardwareId()),
                aHardwareAgent);
    }

    private int allocateHardwareId(final int aPreferredHardwareId) {
        int ret;
        // HARDWARE_ID_AUTO means any hardware ID is acceptable
        if (aPreferredHardwareId == Constants.HARDWARE_ID_AUTO) {
            // Example: IDs 0, 1 and 3 are taken with the cursor at 0; the first loop stops at 2,
            // which is returned, and the second loop moves the cursor past 3 to 4.
            while (mHardwareAgents.containsKey(Integer.valueOf(mNextHardwareId))) {
                ++mNextHardwareId;
            }
            ret = mNextHardwareId;
            while (mHardwareAgents.containsKey(Integer
                    .valueOf(++mNextHardwareId))) {
            }
        } else {
            // A preferred ID is used even if taken, adding a second agent under it.
            ret = aPreferredHardwareId;
        }
        return ret;
    }

    public final int[] getRegisteredHardwareIds() {
        // The TreeSet sorts ascending and keeps each ID once however many agents share it.
        final TreeSet<Integer> idsList = new TreeSet<Integer>(
                mHardwareAgents.keySet());
        final int[] idsArray = new int[idsList.size()];
        int i = 0;
        for (final int e : idsList) {
            idsArray[i++] = e;
        }
        return idsArray;
    }

    public final void queryGet(final QueryRequest aQueryRequest) {
        HardwareAgent lastHardwareAgent = null;
        // Walks to the last agent, the most recently registered under this ID; with none, the
        // caller gets a null result.
        for (final HardwareAgent ha : mHardwareAgents.get(Integer
                .valueOf(aQueryRequest.getHardwareId()))) {
            lastHardwareAgent = ha;
        }
        if (lastHardwareAgent != null) {
            lastHardwareAgent.query(aQueryRequest, null);
        } else {
            aQueryRequest.setReady(null);
        }
    }

    public final void queryPost(final QueryRequest aQueryRequest,
            final Bundle aData) {
        final Collection<HardwareAgent> hardwareAgents = mHardwareAgents
                .get(Integer.valueOf(aQueryRequest.getHardwareId()));
        if (hardwareAgents.isEmpty()) {
            // With no agent the reply is an empty Bundle without a list key, unlike a get's null.
            aQueryRequest.setReady(new Bundle());
        } else {
            final PostRequest postRequest = new PostRequest(aQueryRequest,
                    hardwareAgents);
            int i = 0;
            for (final HardwareAgent ha : hardwareAgents) {
                // Iterates the same collection as the PostRequest constructor did, so index i
                // pairs each agent with its own slot.
                ha.query(postRequest.mPendingQueryRequests[i++], aData);
            }
        }
    }
}
