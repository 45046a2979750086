/*
 * Application subclass with no members, so it keeps the default process-wide behavior.
 */
package com.jalveza;

import android.app.Application;

public class SaasRadio extends Application {
}
