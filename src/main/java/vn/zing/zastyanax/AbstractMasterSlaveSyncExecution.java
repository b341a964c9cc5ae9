/*
 * Base for Astyanax executions that run synchronously: executeAsync calls execute on the caller's
 * thread and wraps its result in an already completed future.
 */
package vn.zing.zastyanax;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public abstract class AbstractMasterSlaveSyncExecution<R> implements Execution<R> {

    @Override
    public ListenableFuture<OperationResult<R>> executeAsync() throws ConnectionException {
        // Any ConnectionException from execute is thrown straight from executeAsync, not delivered
        // through the future.
        return Futures.immediateFuture(execute());
    }

}
