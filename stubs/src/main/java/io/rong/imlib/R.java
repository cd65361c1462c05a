// Stand-in for RongCloud's IM client (not served here): the one resource id the app reads from the IM
// library's R class. It is the app's own id (declared in res/values/im_ids.xml).
package io.rong.imlib;

public final class R {
    public static final class id {
        public static final int divider = com.garvefen.healthdoctor.R.id.divider;
    }
}
