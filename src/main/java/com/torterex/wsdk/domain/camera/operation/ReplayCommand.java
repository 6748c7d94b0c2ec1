/*
 * Decorator that resends the wrapped command through whichever sender executes it, until it
 * succeeds or the attempt limit is reached, with an exponential back-off between tries. All three
 * transport-specific execute methods funnel into one generic retry loop. The wrapped command's key
 * is reported unchanged.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrap another decorator and handle the replay logic:
 * count the number of times to retry and back off at time increments until the
 * command can successfully go through
 */

public class ReplayCommand<T> extends CameraCommandDecorator<T> {
    private final AtomicInteger mAttempts = new AtomicInteger(0);
    private final int mMaxAttempts;

    public ReplayCommand(ICameraCommand<T> command, int maxAtempts) {
        super(command);
        mMaxAttempts = maxAtempts;
    }



    @Override
    public String getCommandKey() {
        return mCommand.getCommandKey();
    }

    @Override
    public CameraCommandResult<T> execute(GpControlHttpCommandSender sender) {
        return retryHelper(sender);
    }

    @Override
    public CameraCommandResult<T> execute(LegacyCameraCommandSender sender) {
        return retryHelper(sender);
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        return retryHelper(sender);
    }

    /**
     * Failed attempt n waits 100 * 2^n ms: 200 ms after the first, 400 after the second, 800 after
     * the third, and a wait also follows the final failed try. With a limit of zero or less the
     * loop never runs and FAIL is returned.
     */
    private <U extends ICameraCommandSender> CameraCommandResult<T> retryHelper(U sender) {
        CameraCommandResult<T> result = CameraCommandResult.FAIL;
        int attemptCount = 1;
        while (attemptCount <= mMaxAttempts) {
            result = sender.process(mCommand);
            if (result.isSuccess()) {
                return result;
            }
            try {
                Thread.sleep((1 << attemptCount) * 100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the last failed result without further
                // attempts.
                Thread.currentThread().interrupt();
                return result;
            }
            attemptCount++;
        }
        return result;
    }
}
