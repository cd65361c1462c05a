// Replacement for the AndroidPicker library's address listener (com.github.gzuliyujiang.wheelpicker,
// not served).
package com.github.gzuliyujiang.wheelpicker;

public interface OnAddressPickedListener {

    /** county is null for a city that has no counties in the data. */
    void onAddressPicked(ProvinceEntity province, CityEntity city, CountyEntity county);
}
