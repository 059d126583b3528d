/*
 * Runs one remote build of a customized iiziRun per client, one build at a time, through a
 * process-wide queue. A ClientBuilder queues its job when it is created, and queue() reports the
 * job's position to the client. The client told position 0 starts runBuild on a virtual thread.
 * runBuild creates settings for the shared output directory, runs CommonBuilder.createApp and
 * sends back either file URLs or an error message, streaming progress while it runs. Whatever the
 * outcome, release() removes the job and renumbers the rest, so the next job reaches position 0
 * and starts.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.run.common.BuildReply;
import com.galvedor.run.common.CodeModifier;
import com.galvedor.run.common.CommonBuilder;
import com.galvedor.virtual.VirtualThreads;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class BuildJob implements IWSUploaderAcceptor {
    /**
     * Jobs in queue order, where index 0 is the job allowed to build; queue() and release() change
     * it only while holding this list's lock.
     */
    private static final ArrayList<BuildJob> activeJobs = new ArrayList<>();
    /**
     * Cleanup directories of finished builds, added under this list's own lock.
     */
    private static final ArrayList<File> cleanupDirs = new ArrayList<>();
    /**
     * Last build number handed out by nextId(); it starts at 0, so the first build gets 1.
     */
    private static int buildCounter;
    /**
     * Cached by getOutputDirectory() only after the directory is known to exist.
     */
    private static File outputDirectory;


    private final ClientBuilder clientBuilder;
    private RuntimeBuilderSettings settings;
    /**
     * Non-null while a build runs; runBuild checks it under this object's lock to refuse a second
     * run of the same job.
     */
    private CommonBuilder commonBuilder;
    private final PropProgressMonitor progressMonitor;

    BuildJob(ClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
        progressMonitor = new PropProgressMonitor();
    }

    void start(boolean relativePaths) {
        // Builds off the caller's thread, since reportStatus can call this from another job's
        // release() or from the ClientBuilder constructor.
        VirtualThreads.getVirtualThreads().startThread(() -> runBuild(relativePaths), "RemoteRuntimeBuilder", 4);
    }

    private void runBuild(boolean relativePaths) {
        File customized_dir = null;
        File cleanupDir = null;
        // Checks and sets commonBuilder in one locked step, so two starts of this job cannot both
        // proceed.
        synchronized (this) {
            if (this.commonBuilder != null) {
                ILog.SEVERE(getClass(), "build() called when builing is in progress");
                return;
            }
            try {
                customized_dir = getOutputDirectory();
                settings = clientBuilder.props.createSettings(customized_dir);
            } catch (IOException e) {
                ILog.SEVERE(getClass(), "Failed customized iiziRun: " + e.getMessage(), e);
                this.clientBuilder.sendMessage(e.getMessage());
                progressMonitor.done();
                release();
                return;
            }
            int buildNumber = nextId();
            this.commonBuilder = new CommonBuilder(RemoteBuilderEndPointConstructor.buildContext, settings, customized_dir, buildNumber, progressMonitor, clientBuilder, clientBuilder);
        }
        try {
            ILog.INFO(getClass(), "Remote building starting");
            // Progress is forwarded multiplied by 1000 and truncated, so 0.4567 becomes 456.
            this.progressMonitor.setListener(() -> clientBuilder.reportProgress(progressMonitor.getTaskName(), (int) (progressMonitor.getProgress() * 1000.0)));
            int compileCount = 0;
            // iOS counts only on a Mac host, so with both targets the task has 2 × 100 = 200
            // units, and with neither target it has 0.
            if (BuildEnvironment.isMac && settings.build_ios)
                compileCount++;
            if (settings.build_android)
                compileCount++;
            int ops = 100;
            progressMonitor.beginTask("Remote build of customized iiziRun", compileCount * ops);

            CodeModifier codemod = new CodeModifier();
            cleanupDir = this.commonBuilder.getRemoteBuildCleanupDir();

            ArrayList<File> outputs = new ArrayList<>();
            // createApp fills outputs with the produced files, and on success each one becomes a
            // file: URI string for the client.
            BuildReply buildReply = this.commonBuilder.createApp(progressMonitor, ops, codemod, outputs, relativePaths);
            if (buildReply.isOK()) {
                ArrayList<String> langUrls = new ArrayList<>();
                for (File output : outputs)
                    langUrls.add(output.toURI().toString());
                this.clientBuilder.sendUrls(langUrls);
            } else {
                String message = "Failed remote building: " + buildReply;
                ILog.SEVERE(getClass(), message);
                this.clientBuilder.sendMessage(message);
            }
            return;
        } catch (Throwable e) {
            ILog.SEVERE(getClass(), "Failed customized iiziRun", e);
            this.clientBuilder.sendMessage("Failed customized iiziRun: " + e);
            return;
        } finally {
            if (progressMonitor != null)
                progressMonitor.done();
            synchronized (this) {
                this.commonBuilder = null;
            }
            release();
            if (cleanupDir != null)
                synchronized (cleanupDirs) {
                    cleanupDirs.add(cleanupDir);
                }
        }
    }

    /**
     * Synchronized on the class, so concurrent builds never get the same number.
     */
    private static synchronized int nextId() { // next build number
        return ++buildCounter;
    }

    /**
     * Resolves ~/.iizi/iiziClientBuilds to its canonical form and creates it if it is missing. A
     * creation failure is rethrown as an IOException naming the directory and the account; nothing
     * is cached then, so the next call tries again.
     */
    public static synchronized File getOutputDirectory() throws IOException {
        if (outputDirectory != null)
            return outputDirectory;
        String dirPath = System.getProperty("user.home") + File.separatorChar + ".iizi" + File.separatorChar + "iiziClientBuilds";
        File dir = com.galvedor.Utilities.getCanonicalFile(new File(dirPath));
        if (!dir.isDirectory()) {
            try {
                Path path = dir.toPath();
                ILog.INFO(BuildJob.class, "Creating Client Builds output directory: " + path);
                Files.createDirectories(path);
            } catch (IOException | InvalidPathException
                    | SecurityException ioe) {
                String accountName = System.getProperty("user.name");
                throw new IOException("Cannot create the output directory of the remote runtime builds " + dir.getPath() + " for the account " + accountName + ": " + ioe, ioe);
            }
        }
        outputDirectory = dir;
        return outputDirectory;
    }


    @Override
    public boolean isAccepted(HttpServletRequest request) {
        // Refuses every upload request.
        return false;
    }

    @Override
    public File getUploadDirectory(File dir, List<WSUploadPart> uploadParts) {
        return null;
    }

    @Override
    public boolean onUploaded(List<WSUploadPart> uploadParts) throws IOException {
        // Reports success without processing any part.
        return true;
    }


    /**
     * Lists this job last and tells its client the position as status: 0 starts it.
     */
    void queue() {
        int position;
        synchronized (activeJobs) {
            activeJobs.add(this);
            // The position is read inside the lock, so it matches this add even when jobs are
            // queued concurrently.
            position = activeJobs.size() - 1;
        }
        clientBuilder.reportStatus(position, false);
    }

    void release() {
        // Cancels even when the job is no longer listed, so repeated release() calls only cancel.
        progressMonitor.cancel();
        BuildJob[] jobs;
        synchronized (activeJobs) {
            if (!activeJobs.remove(this))
                return;
            // The snapshot is reported after the lock is released; the job now at index 0 gets
            // status 0, and its client starts it.
            jobs = activeJobs.toArray(new BuildJob[activeJobs.size()]);
        }
        int jobID = 0;
        for (BuildJob job : jobs)
            job.clientBuilder.reportStatus(jobID++, false);
    }

}
