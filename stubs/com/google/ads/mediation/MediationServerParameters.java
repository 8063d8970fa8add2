/*
 * Stand-in for the Mobile Ads SDK's MediationServerParameters (the SDK is not served here): the
 * base of an adapter's server parameters, whose fields are marked with @Parameter.
 */
package com.google.ads.mediation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class MediationServerParameters {

    /** A field the server fills: its name in the server's parameters, and whether it must be there. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Parameter {
        String name();

        boolean required() default true;
    }
}
