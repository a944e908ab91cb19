package org.prinevik.commons.util;

/**
 * Thread that runs its runnable under the profile of the thread that created it
 */
public final class PluginThread extends Thread {

    /**
     * Captured in the constructor, so it is the profile of the creating thread, not of whichever
     * thread later calls start().
     */
    private final String profile;

    public PluginThread(Runnable r) {
        super(r);
        this.profile = DynamicDataSourceManager.getCurrentProfile();
    }

    private void setProfile() {
        HostManager.setCurrentProfile(profile);
    }

    @Override
    public void run() {
        runAdvice();
    }

    // Activates the security manager for the run and restores the previous state afterwards
    private void runAdvice() {
        // Remembers the prior state so that a thread which was already active, for example through
        // the inherited flag, stays active afterwards.
        boolean isActivated = MultiTenantSecurityManager.isActivated();
        try {
            // Takes effect only because PluginThread.runAdvice is on the security manager
            // whitelist.
            MultiTenantSecurityManager.activate();
            setProfile();
            callSuperRun();
        } finally {
            // Deactivate is only called from here, within runAdvice, so it also passes the
            // whitelist.
            if (!isActivated) {
                MultiTenantSecurityManager.deactivate();
            }
        }
    }

    private void callSuperRun() {
        super.run();
    }
}
