// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeAddress (not served here): the element
// type of GeocodeResult's list, which the app reads and leaves unused.
package com.amap.api.services.geocoder;

public class GeocodeAddress {
}
