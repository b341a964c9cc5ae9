/*
 * Adapts one Thrift client call to the Astyanax Operation interface. Subclasses put the call in
 * internalExecute, and execute sorts its failures into Astyanax exception types so that the
 * connection pool can tell a broken transport from a failed request. The operation carries no row
 * key, keyspace or pinned host.
 */
package vn.zing.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionContext;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.exceptions.BadRequestException;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.TransportException;

import java.nio.ByteBuffer;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransportException;

public abstract class AbstractOperationImpl<R> implements Operation<TServiceClient, R> {

    protected abstract R internalExecute(TServiceClient client) throws Exception;

    @Override
    public R execute(TServiceClient client, ConnectionContext context) throws ConnectionException {
        try {
            return internalExecute(client);
        }
        catch (TTransportException e) {
            throw new TransportException(e);
        }
        catch (Exception e) {
            // Every other failure, including Thrift application errors raised by the server,
            // becomes a BadRequestException.
            throw new BadRequestException(e);
        }
    }

    @Override
    public ByteBuffer getRowKey() {
        // A null here, as in the next two methods, gives the pool no routing hint for this
        // operation.
        return null;
    }

    @Override
    public String getKeyspace() {
        return null;
    }

    @Override
    public Host getPinnedHost() {
        return null;
    }

}
