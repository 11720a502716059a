/*
 * Declares an empty class with no fields, methods or behavior.
 */
package mobi.jalvato.android.gallery;

@SuppressWarnings("UnusedDeclaration")
class DetailPlaceholder {
}
