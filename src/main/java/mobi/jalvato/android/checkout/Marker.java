/*
 * Declares an empty package-private class with no fields or methods.
 */
package mobi.jalvato.android.checkout;

class Marker
{
}
