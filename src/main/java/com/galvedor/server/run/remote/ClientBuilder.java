/*
 * Links one remote build client to its BuildJob: it queues the job on construction and turns build
 * events into remote events on the client's ServerRuntimeBuilderProps. Remote IDs used are 1 for
 * queue status, 3 for a message, 4 for result URLs and 5 for an output line; progress goes through
 * the progressTask and progress properties instead. As the print adapter for builds, it buffers
 * print() text until println(). Static lazy caches hold one CodeModifier and the required text ID
 * sets, each loaded at most once, and a failed load is remembered so it is not retried.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.CodeModifier;
import com.galvedor.run.common.CommonJobs;
import com.galvedor.run.common.ICommonJobCreator;
import com.galvedor.run.common.ICommonJobs;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ClientBuilder implements IPrintAdapter, ICommonJobCreator {

    /**
     * Set by getCodeModifier(); the flag below stops retries after the constructor throws, leaving
     * this null.
     */
    private static CodeModifier codeModifier;
    private static boolean codeModifierFailed;

    private static Set<String> internalTextIDs, customTextIDs;
    private static boolean internalTextIDsFailed, customTextIDsFailed;

    public static CodeModifier getCodeModifier() {
        // After one failed construction, every later call returns null without trying again.
        if (codeModifier == null && !codeModifierFailed) {
            try {
                codeModifier = new CodeModifier();
            } catch (IOException e) {
                codeModifierFailed = true;
                ILog.SEVERE(ClientBuilder.class, "Failed loading the CodeModifier instance", e);
            }
        }
        return codeModifier;
    }

    /**
     * Null settings or a non-internal build selects the custom set; otherwise the internal set is
     * used. Each set loads on first request and is then returned for all later settings of its
     * kind; null means loading failed.
     */
    public static Set<String> getRequiredTextIDs(RuntimeBuilderSettings settings) {
        if (settings == null || !settings.isInternalBuild()) {
            if (customTextIDs == null && !customTextIDsFailed) {
                CodeModifier codeModifier = getCodeModifier();
                if (codeModifier == null) {
                    customTextIDsFailed = true;
                } else {
                    try {
                        customTextIDs = codeModifier.getLanguageStringsMap(settings).keySet();
                    } catch (IOException e) {
                        customTextIDsFailed = true;
                        ILog.SEVERE(ClientBuilder.class, "Failed loading the required text IDs from \"www/js/msg-customized.js\"", e);
                    }
                }
            }
            return customTextIDs;
        } else { // internal build: load the internal text IDs.
            if (internalTextIDs == null && !internalTextIDsFailed) {
                CodeModifier codeModifier = getCodeModifier();
                if (codeModifier == null) {
                    internalTextIDsFailed = true;
                } else {
                    try {
                        internalTextIDs = codeModifier.getLanguageStringsMap(settings).keySet();
                    } catch (IOException e) {
                        internalTextIDsFailed = true;
                        ILog.SEVERE(ClientBuilder.class, "Failed loading the required text IDs from \"www/js/msg.js\"", e);
                    }
                }
            }
            return internalTextIDs;
        }
    }

    final ServerRuntimeBuilderProps props;
    /**
     * Created by the constructor; RemoteBuilderEndPoint reaches the job through this field.
     */
    BuildJob buildJob;

    public ClientBuilder(ServerRuntimeBuilderProps props) {
        this.props = props;
        // Assigned before queue(), because queue() may report status 0, and reportStatus() then
        // starts this.buildJob at once.
        buildJob = new BuildJob(this);
        buildJob.queue();
    }

    /**
     * Uses this builder as the print adapter, so job output reaches the client as event 5 lines.
     */
    public ICommonJobs createNewJob(IPropProgressMonitor pm, boolean forceMobileBuild) {
        return new CommonJobs(pm, this, forceMobileBuild);
    }

    @Override
    public ICommonJobs createNewJob(IPropProgressMonitor pm, IPrintAdapter printAdapter, boolean forceMobileBuild) {
        return new CommonJobs(pm, printAdapter, forceMobileBuild);
    }


    void reportStatus(int status, boolean relativePaths) {
        int remoteID = 1;
        PropCnr mobileStatus = new PropCnr(Atom.SYSTEM);
        // The status is the queue position under key i; 0 starts the build now, unless the props
        // are already disposed.
        mobileStatus.setInt("i", status);
        this.props.triggerRemoteEvent(remoteID, mobileStatus);
        if (status == 0 && !this.props.isDisposed()) {
            this.buildJob.start(relativePaths);
        }
    }


    public boolean processRemoteEvent(RemoteEvent event) {
        switch (event.getLocalID()) {
            // Local event 2 from the client disposes, which takes the job out of the queue.
            case 2:
                dispose();
                return true;
        }
        return false;
    }


    void reportProgress(String currentTaskName, int taskPercent) {
        props.setString("progressTask", currentTaskName);
        props.setInt("progress", taskPercent);
    }

    void sendUrls(List<String> langUrls) {
        int remoteID = 4;
        PropCnr urls = new PropCnr(Atom.SYSTEM);
        int urlID = 0;
        for (String url : langUrls) {
            // Keys run url0, url1 and so on in output order, so two outputs give url0 and url1.
            urls.setString("url" + urlID++, url);
        }
        props.triggerRemoteEvent(remoteID, urls);
    }

    void sendMessage(String s) {
        int remoteID = 3;
        PropCnr msg = new PropCnr(Atom.SYSTEM);
        msg.setString("s", s);
        props.triggerRemoteEvent(remoteID, msg);
    }

    /**
     * Holds print() text until a println call sends it; print("a") then println("b") sends "ab".
     */
    private final StringBuilder lineBuffer = new StringBuilder();

    @Override
    public void println(String s) {
        String line = null;
        synchronized (lineBuffer) {
            lineBuffer.append(s);
            line = lineBuffer.toString();
            lineBuffer.setLength(0);
        }
        sendOutputLine(line);
    }

    @Override
    public void print(String s) {
        synchronized (lineBuffer) {
            lineBuffer.append(s);
        }
    }

    @Override
    public void println() {
        String line;
        synchronized (lineBuffer) {
            line = lineBuffer.toString();
            lineBuffer.setLength(0);
        }
        sendOutputLine(line);
    }

    private void sendOutputLine(String line) {
        int remoteID = 5;
        PropCnr propMessage = null;
        // An empty line is sent as event 5 with a null payload rather than an empty string.
        if (!line.isEmpty()) {
            propMessage = new PropCnr(Atom.SYSTEM);
            propMessage.setString("s", line);
        }
        props.triggerRemoteEvent(remoteID, propMessage);
    }


    @SuppressWarnings("static-method")
    public void dispose() {
        // Removes the job from the queue and cancels its progress; if the job was already
        // released, only the cancel happens.
        buildJob.release();
    }

}
