/*
 * Declares an empty package-private class with no members or behavior.
 */
package mobi.jalvato.android.menu;

class MenuStub {
}
