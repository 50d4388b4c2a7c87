/*
 * Brings one agent's deployments into line with the server. onInit announces the start, and onRun
 * asks the agent for a sync report and waits up to a minute for it. It then deploys the binary
 * packages, undeploys policies and deploys policies listed in the agent's sync buffers.
 * handleResult reschedules a failed run up to three times. Otherwise it reports failure or the
 * deployed and undeployed counts, then clears the agent's sync buffers.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;

import java.util.List;

public class AutoSyncAction extends ServerAction {
    public AgentCard m_agent = null;
    public boolean m_isSuccess = false;
    /**
     * Retries already scheduled, compared against 3 in handleResult.
     */
    public int m_tries = 0;
    /**
     * These counts are set in onRun from the buffer sizes and appear only in the success message.
     */
    public int m_undeployed = 0;
    public int m_deployed = 0;
    public int m_bin_deployed = 0;

    public AutoSyncAction(AgentCard ac) {
        this.m_agent = ac;
        // Because the constructor throws here, no instance ever holds a null agent, which
        // getActionID and onRun rely on.
        if(this.m_agent == null) throw new RuntimeException("Agent can't be null");
    }
    
    public String getActionID() {
        return "ASA|"+this.m_agent.getAgentID();
    }
    
    public void handleResult() {
        this.m_reschedule = -1;
        if(this.isSuccess() == false) {
            // m_tries starts at 0, so failures one to three each reschedule after 60000 and raise
            // it to 3. The fourth failure falls through to the failure message.
            if (this.m_tries < 3) {
                this.m_isSuccess = false;
                ++this.m_tries;
                this.m_reschedule = 60000;
                // Returning here skips clearSyncBuffers, so buffers are cleared only once a final
                // outcome is reported.
                return;
            }
            StringBuffer sb = new StringBuffer("Synchronization Action failed for Agent: ");
            sb.append(this.m_agent.getLabel());
            SMessage.sendMessage(this.m_agent, sb.toString(), 4, "Job", "Sync", this.m_agent.getAgentHost(), 0);
        } else {
            StringBuffer sb = new StringBuffer("Synchronization Action finished for Agent: ");
            sb.append(this.m_agent.getLabel()).append('\n')
                      .append(" deployed policies: ").append(this.m_deployed)
                      .append(" undeployed policies: ").append(this.m_undeployed)
                      .append(" deployed binary packages: ").append(this.m_bin_deployed);
            SMessage.sendMessage(this.m_agent, sb.toString(), 1, "Job", "Sync", this.m_agent.getAgentHost(), 0);
        }
        this.m_agent.clearSyncBuffers();
    }

    @Override
    public void onRun() {
        // One deadline covers the whole wait for the status reply.
        long maxTime = System.currentTimeMillis()+60000;
        // Any other mode leaves m_isSuccess unchanged, so such an agent ends in the failure branch
        // of handleResult.
        if (this.m_agent.getMode() == 1 || this.m_agent.getMode() == 8) {
            this.m_isSuccess = false;
            try {
                RemoteCmdClient rcc = this.m_agent.processSyncStatus();
                // Polls every 500 until the client reports ready or the deadline passes.
                while (!rcc.isReady && System.currentTimeMillis() < maxTime) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (this.m_agent.m_lastSyncReport != null) {
                    // Counts are taken before each call, so they show requested items, not
                    // confirmed ones.
                    if (this.m_agent.m_binpackagesUnsync.size() > 0) {
                        this.m_bin_deployed = this.m_agent.m_binpackagesUnsync.size();
                        List<DeployClient> list = ServerEngine.getInstance().getBinariesRepository()
                                                      .deploy(this.m_agent, this.m_agent.m_binpackagesUnsync);
                        // Blocks until the binary deployments have started, before the policy
                        // steps run.
                        DeploymentManager.waitDeploymentsStarted(list);
                    }
                    // Undeploy runs before deploy.
                    if (this.m_agent.m_monToUndeploy.size() > 0 || this.m_agent.m_msgToUndeploy.size() > 0) {
                        this.m_undeployed = this.m_agent.m_monToUndeploy.size() + this.m_agent.m_msgToUndeploy.size();
                        ServerEngine.getInstance().getPolicyRepository()
                                .undeploy(this.m_agent, this.m_agent.m_monToUndeploy, this.m_agent.m_msgToUndeploy);
                    }
                    if (this.m_agent.m_monToDeploy.size() > 0 || this.m_agent.m_msgToDeploy.size() > 0) {
                        this.m_deployed = this.m_agent.m_monToDeploy.size() + this.m_agent.m_msgToDeploy.size();
                        ServerEngine.getInstance().getPolicyRepository()
                                .deploy(this.m_agent, this.m_agent.m_monToDeploy, this.m_agent.m_msgToDeploy);
                    }
                    // Reached only if no call above threw; any Throwable leaves m_isSuccess false.
                    this.m_isSuccess = true;
                    RTLogger.print(4, "AutoSyncTask ok. {}", this.m_agent);
                } else {
                    RTLogger.print(4, "AutoSyncTask failed (NoSyncReport) for " + this.m_agent);
                }
            } catch (Throwable e) {
                RTLogger.print(4, "AutoSyncTask failed for " + this.m_agent, e);
            }
        }
    }

    @Override
    public boolean isSuccess() {
        return m_isSuccess;
    }
    
    @Override
    public void onInit() {
        super.onInit();
        SMessage.sendMessage(this.m_agent, "Synchronization Action started for Agent: "+this.m_agent.getLabel(), 1, "Job", "Sync", this.m_agent.getAgentHost(), 0);

    }

    @Override
    public void onReSchedule() {
        super.onReSchedule();
    }
}
