/* Stand-in for Google Play services' sign-in client, a service that can't be had here. */
package com.google.android.gms.plus;

/** Only named by a field of the code; nothing calls it. */
public class PlusClient {
}
