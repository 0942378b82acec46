/* Stand-in for the monitoring platform's GeoIP result (the platform is not part of this project). */
package com.belbera.traceorg.sdk.util;

public class TraceOrgGeoIPDetails
{
    private final String cityName;

    private final String countryName;

    private final Double longitude;

    private final Double latitude;

    public TraceOrgGeoIPDetails(String cityName, String countryName, Double longitude, Double latitude)
    {
        this.cityName = cityName;
        this.countryName = countryName;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getCityName()
    {
        return cityName;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public Double getLatitude()
    {
        return latitude;
    }
}
