/*
 * Runtime type annotation: cloud, app and name are required, while desc defaults to an empty
 * string and includePackages to no packages.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {
    String cloud();

    String app();

    String name();

    String desc() default "";

    String[] includePackages() default {};
}
