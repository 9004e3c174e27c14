// Stand-in for the platform's kd.sdk.annotation.SdkDeprecated: marks an API as deprecated for SDK users.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
    String value() default "";
}
