// Replacement for the AndroidPicker library's address entity (com.github.gzuliyujiang.wheelpicker,
// not served): one city of the address data AddressPicker reads.
package com.github.gzuliyujiang.wheelpicker;

import java.util.ArrayList;
import java.util.List;

public class CityEntity {

    private final String code;
    private final String name;
    /** The counties (districts) of the city. */
    public final List<CountyEntity> counties = new ArrayList<>();

    public CityEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The administrative division code (GB/T 2260). */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
