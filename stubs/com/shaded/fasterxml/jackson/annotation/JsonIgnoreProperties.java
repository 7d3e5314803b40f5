// Stand-in for the shaded Jackson annotation of the Firebase 2.x fat jar. The database stand-in's mapper
// (com.firebase.client.Firebase) ignores unknown properties for every class, which is what this asks for.
package com.shaded.fasterxml.jackson.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonIgnoreProperties {
    /**
     * Jackson's value() list of property names to ignore is absent here.
     */
    boolean ignoreUnknown() default false;
}
