/*
 * Declares an empty package-private class whose only constructor does nothing.
 */
package golf;

class GolfCanvas2 {
 GolfCanvas2() {}
}
