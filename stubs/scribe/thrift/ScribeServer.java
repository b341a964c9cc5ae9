// A stand-in for a scribe server: prints each entry it is sent.
package scribe.thrift;

import java.io.PrintStream;
import java.util.List;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

public class ScribeServer implements zscribe.Iface {

    private final PrintStream out;

    public ScribeServer(PrintStream out) {
        this.out = out;
    }

    @Override
    public ResultCode Log(List<LogEntry> messages) {
        for (LogEntry entry : messages) {
            out.println(entry.getCategory() + ": " + entry.getMessage());
        }
        // Every batch gets OK here. A real scribe server can also answer TRY_LATER.
        return ResultCode.OK;
    }

    @Override
    public void Log2(List<LogEntry> messages) {
        Log(messages);
    }

    public static TThreadPoolServer create(int port, PrintStream out) throws Exception {
        return new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                .transportFactory(new TFramedTransport.Factory())
                .processor(new zscribe.Processor<ScribeServer>(new ScribeServer(out))));
    }

    public static void main(String[] args) throws Exception {
        create(Integer.parseInt(args[0]), System.out).serve();
    }

}
