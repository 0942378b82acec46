/*
 * Stand-in for the monitoring platform's SNMP target helper (the platform is not part of this project), on snmp4j:
 * the v1/v2c community target and the v3 user target (registering the USM user) built from a plug-in context's keys
 * version, community, user-name, security-level (1 noAuthNoPriv, 2 authNoPriv, 3 authPriv), auth-protocol (MD5, SHA,
 * SHA224, SHA256, SHA384, SHA512; SHA when absent), auth-password, privacy-protocol (DES, 3DES, AES or AES128, AES192,
 * AES256; AES128 when absent) and private-password. The address is set by the caller.
 */
package com.belbera.traceorg.snmputil;

import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import java.util.HashMap;
import java.util.Locale;

public final class TraceOrgSnmpUtilHelper
{
    private TraceOrgSnmpUtilHelper()
    {
    }

    public static Target<?> buildSNMPTargetV3ForTrap(Snmp snmp, HashMap<String, Object> pluginContext, short retries, int timeout)
    {
        USM usm = snmp.getUSM();

        if (usm == null)
        {
            usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
        }

        return buildUserTarget(usm, pluginContext, retries, timeout);
    }

    public static Target<?> buildSNMPTargetV1V2(HashMap<String, Object> pluginContext, short retries, int timeout)
    {
        CommunityTarget<Address> target = new CommunityTarget<>();

        target.setCommunity(new OctetString(TraceOrgSDKUtil.getStringValue(pluginContext.get("community"))));

        target.setVersion(getVersion(pluginContext) == TraceOrgSDKConstants.Version.v1 ? SnmpConstants.version1 : SnmpConstants.version2c);

        target.setRetries(retries);

        target.setTimeout(timeout);

        return target;
    }

    static TraceOrgSDKConstants.Version getVersion(HashMap<String, Object> pluginContext)
    {
        Object version = pluginContext.get("version");

        return version == null ? null : TraceOrgSDKConstants.Version.valueOf(version.toString().trim());
    }

    /* Registers the context's user (for any engine ID: snmp4j localizes the keys on demand) and returns its target. */
    static UserTarget<Address> buildUserTarget(USM usm, HashMap<String, Object> pluginContext, int retries, long timeout)
    {
        OctetString userName = new OctetString(TraceOrgSDKUtil.getStringValue(pluginContext.get("user-name")).trim());

        int securityLevel = pluginContext.get("security-level") == null ? SecurityLevel.NOAUTH_NOPRIV : TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level"));

        if (securityLevel < SecurityLevel.NOAUTH_NOPRIV || securityLevel > SecurityLevel.AUTH_PRIV)
        {
            throw new IllegalArgumentException("unknown security level " + securityLevel);
        }

        OID authProtocol = null;

        OctetString authPassword = null;

        OID privacyProtocol = null;

        OctetString privacyPassword = null;

        if (securityLevel >= SecurityLevel.AUTH_NOPRIV)
        {
            authProtocol = getAuthProtocol(TraceOrgSDKUtil.getStringValue(pluginContext.get("auth-protocol")));

            authPassword = new OctetString(TraceOrgSDKUtil.getStringValue(pluginContext.get("auth-password")));
        }

        if (securityLevel == SecurityLevel.AUTH_PRIV)
        {
            privacyProtocol = getPrivacyProtocol(TraceOrgSDKUtil.getStringValue(pluginContext.get("privacy-protocol")));

            privacyPassword = new OctetString(TraceOrgSDKUtil.getStringValue(pluginContext.get("private-password")));
        }

        usm.addUser(userName, new UsmUser(userName, authProtocol, authPassword, privacyProtocol, privacyPassword));

        UserTarget<Address> target = new UserTarget<>();

        target.setSecurityName(userName);

        target.setSecurityLevel(securityLevel);

        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);

        target.setVersion(SnmpConstants.version3);

        target.setRetries(retries);

        target.setTimeout(timeout);

        return target;
    }

    private static String normalize(String name)
    {
        return name == null ? "" : name.trim().toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    private static OID getAuthProtocol(String name)
    {
        switch (normalize(name))
        {
            case "MD5":
                return AuthMD5.ID;

            case "":
            case "SHA":
            case "SHA1":
                return AuthSHA.ID;

            case "SHA224":
                return AuthHMAC128SHA224.ID;

            case "SHA256":
                return AuthHMAC192SHA256.ID;

            case "SHA384":
                return AuthHMAC256SHA384.ID;

            case "SHA512":
                return AuthHMAC384SHA512.ID;

            default:
                throw new IllegalArgumentException("unknown authentication protocol " + name);
        }
    }

    private static OID getPrivacyProtocol(String name)
    {
        switch (normalize(name))
        {
            case "DES":
                return PrivDES.ID;

            case "3DES":
            case "DES3":
                return Priv3DES.ID;

            case "":
            case "AES":
            case "AES128":
                return PrivAES128.ID;

            case "AES192":
                return PrivAES192.ID;

            case "AES256":
                return PrivAES256.ID;

            default:
                throw new IllegalArgumentException("unknown privacy protocol " + name);
        }
    }
}
