// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeAddress (not served here).
package com.amap.api.services.geocoder;

public class GeocodeAddress {
    private final String formatAddress;

    public GeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
