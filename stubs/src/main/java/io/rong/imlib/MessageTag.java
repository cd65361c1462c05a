// Stand-in for RongCloud's IM client (not served here): the annotation that names a message content type.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * value is the object name a message travels under; flag: bit 1 = kept in the local store, bit 2 = counted as
 * unread (both bits in this stand-in's own meaning).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    int PERSISTED = 1;
    int COUNTED = 3;

    String value();

    int flag() default COUNTED;
}
