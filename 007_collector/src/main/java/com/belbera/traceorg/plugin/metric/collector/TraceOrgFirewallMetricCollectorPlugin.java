/*
 * Supplies the firewall metric plugin by handing init, discover, collect, parse and getData to one
 * shared SNMP collector. The test methods return canned answers instead of polling a device.
 * testDiscover builds a single node string from the configured host. testCollect builds a map of
 * system metrics plus a list of fifteen simulated interfaces, with random CPU, memory, RTT and
 * traffic figures. In the interface maps, derived values such as utilization and packet loss are
 * computed from figures already stored in the same map, so the order of the puts matters.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TraceOrgFirewallMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    /**
     * Static, so every instance of this plugin shares one SNMP collector, along with whatever
     * state init leaves in it.
     */
    private static final TraceOrgSNMPMetricCollectorPlugin m_snmpMetricCollector = new TraceOrgSNMPMetricCollectorPlugin();

    /**
     * Each of the delegating methods below passes the caller's context through unchanged and
     * returns the SNMP collector's result as is.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {
        m_snmpMetricCollector.init(context);
    }

    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        return m_snmpMetricCollector.discover(context);
    }

    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        return m_snmpMetricCollector.collect(context);
    }

    /**
     * Does nothing, and the call is not forwarded to the shared SNMP collector.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        return m_snmpMetricCollector.parse(context);
    }

    @Override
    public HashMap<String, Object> getData() throws Exception {
        return m_snmpMetricCollector.getData();
    }

    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        // Expects context to hold a "plugin-context" map carrying a "host" entry.
        var pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
        var host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
        // Both a short "Status" of 1 and a string "status" of "success" are set, so readers of
        // either key see a successful test.
        result.put("Status", (short) 1);
        result.put("status", "success");
        var nodes = new ArrayList<String>();
        // Exactly one node is returned, formatted as "host:<resolveHost result>,ip:<resolveIp
        // result>", built from the same host value.
        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
        result.put("result", nodes);
        return result;
    }

    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metricDetails = new HashMap<>();
        // A new unseeded Random is created on each call, so repeated test collections return
        // different figures.
        Random random = new Random();
        // The uptime, location, name, OID and description entries are fixed; only the entries that
        // follow vary.
        metricDetails.put("Uptime (Seconds)", 86400);
        metricDetails.put("Uptime", "1 day 0 hour 0 minute");
        metricDetails.put("System Location", "Example-Site");
        metricDetails.put("System Name", "DEMO_PTR_001");
        metricDetails.put("System OID", ".1.3.6.1.4.1.11.2.3.9.1");
        metricDetails.put("System Description", "HP ETHERNET MULTI-ENVIRONMENT");
        // CPU falls in 0 to 79, and memory in 50 to 54 because nextInt(5) yields 0 to 4 before 50
        // is added.
        metricDetails.put("CPU (%)", random.nextInt(80));
        metricDetails.put("Memory (%)", random.nextInt(5) + 50);
        // nextInt(50) is below 3 only for 0, 1 or 2, so RTT is nonzero with probability 3 in 50,
        // and even then it can be 0.
        if(3 > random.nextInt(50)) {
            metricDetails.put("RTT (ms)", random.nextInt(20));
        }else {
            metricDetails.put("RTT (ms)", 0);
        }
        if(3 > random.nextInt(50)) {
            metricDetails.put("Packet Lost (%)", random.nextInt(20));
        }else {
            metricDetails.put("Packet Lost (%)", 0);
        }
        metricDetails.put("64 Bit Counter","no");
        metricDetails.put("Interfaces", testGetInterFaces(random));
        return metricDetails;
    }

    // Builds simulated interface metrics; traffic values are only generated for interfaces that are up.
    private List<HashMap<String, Object>> testGetInterFaces(Random random) {
        List<HashMap<String, Object>> interfaceDetail = new ArrayList<>();
        // These arrays are parallel: entry i of each describes the same interface. The loop runs
        // to indexs.length, so every array must keep the same length of fifteen.
        String[] indexs = new String[]{"1","5","6","2","9","15","11","14","7","8","13","12","10","3","4"};
        String[] types = new String[]{"ethernetCsmacd","ethernetCsmacd","ethernetCsmacd","ethernetCsmacd","ethernetCsmacd","bridge","bridge","bridge","ethernetCsmacd","ethernetCsmacd","ethernetCsmacd","ethernetCsmacd","tunnel","ethernetCsmacd","ethernetCsmacd"};
        String[] adminStatus = new String[]{"up","up","up","up","down","up","up","up","down","down","down","up","up","up","up"};
        String[] operationalStatus = new String[]{"down","down","down","down","down","up","up","up","down","down","down","down","up","up","up"};
        String[] interfaces = new String[]{"dmz","ha1","ha2","mgmt","modem","corp-DMZ","corp-LAN","corp-WiFi","npu0_vlink0","npu0_vlink1","port15","port16","ssl.root","wan1","wan2"};
        String[] addresses = new String[]{"90:6c:ac:e6:1e:7e","90:6c:ac:e6:1e:82","90:6c:ac:e6:1e:83","90:6c:ac:e6:1e:7f","0:0:0:0:0:0","2:6c:ac:e6:1e:94","2:6c:ac:e6:1e:95","90:6c:ac:e6:1e:92","90:6c:ac:e6:1e:93","90:6c:ac:e6:1e:80","90:6c:ac:e6:1e:81","","","",""};
        String[] ips = new String[]{"","","","192.168.0.99","","","","192.168.3.1","","203.0.113.10","203.0.113.11","172.16.10.1","192.168.1.1","192.168.2.1",""};

        long  value,calculatedValue,inTraffic,outTraffic,interfaceUtilization,inPackets,outPackets;
        for(int i = 0;i<indexs.length; i++) {
            HashMap<String, Object> metric = new HashMap<>();
            metric.put("Interface",interfaces[i]);
            metric.put("Interface Index",indexs[i]);
            metric.put("Interface Alias","");
            metric.put("Interface Description","");
            metric.put("Interface Type",types[i]);
            metric.put("Interface Operational Status", operationalStatus[i]);
            metric.put("Interface Address",addresses[i]);
            metric.put("Interface Admin Status",adminStatus[i]);
            metric.put("Interface Speed (Mbps)",10);
            // Only interfaces whose operational status is "up" get random figures. The rest take
            // the zeroed branch whatever their admin status.
            if(operationalStatus[i] == "up") {
                inTraffic = random.nextInt(50)*1024;
                outTraffic =  random.nextInt(50)*1024;
                metric.put("Interface IN Traffic (bps)",inTraffic);
                metric.put("Interface OUT Traffic (bps)",outTraffic);
                metric.put("Interface Traffic (bps)",inTraffic + outTraffic);

                // The speed is read back from the map, so its put must stay before this line: 10
                // Mbps becomes 10,000,000 bps.
                value = TraceOrgSDKUtil.getLongValue(metric.get("Interface Speed (Mbps)"));
                value = value * 1000000;
                // Integer percentage of traffic over link speed. For example, 40*1024 = 40960 bps
                // gives 40960*100/10,000,000 = 0 after integer division.
                metric.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Traffic (bps)")) * 100) / value));
                metric.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Traffic (bps)")) * 100) / value));
                // Overall utilization is the integer mean of the IN and OUT percentages, so 3 and
                // 4 give 3.
                interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Utilization (%)")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Utilization (%)"))) / 2);
                metric.put("Interface Utilization (%)", interfaceUtilization);

                // The traffic variables are reused for volume and byte counts, each drawn from its
                // own range in steps of 1024.
                inTraffic =  random.nextInt(100000)*1024;
                outTraffic =  random.nextInt(100000)*1024;
                metric.put("Interface IN Traffic Volume (Bytes)",inTraffic);
                metric.put("Interface OUT Traffic Volume (Bytes)", outTraffic);
                metric.put("Interface Traffic Volume (Bytes)", inTraffic + outTraffic);

                inPackets = random.nextInt(10000000);
                outPackets =  random.nextInt(10000000);
                metric.put("Interface OUT Packets",outPackets);
                metric.put("Interface IN Packets",inPackets);
                metric.put("Interface Packets",inPackets + outPackets);

                inTraffic =  random.nextInt(700)*1024;
                outTraffic =  random.nextInt(800)*1024;
                metric.put("Interface IN Traffic (Bytes)",inTraffic);
                metric.put("Interface OUT Traffic (Bytes)", outTraffic);
                metric.put("Interface Traffic (Bytes)", inTraffic + outTraffic);

                // Discards are usually below 1000 and, with a 3 in 50 chance, below 70000. Errors
                // are 0 unless the same 3 in 50 draw hits.
                if(3 > random.nextInt(50)) {
                    metric.put("Interface Packet Discards",random.nextInt(70000));
                }else {
                    metric.put("Interface Packet Discards",random.nextInt(1000));
                }
                if(3 > random.nextInt(50)) {
                    metric.put("Interface Packet Errors",random.nextInt(1000));
                }else {
                    metric.put("Interface Packet Errors",0);
                }
            }else {
                // Zeroing every counter lets the shared packet loss step below run for down
                // interfaces without a missing key.
                metric.put("Interface IN Traffic (bps)",0);
                metric.put("Interface OUT Traffic (bps)", 0);
                metric.put("Interface Traffic (bps)",0);
                metric.put("Interface IN Utilization (%)",0);
                metric.put("Interface OUT Utilization (%)", 0);
                metric.put("Interface Utilization (%)",0);
                metric.put("Interface IN Traffic Volume (Bytes)",0);
                metric.put("Interface OUT Traffic Volume (Bytes)", 0);
                metric.put("Interface Traffic Volume (Bytes)",0);
                metric.put("Interface OUT Packets",0);
                metric.put("Interface IN Packets",0);
                metric.put("Interface Packets",0);
                metric.put("Interface IN Traffic (Bytes)",0);
                metric.put("Interface OUT Traffic (Bytes)",0);
                metric.put("Interface Traffic (Bytes)", 0);
                metric.put("Interface Packet Discards",0);
                metric.put("Interface Packet Errors",0);
            }

            // Packet loss compares discards plus errors with all packets. For example, 500
            // discards, 0 errors and 1,000,000 packets give 50000/1000000 = 0 percent.
            calculatedValue = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Discards")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Errors"));
            value = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Packets")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Packets"));
            // The value > 0 test avoids division by zero for down interfaces, whose packet totals
            // are 0.
            if (value > 0 && calculatedValue > 0) {
                metric.put("Interface Packet Lost (%)",TraceOrgSDKUtil.convertToLongValue((calculatedValue * 100) / value));
            } else {
                metric.put("Interface Packet Lost (%)",0);
            }
            // The IP address is taken from the parallel ips array. Empty strings stand for
            // interfaces with no address, and the last change value is the same fixed string for
            // every interface.
            metric.put("Interface IP Address",ips[i]);
            metric.put("Interface Last Change","0:0:00:00.00");

            interfaceDetail.add(metric);
        }
        return interfaceDetail;
    }
}
