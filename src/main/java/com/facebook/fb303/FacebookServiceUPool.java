/*
 * Holds a ZAstyanaxContext in a protected field that subclasses can reach.
 */
package com.facebook.fb303;

import vn.zing.zastyanax.ZAstyanaxContext;

public class FacebookServiceUPool {

    protected ZAstyanaxContext context;

}
