// Replacement for the AndroidPicker library's address entity (com.github.gzuliyujiang.wheelpicker,
// not served): one county of the address data AddressPicker reads.
package com.github.gzuliyujiang.wheelpicker;

public class CountyEntity {

    private final String code;
    private final String name;

    public CountyEntity(String code, String name) {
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
