// Stand-in for the host platform's marker of runnables that run with the caller's security context.
package com.pb.spectrum.api.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SecuredRunnable {
}
