/*
 * Receives deploy and undeploy requests, stages their files in a deployment folder, and applies
 * them through the deployment helper and policy repository, replying with code 0 on success or
 * code 1 and the error text on failure. Requests run one at a time on a single worker thread, and
 * each one holds the helper's deployment lock, taken by polling startDeployment and released by
 * finishDeployment in a finally block. Deploying binaries may reload jars and re-register Java
 * monitors, policy files are moved into the policies folder, and an agent jar is moved into place
 * before a restart.
 */
package com.britevio.agent.netty;

import com.britevio.agent.AgentEngine;
import com.britevio.agent.DeploymentHelper;
import com.britevio.agent.PolicyRepository;
import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.os.SystemUtils;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.deploy.msg.DeployRequestMsg;
import com.dalsano.netty.service.deploy.msg.DeployResponseMsg;
import com.dalsano.netty.service.deploy.msg.UndeployRequestMsg;
import com.dalsano.netty.service.deploy.msg.UndeployResponseMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class DeploymentCmdHandler {
    /**
     * A single thread keeps deploy and undeploy requests in arrival order, so two of them never
     * run at once within this handler.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private DeploymentHelper deploymentHelper;
    private MessageSender messageSender;
    private PolicyRepository policyRepository;
    private AgentEngine agentEngine = null;

    private Path deployFolder;
    private Path policiesFolder;

    public DeploymentCmdHandler(MessageSender messageSender, DeploymentHelper deploymentHelper, PolicyRepository policyRepository, AgentEngine agentEngine) {
        this.deploymentHelper = deploymentHelper;
        this.agentEngine = agentEngine;
        this.messageSender = messageSender;
        this.policyRepository = policyRepository;
        deployFolder = Paths.get("deployment");
        policiesFolder = Paths.get("policies");

        // Runs during construction and blocks until the deployment lock is free.
        cleanupDeploymentFolder();
    }

    private void cleanupDeploymentFolder() {
        if (!Files.exists(deployFolder)) {
            try {
                Files.createDirectories(deployFolder);
            } catch (IOException e) {
                RTLogger.print(1, "Error creating deployment folder",e);
            }
        }

        // The lock is taken before deleting leftovers so the folder is not emptied while another
        // holder of the lock is using it; the finally block releases it even when listing fails.
        waitUntilDeploymentIsPossible();

        // Files.list reaches only direct children; deleting a non-empty subfolder fails and is
        // logged, not thrown.
        try (Stream<Path> list = Files.list(deployFolder)) {
            list.forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    RTLogger.print(5, "Could not remove file " + path.toAbsolutePath().toString(), e);
                }
            });
        } catch (IOException e) {
            RTLogger.print(5, "Could not list files from dir " + deployFolder.toAbsolutePath().toString(), e);
        } finally {
            deploymentHelper.finishDeployment();
        }
    }

    @MessageHandlerMethod
    public void handle(DeployRequestMsg msg) {
        executor.submit(() -> {
            handleDeploymentRequest(msg);
        });
    }

    @MessageHandlerMethod
    public void handle(UndeployRequestMsg msg) {
        executor.submit(() -> {
            handleUndeploymentRequest(msg);
        });
    }

    private void handleDeploymentRequest(DeployRequestMsg msg) {
        List<Path> filesToRemove = new ArrayList<>();
        try {
            waitUntilDeploymentIsPossible();

            // Each entry maps a package name to a file name, and only the last path segment of
            // that file name is looked up in the deployment folder. With the call placed before
            // ||, deployBinaries runs for every entry even after an earlier one has asked for a
            // reload.
            if (msg.getPkgNameToFile() != null) {
                boolean reloadClasses = false;
                for (Map.Entry<String, String> entry : msg.getPkgNameToFile().entrySet()) {
                    Path file = deployFolder.resolve(getFileNameOnly(entry.getValue()));
                    filesToRemove.add(file);
                    reloadClasses = deploymentHelper.deployBinaries(file.toFile(), entry.getKey()) || reloadClasses;
                }
                if (reloadClasses) {
                    // Jars are reloaded once, after all binaries are deployed and before Java
                    // monitors are re-registered.
                    agentEngine.loadJars();

                    policyRepository.reRegisterJavaMonitors();
                }
            }

            String monPolicy = msg.getMonPolicy();
            if (monPolicy != null) {
                Path file = deployFolder.resolve(getFileNameOnly(monPolicy));
                filesToRemove.add(file);
                // deployPolicy reports its own failures as internal messages, so a bad policy file
                // does not turn the reply into code 1.
                deployPolicy(file);
            }

            String msgPolicy = msg.getMsgPolicy();
            if (msgPolicy != null) {
                Path file = deployFolder.resolve(getFileNameOnly(msgPolicy));
                filesToRemove.add(file);
                deployPolicy(file);
            }

            if (msg.getDeployAgentFile() != null) {
                // The agent update comes after every other step because it may end the process.
                updateAgent(getFileNameOnly(msg.getDeployAgentFile()));
            }

            DeployResponseMsg responseMsg = new DeployResponseMsg(msg.getSource(), msg.getOperationId());
            responseMsg.setCode(0);
            messageSender.sendMessage(responseMsg);
        } catch (Throwable e) {
            DeployResponseMsg responseMsg = new DeployResponseMsg(msg.getSource(), msg.getOperationId());
            responseMsg.setCode(1);
            responseMsg.setMessage(e.getMessage());
            messageSender.sendMessage(responseMsg);
        } finally {
            // Staged files are deleted whether the deployment succeeded or not; files that
            // deployPolicy already moved are gone, and deleteIfExists ignores that.
            for (Path path : filesToRemove) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    RTLogger.print(5, "Could not remove file " + path.toAbsolutePath().toString(), e);
                }
            }
            // Releases the lock taken at the start; this runs after the reply has been sent.
            deploymentHelper.finishDeployment();
        }
    }

    private void handleUndeploymentRequest(UndeployRequestMsg msg) {
        try {
            waitUntilDeploymentIsPossible();

            // Null policy names are skipped; monitor policies are removed before message policies
            // and binaries.
            if (msg.getMonPolicies() != null) {
                msg.getMonPolicies().stream()
                        .filter(f -> f != null).forEach(policyRepository::removePolicy);
            }

            if (msg.getMsgPolicies() != null) {
                msg.getMsgPolicies().stream()
                        .filter(f -> f != null).forEach(policyRepository::removeMsgPolicy);
            }
			if (msg.getPkgNameToFile() != null) {
                for (Map.Entry<String, String> entry : msg.getPkgNameToFile().entrySet()) {
                    Path file = deployFolder.resolve(getFileNameOnly(entry.getValue()));
                    // Each binary is undeployed before its staged file is deleted; a failed delete
                    // is logged and the loop goes on.
                    deploymentHelper.undeployBinary(file.toFile(), entry.getKey());
					try {
						Files.deleteIfExists(file);
					} catch (IOException e) {
						RTLogger.print(5, "Could not remove file " + file.toAbsolutePath().toString(), e);
					}
                }
            }
            UndeployResponseMsg responseMsg = new UndeployResponseMsg(msg.getSource(), msg.getOperationId());
            responseMsg.setCode(0);
            messageSender.sendMessage(responseMsg);
        } catch (Throwable e) {
            UndeployResponseMsg responseMsg = new UndeployResponseMsg(msg.getSource(), msg.getOperationId());
            responseMsg.setCode(1);
            responseMsg.setMessage(e.getMessage());
            messageSender.sendMessage(responseMsg);
        } finally {
            deploymentHelper.finishDeployment();
        }
    }

    private void deployPolicy(Path policyFile) {

        // Starts empty so the failure message still has a value if the path has no file name.
        String fileName = "";
        try {
            fileName = policyFile.getFileName().toString();
            Path targetPolicyFile = policiesFolder.resolve(fileName);
            // REPLACE_EXISTING overwrites an older policy of the same name before the repository
            // reloads it from its new place.
            Files.move(policyFile, targetPolicyFile, StandardCopyOption.REPLACE_EXISTING);
            policyRepository.updatePolicy(targetPolicyFile.toFile());
        } catch (Throwable e) {
            agentEngine.sendInternalMessageDupl("Deployment of policy " + fileName + " failed. " + e.getMessage(), 4, "DEPLOY",
                    fileName);
        }
    }

    /**
     * Keeps the text after whichever separator comes last, slash or backslash: a/b\c.jar gives
     * c.jar, and a name with no separator is returned whole.
     */
    private String getFileNameOnly(String fileName) {

        final int lastIndexSlash = fileName.lastIndexOf('/');
        final int lastIndexBackslash = fileName.lastIndexOf('\\');
        int lastIndex = 0;
        if (lastIndexSlash >= 0 || lastIndexBackslash >= 0) {
            // skip the separator itself
            lastIndex = Math.max(lastIndexSlash, lastIndexBackslash) + 1;
        }
        return fileName.substring(lastIndex);
    }

    private void waitUntilDeploymentIsPossible() {
        long start = System.currentTimeMillis();
        // Polls every 10 ms with no upper bound, so the caller waits until startDeployment grants
        // the lock; interrupts are swallowed and the loop continues.
        while(!deploymentHelper.startDeployment()) {
            try {
                Thread.sleep(10);
            } catch (Throwable e) {
            }
        }
        long deltaWait = System.currentTimeMillis() - start;
        if (deltaWait > 100) {
            RTLogger.print(5, "- wait time deployment processing (ms):" + deltaWait);
        }
    }

    private void updateAgent(String fileName) {
        // The new jar is moved to a .tmp name in the working directory, leaving the running jar
        // untouched.
        String jarFileName = BM.PRODUCT_lowercase + "_agent.jar.tmp";
        Path agentFile = deployFolder.resolve(fileName);
        Path targetFile = Paths.get(jarFileName);
        try {
            Files.move(agentFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            // If the move or the restart throws, both the staged file and the moved file are
            // deleted and the upgrade is reported as ignored, so the request does not fail.
            agentEngine.restart();

            if (SystemUtils.OS == 1) {
                RTLogger.print(1, "(3)Agent exit.");
                System.exit(0);
            }
        } catch (Throwable t) {
            try {

                try {
                    Files.deleteIfExists(agentFile);
                } catch (IOException e) {
                    RTLogger.print(3, "Could not remove file " + agentFile, e);
                }

                try {
                    Files.deleteIfExists(targetFile);
                } catch (IOException e) {
                    RTLogger.print(3, "Could not remove file " + targetFile, e);
                }

                RTLogger.print(2, "Ignored upgrade Agent. The jar file was not transferred correctly.");
                agentEngine.sendInternalMessageDupl("Ignored upgrade Agent. The jar file was not transferred correctly.",
                        2, "RESTART", "AGENT");
            } catch (Exception e) {
            }
        }
    }

}
