/*
 * Stand-in for the monitoring platform's SNMP utility (the platform is not part of this project), on snmp4j: a session
 * to one agent for the context's version and credentials (the keys that TraceOrgSnmpUtilHelper reads; retries from
 * metric-collect-attempt, default 2, and timeout in ms from metric-collect-timeout, default 2000), bindings of
 * integer, string, IP address and time-tick values, one SET request for a list of bindings, and a GET of one value.
 */
package com.belbera.traceorg.snmputil;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

public class TraceOrgSNMPUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSNMPUtil.class, "SNMP Util");

    private final HashMap<String, Object> m_pluginContext;

    private final String m_host;

    private final int m_port;

    private Snmp m_snmp;

    private Target<Address> m_target;

    public TraceOrgSNMPUtil(HashMap<String, Object> pluginContext, String host, int port)
    {
        m_pluginContext = pluginContext;

        m_host = host;

        m_port = port;
    }

    /* Opens the session; false when the context has no usable version or credentials, or the host is unknown. */
    public boolean init()
    {
        try
        {
            TraceOrgSDKConstants.Version version = TraceOrgSnmpUtilHelper.getVersion(m_pluginContext);

            if (version == null || m_host == null)
            {
                return false;
            }

            int retries = m_pluginContext.get("metric-collect-attempt") == null ? 2 : TraceOrgSDKUtil.getIntegerValue(m_pluginContext.get("metric-collect-attempt"));

            int timeout = m_pluginContext.get("metric-collect-timeout") == null ? 2000 : TraceOrgSDKUtil.getIntegerValue(m_pluginContext.get("metric-collect-timeout"));

            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();

            dispatcher.addMessageProcessingModel(new MPv1());

            dispatcher.addMessageProcessingModel(new MPv2c());

            USM usm = null;

            if (version == TraceOrgSDKConstants.Version.v3)
            {
                if (!TraceOrgSDKUtil.isMapValueNotBlank(m_pluginContext, "user-name"))
                {
                    return false;
                }

                // snmp4j's defaults leave out MD5, SHA-1, DES and 3DES, which devices still use
                SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();

                protocols.addAuthenticationProtocol(new AuthMD5());

                protocols.addAuthenticationProtocol(new AuthSHA());

                protocols.addPrivacyProtocol(new PrivDES());

                protocols.addPrivacyProtocol(new Priv3DES());

                usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);

                usm.setEngineDiscoveryEnabled(true);

                dispatcher.addMessageProcessingModel(new MPv3(usm));
            }
            else if (m_pluginContext.get("community") == null)
            {
                return false;
            }

            Target<Address> target = usm != null ? TraceOrgSnmpUtilHelper.buildUserTarget(usm, m_pluginContext, retries, timeout)
                    : castTarget(TraceOrgSnmpUtilHelper.buildSNMPTargetV1V2(m_pluginContext, (short) retries, timeout));

            target.setAddress(new UdpAddress(InetAddress.getByName(m_host), m_port));

            m_snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());

            m_snmp.listen();

            m_target = target;

            return true;
        }
        catch (Exception exception)
        {
            _logger.error(exception);

            destroy();

            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Target<Address> castTarget(Target<?> target)
    {
        return (Target<Address>) target;
    }

    public void destroy()
    {
        try
        {
            if (m_snmp != null)
            {
                m_snmp.close();
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }
        finally
        {
            m_snmp = null;
        }
    }

    public VariableBinding setIntVariable(OID oid, int value)
    {
        return new VariableBinding(oid, new Integer32(value));
    }

    public VariableBinding setStringVariable(OID oid, String value)
    {
        return new VariableBinding(oid, new OctetString(value));
    }

    public VariableBinding setIPVariable(OID oid, String ip)
    {
        return new VariableBinding(oid, new IpAddress(ip));
    }

    public VariableBinding setTimeTickVariable(OID oid, long ticks)
    {
        return new VariableBinding(oid, new TimeTicks(ticks));
    }

    private PDU createPDU(int type, List<VariableBinding> bindings)
    {
        PDU pdu = m_target.getVersion() == SnmpConstants.version3 ? new ScopedPDU() : new PDU();

        pdu.setType(type);

        pdu.addAll(bindings);

        return pdu;
    }

    private PDU request(int type, List<VariableBinding> bindings) throws Exception
    {
        if (m_snmp == null)
        {
            throw new IllegalStateException("SNMP session is not open");
        }

        ResponseEvent<Address> event = m_snmp.send(createPDU(type, bindings), m_target);

        return event == null ? null : event.getResponse();
    }

    /* Sends one SET with the bindings in order: "success", or the agent's error or the timeout as text. */
    public String setOIDList(List<VariableBinding> bindings)
    {
        try
        {
            PDU response = request(PDU.SET, bindings);

            if (response == null)
            {
                return "Request timed out";
            }

            if (response.getErrorStatus() != PDU.noError)
            {
                return response.getErrorStatusText() + " (index " + response.getErrorIndex() + ")";
            }

            return "success";
        }
        catch (Exception exception)
        {
            _logger.error(exception);

            return exception.getMessage();
        }
    }

    public String setOIDValueAsInt(String oid, int value)
    {
        return setOIDList(List.of(setIntVariable(new OID(oid), value)));
    }

    /* GETs one value: the agent's value, or null on timeout, error or no such object. */
    public Variable getRemotePeerAddress(OID oid)
    {
        try
        {
            PDU response = request(PDU.GET, List.of(new VariableBinding(oid)));

            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0)
            {
                return null;
            }

            Variable variable = response.get(0).getVariable();

            return variable == null || variable.isException() ? null : variable;
        }
        catch (Exception exception)
        {
            _logger.error(exception);

            return null;
        }
    }
}
