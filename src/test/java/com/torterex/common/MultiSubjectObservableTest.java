/*
 * Tests that MultiSubjectObservable calls its registered ICompletable only when no registered task
 * is still outstanding, counting each call in mFired.
 */
package com.torterex.common;

import static org.junit.Assert.assertEquals;

import com.torterex.common.contract.ICompletable;

import org.junit.Test;

public class MultiSubjectObservableTest {

    private int mFired;

    private MultiSubjectObservable newGate() {
        MultiSubjectObservable gate = new MultiSubjectObservable(false);
        gate.register(new ICompletable() {
            @Override
            public void onComplete() {
                // Each test gets a fresh instance, so this count starts at zero.
                mFired++;
            }
        });
        return gate;
    }

    @Test
    public void firesOnlyWhenTheLastOutstandingTaskCompletes() {
        MultiSubjectObservable gate = newGate();
        gate.registerTask("resumed");
        gate.registerTask("camera_on");

        gate.taskCompleted("resumed");
        assertEquals(0, mFired);
        gate.taskCompleted("camera_on");
        assertEquals(1, mFired);

        // Re-registering closes the gate again until that task completes once more.
        gate.registerTask("resumed");
        // camera_on was already completed, so completing it again does not reopen or fire the
        // gate.
        gate.taskCompleted("camera_on");
        assertEquals(1, mFired);
        gate.taskCompleted("resumed");
        assertEquals(2, mFired);
    }

    @Test
    public void completingATaskThatIsNotOutstandingFiresNothing() {
        MultiSubjectObservable gate = newGate();
        // Completing an unknown task fires nothing, even though no task is outstanding at that
        // point.
        gate.taskCompleted("never_registered");
        gate.registerTask("resumed");
        gate.taskCompleted("resumed");
        // A second completion of a finished task adds no call, leaving the count at 1.
        gate.taskCompleted("resumed");
        assertEquals(1, mFired);
    }
}
