// Stand-in for pt.ipb.agentapi.snmp.SnmpProperties of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi.snmp;

/** Settings of the SNMP engine: communities, UDP port and protocol version (1 = SNMPv1, 2 = SNMPv2c). */
public class SnmpProperties {

	private String community;
	private String writeCommunity;
	private int port;
	private int version;

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getWriteCommunity() {
		return writeCommunity;
	}

	public void setWriteCommunity(String writeCommunity) {
		this.writeCommunity = writeCommunity;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
