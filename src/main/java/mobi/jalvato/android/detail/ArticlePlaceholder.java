/*
 * Declares an empty package-private class with no members.
 */
package mobi.jalvato.android.detail;

/**
 * The annotation suppresses unused-declaration inspection warnings for this class.
 */
@SuppressWarnings("UnusedDeclaration")
class ArticlePlaceholder {
}
