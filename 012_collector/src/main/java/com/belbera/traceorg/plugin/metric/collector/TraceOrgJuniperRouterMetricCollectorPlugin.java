/*
 * Adapts a router metric collector to the Python metric collector plugin interface by forwarding
 * init, discover, collect, parse, getData, testDiscover and testCollect to one SNMP collector held
 * in a static field. Because that field is static, all instances of this class share the same SNMP
 * collector and any state it keeps between calls. destroy does nothing, so the shared collector is
 * never shut down from here. A private helper builds three sample interface records whose traffic,
 * packet and utilization figures are random and derived from one another.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class TraceOrgJuniperRouterMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin
{
    /**
     * Created once at class load and shared by every instance, so an init on one instance
     * configures the collector that the others use.
     */
    private static final TraceOrgSNMPMetricCollectorPlugin m_snmpMetricCollector = new TraceOrgSNMPMetricCollectorPlugin();

    /**
     * Forwarded unchanged; here and in the other forwarding methods, results and exceptions come
     * straight from the SNMP collector.
     */
    @Override
    public void init(HashMap<String, Object> p_config) throws Exception
    {
        m_snmpMetricCollector.init(p_config);
    }

    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> p_config) throws Exception
    {
        return m_snmpMetricCollector.discover(p_config);
    }

    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> p_config) throws Exception
    {
        return m_snmpMetricCollector.collect(p_config);
    }


    /**
     * Left empty so that the shared SNMP collector stays usable by other instances.
     */
    @Override
    public void destroy(HashMap<String, Object> p_config) throws Exception
    {

    }

    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> p_config) throws Exception
    {
        return m_snmpMetricCollector.parse(p_config);
    }

    @Override
    public HashMap<String, Object> getData() throws Exception
    {
        return m_snmpMetricCollector.getData();
    }

    /**
     * Declares no checked exception, which compiles only because the delegate's testDiscover and
     * testCollect declare none either.
     */
    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> p_config)
    {
        return m_snmpMetricCollector.testDiscover(p_config);
    }

    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> p_config)
    {
        return m_snmpMetricCollector.testCollect(p_config);
    }

    // Builds sample interface metrics filled with random values
    private List<HashMap<String, Object>> testGetInterFaces(Random random)
    {
        // A new list is built on each call and holds one map per entry in l_indexs.
        List<HashMap<String, Object>> l_interfaceDetail = new ArrayList<>();

        // These are parallel arrays read with the same index i, so each must be at least as long
        // as l_indexs or the loop throws ArrayIndexOutOfBoundsException.
        String[] l_indexs={"1","2","3"};
        String[] l_type={"softwareLoopback","ethernetCsmacd","ethernetCsmacd"};
        String[] l_status={"up","up","up"};
        String[] l_interfaces={"LOOPBACK","NetDrvr","uAP_drvr"};
        String[] l_address={"f0:92:1c:64:f7:6e","c:84:dc:82:10:eb",""};
        String[] l_lastChange={"01 minutes 59 seconds","01 minutes 59 seconds","01 minutes 59 seconds"};
        String[] l_ip={"127.0.0.1","192.168.1.35","192.168.223.1"};

        for(int i = 0 ; i < l_indexs.length ; i++)
        {
            HashMap<String, Object> l_interfaceDetails = new HashMap<>();

            l_interfaceDetails.put("Interface", l_interfaces[i]);
            l_interfaceDetails.put("Interface Index", l_indexs[i]);
            l_interfaceDetails.put("Interface Alias", "");
            l_interfaceDetails.put("Interface Description", "");
            l_interfaceDetails.put("Interface Type", l_type[i]);
            l_interfaceDetails.put("Interface Operational Status", l_status[i]);
            l_interfaceDetails.put("Interface Address", l_address[i]);
            l_interfaceDetails.put("Interface Admin Status", l_status[i]);
            // Fixed at 10 Mbps and used below as the denominator for utilization.
            l_interfaceDetails.put("Interface Speed (Mbps)", 10);
            // Traffic, volume and packet keys are added only for up interfaces, so for any other
            // status the packet reads further down find no value.
            if(Objects.equals(l_status[i], "up")) {
                // nextInt(50) * 1024 gives 0 to 50176 in steps of 1024, computed as an int and
                // then widened to long.
                long l_random = random.nextInt(50) * 1024;
                long l_random1 = random.nextInt(50) * 1024;
                l_interfaceDetails.put("Interface IN Traffic (bps)", l_random);
                l_interfaceDetails.put("Interface OUT Traffic (bps)",l_random1);
                l_interfaceDetails.put("Interface Traffic (bps)", l_random + l_random1);
                long l_value = TraceOrgSDKUtil.getLongValue(l_interfaceDetails.get("Interface Speed (Mbps)"));
                // Speed becomes bps (10 * 1000000 = 10000000), and integer division truncates, so
                // the largest IN value gives 50176 * 100 / 10000000 = 0 and utilization is always
                // 0 at this speed.
                l_value *= 1000000L; l_interfaceDetails.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface IN Traffic (bps)")) * 100 / l_value));
                l_interfaceDetails.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface OUT Traffic (bps)")) * 100 / l_value));
                // Averages the IN and OUT percentages with truncation, for example (3 + 4) / 2 =
                // 3.
                long l_interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface IN Utilization (%)")) + TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface OUT Utilization (%)"))) / 2);
                l_interfaceDetails.put("Interface Utilization (%)", l_interfaceUtilization);
                // The largest result, 99999 * 1024 = 102398976, still fits in an int before
                // widening.
                l_random = random.nextInt(100000) * 1024;
                l_random1 = random.nextInt(100000) * 1024;
                l_interfaceDetails.put("Interface IN Traffic Volume (Bytes)", l_random);
                l_interfaceDetails.put("Interface OUT Traffic Volume (Bytes)", l_random1);
                l_interfaceDetails.put("Interface Traffic Volume (Bytes)", l_random + l_random1);
                l_random = random.nextInt(10000000);
                l_random1 = random.nextInt(10000000);
                l_interfaceDetails.put("Interface OUT Packets", l_random1);
                l_interfaceDetails.put("Interface IN Packets", l_random);
                l_interfaceDetails.put("Interface Packets", l_random + l_random1);
                l_random = random.nextInt(700) * 1024;
                l_random1 = random.nextInt(800) * 1024;
                l_interfaceDetails.put("Interface IN Traffic (Bytes)", l_random);
                l_interfaceDetails.put("Interface OUT Traffic (Bytes)", l_random1);
                l_interfaceDetails.put("Interface Traffic (Bytes)", l_random + l_random1);
            }
            // The test is true only for draws 0, 1 or 2, so discards are nonzero (up to 9999)
            // about 3 times in 50 and 0 otherwise; errors below follow the same rule.
            if(3 > random.nextInt(50))
                l_interfaceDetails.put("Interface Packet Discards", random.nextInt(10000));
            else
                l_interfaceDetails.put("Interface Packet Discards", 0);
            if(3 > random.nextInt(50))
                l_interfaceDetails.put("Interface Packet Errors", random.nextInt(10000));
            else
                l_interfaceDetails.put("Interface Packet Errors", 0);

            long l_calculatedValue = TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface Packet Discards")) +TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface Packet Errors"));
            // Total IN plus OUT packets, the denominator for the loss percentage.
            long l_value = TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface OUT Packets")) + TraceOrgSDKUtil.convertToLongValue(l_interfaceDetails.get("Interface IN Packets"));

            // Avoids dividing by zero when there are no packets; for example, 500 discards and
            // errors over 10000 packets gives 500 * 100 / 10000 = 5.
            if(l_value > 0) {
                l_interfaceDetails.put("Interface Packet Lost (%)", TraceOrgSDKUtil.convertToLongValue(l_calculatedValue * 100 / l_value));
            }
            else
            {
                l_interfaceDetails.put("Interface Packet Lost (%)", 0);
            }

            l_interfaceDetails.put("Interface IP Address", l_ip[i]);
            l_interfaceDetails.put("Interface Last Change", l_lastChange[i]);
            l_interfaceDetail.add(l_interfaceDetails);
        }
        return l_interfaceDetail;
    }

}
