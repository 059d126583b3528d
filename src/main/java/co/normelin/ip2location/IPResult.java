/*
 * Holds the fields of one IP lookup result, from country and city down to network, mobile,
 * weather-station and AS details, plus a status string and the queried address. The constructor
 * and setters are package-private, so only classes in this package can create and fill a result,
 * while outside code reads it through the public getters. Every String field except ipAddress
 * starts as "-" and the coordinates start at 0, so a field the filler never sets reads as a
 * placeholder rather than null. toString, hashCode and equals all read these same fields, and
 * equals and hashCode cover every one of them.
 */
package co.normelin.ip2location;

import java.util.Locale;
import java.util.Objects;

/**
 * Instances stay mutable within the package, and hashCode depends on every field, so changing a
 * result after using it as a hash key or set member changes its hash and can make it unfindable.
 */
public class IPResult {

    /**
     * The only field that defaults to null, so a fresh result prints as "ip=null" in toString.
     */
    private String ipAddress = null;
    private String status = "-";
    private String countryShort = "-";
    private String countryLong = "-";
    private String region = "-";
    private String city = "-";
    /**
     * Boxed Float, so a setter may store null; equals goes through Float.equals, which compares
     * bit patterns, so 0.0f and -0.0f differ and NaN equals NaN.
     */
    private Float latitude = (float) 0;
    private Float longitude = (float) 0;
    private String zipCode = "-";
    private String timeZone = "-";
    private String isp = "-";
    private String domain = "-";
    private String netSpeed = "-";
    private String iddCode = "-";
    private String areaCode = "-";
    private String mcc = "-";
    private String mnc = "-";
    private String mobileBrand = "-";
    private String weatherStationCode = "-";
    private String weatherStationName = "-";
    private String elevation = "-";
    private String usageType = "-";
    private String addressType = "-";
    private String category = "-";
    private String district = "-";
    private String asn = "-";
    private String as = "-";
    private String asDomain = "-";
    private String asUsageType = "-";
    private String asCidr = "-";

    /**
     * Package-private, so code outside this package receives results but cannot construct them.
     */
    IPResult() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Setters are package-private as well; callers outside the package see a result as read-only.
     */
    void setIpAddress(String value) {
        ipAddress = value;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String value) {
        status = value;
    }

    public String getCountryShort() {
        return countryShort;
    }

    void setCountryShort(String value) {
        countryShort = value;
    }

    public String getCountryLong() {
        return countryLong;
    }

    void setCountryLong(String value) {
        countryLong = value;
    }

    public String getRegion() {
        return region;
    }

    void setRegion(String value) {
        region = value;
    }

    public String getCity() {
        return city;
    }

    void setCity(String value) {
        city = value;
    }

    public Float getLatitude() {
        return latitude;
    }

    void setLatitude(Float value) {
        latitude = value;
    }

    public Float getLongitude() {
        return longitude;
    }

    void setLongitude(Float value) {
        longitude = value;
    }

    public String getZipCode() {
        return zipCode;
    }

    void setZipCode(String value) {
        zipCode = value;
    }

    public String getTimeZone() {
        return timeZone;
    }

    void setTimeZone(String value) {
        timeZone = value;
    }

    public String getISP() {
        return isp;
    }

    void setISP(String value) {
        isp = value;
    }

    public String getDomain() {
        return domain;
    }

    void setDomain(String value) {
        domain = value;
    }

    public String getNetSpeed() {
        return netSpeed;
    }

    void setNetSpeed(String value) {
        netSpeed = value;
    }

    public String getIDDCode() {
        return iddCode;
    }

    void setIDDCode(String value) {
        iddCode = value;
    }

    public String getAreaCode() {
        return areaCode;
    }

    void setAreaCode(String value) {
        areaCode = value;
    }

    public String getMCC() {
        return mcc;
    }

    void setMCC(String value) {
        mcc = value;
    }

    public String getMNC() {
        return mnc;
    }

    void setMNC(String value) {
        mnc = value;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    void setMobileBrand(String value) {
        mobileBrand = value;
    }

    public String getWeatherStationCode() {
        return weatherStationCode;
    }

    void setWeatherStationCode(String value) {
        weatherStationCode = value;
    }

    public String getWeatherStationName() {
        return weatherStationName;
    }

    void setWeatherStationName(String value) {
        weatherStationName = value;
    }

    public String getElevation() {
        return elevation;
    }

    void setElevation(String value) {
        elevation = value;
    }

    public String getUsageType() {
        return usageType;
    }

    void setUsageType(String value) {
        usageType = value;
    }

    public String getAddressType() {
        return addressType;
    }

    void setAddressType(String value) {
        addressType = value;
    }

    public String getCategory() {
        return category;
    }

    void setCategory(String value) {
        category = value;
    }

    public String getDistrict() {
        return district;
    }

    void setDistrict(String value) {
        district = value;
    }

    public String getASN() {
        return asn;
    }

    void setASN(String value) {
        asn = value;
    }

    public String getAS() {
        return as;
    }

    void setAS(String value) {
        as = value;
    }

    public String getASDomain() {
        return asDomain;
    }

    void setASDomain(String value) {
        asDomain = value;
    }

    public String getASUsageType() {
        return asUsageType;
    }

    void setASUsageType(String value) {
        asUsageType = value;
    }

    public String getASCIDR() {
        return asCidr;
    }

    void setASCIDR(String value) {
        asCidr = value;
    }

    @Override
    public String toString() {
        // The match is exact and case-sensitive: only the literal "OK" selects the location
        // summary, and any other status, including the "-" default, takes the short form.
        if ("OK".equals(status)) {
            // Locale.ROOT fixes the decimal point, so latitude 51.5074f prints as "51.5074" even
            // under a default locale that uses a comma. Each coordinate is rounded to four places.
            return String.format(Locale.ROOT,
                "IPResult[ip=%s, country=%s, region=%s, city=%s, coords=(%.4f, %.4f)]",
                ipAddress, countryShort, region, city, latitude, longitude);
        }
        // A fresh, unfilled result prints as "IPResult[ip=null, status=-]".
        return "IPResult[ip=" + ipAddress + ", status=" + status + "]";
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so two equal results always produce the same
        // hash code. Adding a field means adding it here and in equals together.
        return Objects.hash(
                addressType,
                areaCode,
                as,
                asDomain,
                asUsageType,
                asCidr,
                asn,
                category,
                city,
                countryLong,
                countryShort,
                district,
                domain,
                elevation,
                iddCode,
                ipAddress,
                isp,
                latitude,
                longitude,
                mcc,
                mnc,
                mobileBrand,
                netSpeed,
                region,
                status,
                timeZone,
                usageType,
                weatherStationCode,
                weatherStationName,
                zipCode
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes rather than using instanceof, so an instance of a
        // subclass is never equal to a plain IPResult, and equality stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        IPResult that = (IPResult) o;
        // Objects.equals treats two nulls as equal, so fields cleared to null on both sides still
        // match.
        return Objects.equals(addressType, that.addressType)
                && Objects.equals(areaCode, that.areaCode)
                && Objects.equals(as, that.as)
                && Objects.equals(asDomain, that.asDomain)
                && Objects.equals(asUsageType, that.asUsageType)
                && Objects.equals(asCidr, that.asCidr)
                && Objects.equals(asn, that.asn)
                && Objects.equals(category, that.category)
                && Objects.equals(city, that.city)
                && Objects.equals(countryLong, that.countryLong)
                && Objects.equals(countryShort, that.countryShort)
                && Objects.equals(district, that.district)
                && Objects.equals(domain, that.domain)
                && Objects.equals(elevation, that.elevation)
                && Objects.equals(iddCode, that.iddCode)
                && Objects.equals(ipAddress, that.ipAddress)
                && Objects.equals(isp, that.isp)
                && Objects.equals(latitude, that.latitude)
                && Objects.equals(longitude, that.longitude)
                && Objects.equals(mcc, that.mcc)
                && Objects.equals(mnc, that.mnc)
                && Objects.equals(mobileBrand, that.mobileBrand)
                && Objects.equals(netSpeed, that.netSpeed)
                && Objects.equals(region, that.region)
                && Objects.equals(status, that.status)
                && Objects.equals(timeZone, that.timeZone)
                && Objects.equals(usageType, that.usageType)
                && Objects.equals(weatherStationCode, that.weatherStationCode)
                && Objects.equals(weatherStationName, that.weatherStationName)
                && Objects.equals(zipCode, that.zipCode);
    }
}
