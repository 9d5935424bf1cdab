/*
 * Logs for one fetch agent's DisplayOptions. append prefixes each message with the thread name,
 * the agent's identity hash, the ad unit and any non-default tag. It keeps the prefixed message in
 * a synchronized list that others can read, and writes it to the debug logger.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class that encapsulates an AgentLog's shared state, <tt>messages</tt>
 */
public class LastLookFetchAgentLog {
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    public final String tag;
    public final Constants.AdUnit adUnit;
    /**
     * Only its identity hash is printed; while it is null, the prefix leaves out the parenthesised
     * hash.
     */
    public Object fetchAgent;

    LastLookFetchAgentLog(DisplayOptions displayOptions){
        this.tag = displayOptions.getTag();
        this.adUnit = displayOptions.getAdUnit();
    }

    public void append(String message){
        final String wrappedMessage = getLogTag() + message;
        // Kept in the shared messages and written to the debug logger.
        messages.add(wrappedMessage);
        Logger.debug(wrappedMessage);
    }

    private String getLogTag(){
        final String logTag = " LastLookFetchAgent - " + adUnit;
        final StringBuilder sb = new StringBuilder();
        sb.append(Thread.currentThread().getName()).append(": ").append(" LastLookFetchAgent");
        if(null != fetchAgent){
            sb.append('(').append(Integer.toHexString(System.identityHashCode(fetchAgent))).append(')');
        }
        sb.append(" - ").append(adUnit);
        // The default tag is left out, so a default-tag banner prefix reads like "main:
        // LastLookFetchAgent(1a2b) - BANNER - ".
        if(!Constants.DEFAULT_TAG.equals(tag)) {
            sb.append(" - ").append(tag);
        }
        sb.append(" - ");
        return sb.toString();
    }
}
