/*
 * Stand-in for the monitoring platform's SDK utility class (the platform is not part of this project):
 * value conversion, JSON (flexjson), host resolving, time formatting, GeoIP look-up (Debian's geoip-database
 * through the GeoIP reader) and mail (angus-mail).
 */
package com.belbera.traceorg.sdk.util;

import com.maxmind.geoip.Location;
import com.maxmind.geoip.LookupService;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public final class TraceOrgSDKUtil
{
    private static final String GEOIP_DIR = "/usr/share/GeoIP";

    private TraceOrgSDKUtil()
    {
    }

    public static String getStringValue(Object value)
    {
        return value == null ? null : String.valueOf(value);
    }

    private static double toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }

        if (value == null)
        {
            return 0;
        }

        try
        {
            return Double.parseDouble(value.toString().trim());
        }
        catch (NumberFormatException exception)
        {
            return 0;
        }
    }

    public static int getIntegerValue(Object value)
    {
        return (int) getLongValue(value);
    }

    public static long getLongValue(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }

        if (value != null)
        {
            try
            {
                return Long.parseLong(value.toString().trim());
            }
            catch (NumberFormatException ignored)
            {
                // not a plain integer: fall back to the lenient conversion
            }
        }

        return (long) toNumber(value);
    }

    public static long convertToLongValue(Object value)
    {
        return getLongValue(value);
    }

    public static short getShortValue(Object value)
    {
        return (short) getLongValue(value);
    }

    public static float getFloatValue(Object value)
    {
        return (float) toNumber(value);
    }

    public static double getDoubleValue(Object value)
    {
        return toNumber(value);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getMapValue(Object value)
    {
        if (value instanceof HashMap)
        {
            return (HashMap<String, Object>) value;
        }

        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : null;
    }

    public static boolean isMapValueNotNull(HashMap<String, Object> map, String key)
    {
        return map != null && map.get(key) != null;
    }

    public static boolean isMapValueNotBlank(Map<String, ?> map, String key)
    {
        return map != null && map.get(key) != null && !map.get(key).toString().trim().isEmpty();
    }

    public static String resolveIp(String host)
    {
        try
        {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (Exception exception)
        {
            return host;
        }
    }

    public static String resolveHost(String host)
    {
        try
        {
            return InetAddress.getByName(host).getCanonicalHostName();
        }
        catch (Exception exception)
        {
            return host;
        }
    }

    private static String unit(long value, String name)
    {
        return value + " " + name + (value == 1 ? "" : "s");
    }

    public static String formatTime(long seconds)
    {
        return unit(seconds / 86400, "day") + " " + unit(seconds % 86400 / 3600, "hour") + " "
                + unit(seconds % 3600 / 60, "minute") + " " + unit(seconds % 60, "second");
    }

    public static long convertToSeconds(long milliseconds)
    {
        return milliseconds / 1000;
    }

    public static String getJSON(Object value)
    {
        return new JSONSerializer().exclude("*.class").deepSerialize(value);
    }

    public static HashMap<String, Object> deserialize(String json)
    {
        return new JSONDeserializer<HashMap<String, Object>>().deserialize(json, HashMap.class);
    }

    public static HashMap<String, Object> deserialize(Reader reader)
    {
        return new JSONDeserializer<HashMap<String, Object>>().deserialize(reader, HashMap.class);
    }

    public static HashSet<Object> deserializeHashSet(String json)
    {
        return new HashSet<>(new JSONDeserializer<Collection<Object>>().deserialize(json));
    }

    public static TraceOrgGeoIPDetails getGeoIPDetails(String ip) throws Exception
    {
        File city = new File(GEOIP_DIR, "GeoIPCity.dat");

        if (city.exists())
        {
            LookupService service = new LookupService(city);

            try
            {
                Location location = service.getLocation(ip);

                return location == null ? null : new TraceOrgGeoIPDetails(location.city, location.countryName,
                        (double) location.longitude, (double) location.latitude);
            }
            finally
            {
                service.close();
            }
        }

        File country = new File(GEOIP_DIR, "GeoIP.dat");

        if (!country.exists())
        {
            return null;
        }

        LookupService service = new LookupService(country);

        try
        {
            String name = service.getCountry(ip).getName();

            return name == null || "N/A".equals(name) ? null : new TraceOrgGeoIPDetails(null, name, null, null);
        }
        finally
        {
            service.close();
        }
    }

    public static void sendMail(String host, int port, String subject, String message, String senderEmail, String toEmail,
                                String security, String user, String password, int timeout) throws Exception
    {
        Properties properties = new Properties();

        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.connectiontimeout", String.valueOf(timeout * 1000));
        properties.put("mail.smtp.timeout", String.valueOf(timeout * 1000));

        if ("ssl".equalsIgnoreCase(security))
        {
            properties.put("mail.smtp.ssl.enable", "true");
        }
        else if ("tls".equalsIgnoreCase(security))
        {
            properties.put("mail.smtp.starttls.enable", "true");
        }

        boolean authenticate = user != null && !user.isBlank();

        properties.put("mail.smtp.auth", String.valueOf(authenticate));

        Session session = authenticate ? Session.getInstance(properties, new jakarta.mail.Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(user, password);
            }
        }) : Session.getInstance(properties);

        MimeMessage mail = new MimeMessage(session);

        mail.setFrom(new InternetAddress(senderEmail));
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
        mail.setSubject(subject);
        mail.setContent(message, "text/html; charset=utf-8");

        Transport.send(mail);
    }
}
