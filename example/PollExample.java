import com.calvodex.itom.statuspoll.OpManagerPingHandler;
import com.calvodex.itom.statuspoll.TCPPollHandler;

/**
 * Pings, traces and checks a TCP port for each host named on the command line.
 * Run from the repository root after the build, so conf/OpManager/Ping.properties is found:
 *   java -cp target/classes example/PollExample.java PORT HOST...
 */
public class PollExample {
    public static void main(String[] args) {
        // The port comes first and every later argument is a host; a missing or non-numeric port
        // throws before anything is polled.
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String host = args[i];
            System.out.println("ping " + host + " : " + OpManagerPingHandler.getExecPingProps(host));
            // The second argument becomes traceroute's -m hop limit.
            System.out.println("traceroute " + host + " : " + OpManagerPingHandler.traceRoute(host, "5", "30"));
            System.out.println("tcp " + host + ":" + port + " : " + new TCPPollHandler().checkSocket(host, port));
        }
    }
}
