/*
 * Declares an empty public class with no fields or methods.
 */
package mpay.apps.imageprocessing;

public class ProcessingParams {
}
