/*
 * Declares an empty public class in the data conversion package, with no members.
 */
package mpay.apps.dataconversion;

public class ConvertParams {
}
