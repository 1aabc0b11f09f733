/*
 * Holds one discovered module in final fields; ip is the address the answer came from, while the
 * other fields are parsed from the answer's text.
 */
package cysanix.example.eth1610;

/**
 * One module's answer to the discovery broadcast: the address it answered from, and the host
 * name, TCP port and MAC address that its answer carried.
 */
public class ScanResult
{
    public final String ip;
    public final String host_name;
    public final int tcp_port;
    public final String mac_address;

    public ScanResult(String ip, String host_name, int tcp_port, String mac_address)
    {
        this.ip = ip;
        this.host_name = host_name;
        this.tcp_port = tcp_port;
        this.mac_address = mac_address;
    }
}
