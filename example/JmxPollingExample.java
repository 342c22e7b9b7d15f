import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingClient;
import com.ca.apm.agent.jmxclient.api.JmxPollingClientFactory;

import java.util.Map;

/**
 * Does the agent extension's part: polls the JMX server at host and port (0 for this JVM), prints the metrics that the
 * agent stand-in holds after each polling interval for a few rounds, then closes the client.
 */
public class JmxPollingExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int rounds = args.length > 2 ? Integer.parseInt(args[2]) : 3;

		JmxNodeInfo node = new JmxNodeInfo(host, port);
		JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
		client.startPolling(node);
		for (int round = 1; round <= rounds; round++) {
			Thread.sleep(Configuration.getPollingIntervalMillis(node));
			Map<String, Object> metrics = Configuration.getAccumulatorFactory().harvest();
			System.out.println("== round " + round + ": " + metrics.size() + " metrics");
			for (Map.Entry<String, Object> metric : metrics.entrySet()) {
				System.out.println(metric.getKey() + " = " + metric.getValue());
			}
		}
		client.close();
	}
}
